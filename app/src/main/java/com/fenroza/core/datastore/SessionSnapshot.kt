/*
 * Stored tokens and server root; tokens are null when never saved.
 */
package com.fenroza.core.datastore

data class SessionSnapshot(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    /** 服务端根地址，含协议与域名 */
    val serverBase: String = "https://reader-api.example",
)
