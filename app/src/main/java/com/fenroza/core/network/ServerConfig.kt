/*
 * Holds the server root in memory for BaseUrlInterceptor and SessionRepository. The root starts at
 * the same default as SessionSnapshot and is replaced by restore() or a user change; apiBase() is
 * the root plus the API prefix that every ApiService path is appended to.
 */
package com.fenroza.core.network

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ServerConfig @Inject constructor() {

    @Volatile private var base: String = DEFAULT_BASE

    /** 服务端根地址（含协议与域名），界面展示用。 */
    fun base(): String = base

    /** 更新根地址：去空白、缺协议时补 https://、去掉尾随斜杠。 */
    fun update(base: String) {
        var s = base.trim()
        if (s.isNotEmpty() && !s.startsWith("http://") && !s.startsWith("https://")) {
            s = "https://$s"
        }
        this.base = s.trimEnd('/')
        current = this.base
    }

    /** 接口前缀：根地址 + /api，ApiService 的相对路径拼在其后。 */
    fun apiBase(): String = base().trimEnd('/') + "/api"

    companion object {
        const val DEFAULT_BASE = "https://reader-api.example"

        /** 最近一次设定的根地址，供 toAbsoluteUrl 拼接相对图片路径。 */
        @Volatile var current: String = DEFAULT_BASE
            private set
    }
}
