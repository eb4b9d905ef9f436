package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 用户信息，序列化时使用蛇形字段名。 */
@Serializable
data class User(
    val id: Long = 0,
    val email: String = "",
    val nickname: String = "",
    val avatar: String? = null,
    @SerialName("user_uuid") val userUuid: String = "",
    @SerialName("year_read_target") val yearReadTarget: Int = 12,
    @SerialName("wechat_bound") val wechatBound: Boolean = false,
    @SerialName("create_time") val createTime: String? = null,
)
