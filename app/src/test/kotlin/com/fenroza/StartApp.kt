package com.fenroza

import org.junit.Test

/**
 * The README's start: the app under Robolectric, pointed at a server through the login screen's own
 * server setting (-Dfenroza.server, else a stand-in in this JVM), optionally signed in with
 * -Dfenroza.email and -Dfenroza.password; prints the texts on its screen and saves a screenshot.
 * Left out of the plain test run (see the pom); run it with -Dtest=StartApp.
 */
class StartApp : AppTest() {
    override val serverUrl: String
        get() = System.getProperty("fenroza.server")?.takeIf { it.isNotBlank() } ?: server.baseUrl

    @Test
    fun start() {
        waitForText("密码登录")
        useStubServer()
        val email = System.getProperty("fenroza.email")
        val password = System.getProperty("fenroza.password")
        if (!email.isNullOrBlank() && password != null) {
            type("邮箱", email)
            type("密码", password)
            click("登 录")
            waitForText("首页")
        }
        Thread.sleep(2_000) // let the first screen's calls come back
        rule.waitForIdle()
        println("FenroZa on $serverUrl shows:")
        screenTexts().forEach { println("  $it") }
        println("Screenshot: ${screenshot("start").absolutePath}")
    }
}
