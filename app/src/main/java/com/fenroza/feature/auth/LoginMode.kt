/*
 * Form modes in tab order; RESET is reached only through the forgot-password link.
 */
package com.fenroza.feature.auth

enum class LoginMode(val label: String) {
    PASSWORD("密码登录"),
    CODE("验证码登录"),
    REGISTER("注册"),
    RESET("找回密码"),
}
