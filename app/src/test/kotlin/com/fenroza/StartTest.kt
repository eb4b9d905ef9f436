/*
 * Checks the first screen: login offers both modes, guest entry reaches all main tabs, and the
 * prompt shown there leads back to login.
 */
package com.fenroza

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsLoginAndGuestReachesMainWithDemoTip() {
        waitForText("密码登录")
        rule.onNodeWithText("验证码登录").assertIsDisplayed()
        click("先逛逛 · 浏览演示书房")
        waitForText("首页")
        for (tab in listOf("摘抄", "书架", "首页", "发现", "统计")) waitForText(tab)
        click("去登录")
        waitForText("密码登录")
    }
}
