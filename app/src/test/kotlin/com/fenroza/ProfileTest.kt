/*
 * Tests the profile screen against the test server: saving the nickname and yearly target,
 * uploading an avatar through a faked picker result, normalising the server address, binding an
 * API key with sync and unbind, logging out, and entering as a guest. Each test checks the
 * on-screen text, then checks the server store or the saved session directly.
 */
package com.fenroza

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenroza.core.datastore.SessionStorage
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    /**
     * Reads users while holding a lock on the store; first throws if no user has that email.
     */
    private fun user(email: String) = synchronized(server.store) { server.store.users.first { it.email == email } }

    /** Signs in and opens profile from Home's header. */
    private fun openProfile(): String {
        val email = signIn()
        click("你好，读者")
        waitForText("我的")
        waitForText(email)
        return email
    }

    private fun replace(current: String, text: String) {
        // Finds the editable field by its current text; onNode fails if more than one node
        // matches.
        rule.onNode(hasSetTextAction() and hasText(current)).performTextReplacement(text)
        rule.waitForIdle()
    }

    @Test
    fun nicknameAndYearlyTargetAreSavedAndAnEmptyNicknameIsRefused() {
        val email = openProfile()
        // Clearing the default nickname must be refused. The field then shows its placeholder, so
        // the next entry is typed by placeholder.
        replace("读者", "")
        click("保存资料")
        waitForText("昵称不能为空")
        type("输入昵称", "墨客")
        // The yearly target field currently reads 12.
        replace("12", "24")
        click("保存资料")
        waitForText("已保存")
        waitForText("墨客")
        assertEquals("墨客" to 24, user(email).let { it.nickname to it.yearTarget })
    }

    @Test
    fun anAvatarPickedFromTheDeviceIsUploaded() {
        val email = openProfile()
        val picked = File(rule.activity.cacheDir, "picked.png")
        // Writes an 8 by 8 PNG into the cache so that the picker result has a real file behind it.
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithContentDescription("更换头像").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The picker's result is fed back with the file's URI, as if the user had chosen it.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        waitForText("头像已更新")
        val url = server.baseUrl + user(email).avatar!!
        val served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray())
        // The bytes served at the avatar path must equal the picked file exactly.
        assertArrayEquals(picked.readBytes(), served.body())
    }

    @Test
    fun theServerAddressIsSavedNormalised() {
        openProfile()
        // Surrounding spaces and trailing slashes are added; both the preview and the saved value
        // must equal the bare base URL.
        replace(server.baseUrl, "  ${server.baseUrl}//  ")
        waitForText("将保存为：${server.baseUrl}")
        click("保存地址")
        waitForText("服务器地址已更新")
        val saved = runBlocking { SessionStorage(ApplicationProvider.getApplicationContext()).read().serverBase }
        assertEquals(server.baseUrl, saved)
        rule.onNode(hasSetTextAction() and hasText(server.baseUrl)).assertExists()
    }

    @Test
    fun wereadBindValidatesThenSyncsAndUnbinds() {
        // An empty key is refused, a key without the prefix is refused, and a valid key is stored.
        // A sync then reports all-zero counts, and unbinding clears the key to null.
        val email = openProfile()
        click("关联")
        waitForText("请输入 API Key")
        type("以 wrk- 开头的 API Key", "abc-123")
        click("关联")
        waitForText("API Key 需以 wrk- 开头")
        replace("abc-123", "wrk-reader-key")
        click("关联")
        waitForText("已关联微信读书")
        assertEquals("wrk-reader-key", user(email).wereadKey)
        click("立即同步")
        waitForText("同步中…")
        waitForText("同步完成")
        waitForText("书籍 0 本 · 进度 0 本 · 划线 0 条 · 书摘 0 条 · 时长 0 天", substring = true)
        waitForText("上次同步：", substring = true)
        click("解除关联")
        waitForText("以 wrk- 开头的 API Key")
        assertNull(user(email).wereadKey)
    }

    @Test
    fun logOutReturnsToLoginWithTheBackStackCleared() {
        openProfile()
        click("退出登录")
        waitForText("密码登录")
        assertNull(runBlocking { SessionStorage(ApplicationProvider.getApplicationContext()).read().accessToken })
        // With profile or main left below login, Back would return there.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        // Neither the profile title nor the home title may be showing after Back.
        assertEquals(emptyList<String>(), screenTexts().filter { it == "我的" || it == "首页" })
        waitForText("密码登录")
    }

    @Test
    fun signedOutProfileLeadsToLogin() {
        // Enters as a guest, without signing in.
        click("先逛逛 · 浏览演示书房")
        click("发现")
        click("个人资料与设置")
        waitForText("尚未登录")
        click("登录 / 注册")
        waitForText("密码登录")
        assertTrue(rule.onAllNodesWithText("尚未登录").fetchSemanticsNodes().isEmpty())
    }
}
