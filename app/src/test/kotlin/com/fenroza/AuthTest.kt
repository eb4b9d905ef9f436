package com.fenroza

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.fenroza.app.MainActivity
import com.fenroza.stub.StubServer
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun passwordLoginReachesMain() {
        signIn()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val email = newEmail()
        registerUser(email, "secret123")
        passwordLogin(email, "wrong-password")
        waitForText("邮箱或密码错误")
    }

    @Test
    fun codeLoginReachesMain() {
        val email = newEmail()
        registerUser(email, "secret123")
        waitForText("密码登录")
        useStubServer()
        click("验证码登录")
        type("邮箱", email)
        // registerUser already mailed a code to this address, so the old one is kept in order to
        // wait until a different code has been mailed for the login.
        val registerCode = server.lastCode(email)
        click("发送验证码")
        waitFor("a new mailed code") { server.lastCode(email) != registerCode }
        type("邮箱验证码", server.lastCode(email)!!)
        click("登 录")
        waitForText("首页")
    }
}

class AuthFlowTest : AppTest() {
    @Test
    fun registerWithCodeSignsInWithTheNickname() {
        val email = newEmail()
        waitForText("密码登录")
        useStubServer()
        click("注册")
        type("邮箱", email)
        type("昵称", "墨客")
        click("发送验证码")
        // No user was registered beforehand, so any recorded code must be the one this form
        // requested.
        waitFor("a mailed code") { server.lastCode(email) != null }
        type("邮箱验证码", server.lastCode(email)!!)
        type("设置密码（至少 6 位）", "secret123")
        click("注册并登录")
        waitForText("你好，墨客")
    }

    @Test
    fun resetPasswordThenSignInWithTheNewOne() {
        val email = newEmail()
        registerUser(email, "secret123")
        waitForText("密码登录")
        useStubServer()
        click("忘记密码？")
        type("邮箱", email)
        // As in the code-login test, the registration code is kept so that the reset code can be
        // told apart from it.
        val registerCode = server.lastCode(email)
        click("发送重置码")
        waitFor("a new mailed code") { server.lastCode(email) != registerCode }
        type("邮箱中的重置验证码", server.lastCode(email)!!)
        type("设置新密码（至少 6 位）", "newsecret9")
        click("重置密码")
        waitForText("登 录")
        type("密码", "newsecret9")
        click("登 录")
        waitForText("首页")
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallReplayed() {
        val shortLived = StubServer(port = 0, accessTtlSeconds = 1L).also { it.start() }
        try {
            val email = newEmail()
            shortLived.post("auth/send-code", """{"email":"$email"}""")
            shortLived.post("auth/register-with-code",
                """{"email":"$email","code":"${shortLived.lastCode(email)}","password":"secret123","nickname":"读者"}""")
            val book = shortLived.store.books.first()
            // The book is put on the shelf through the API beforehand, so the shelf has a known
            // title to wait for.
            shortLived.post("shelf/", """{"book_id":${book.id}}""", accessToken(email, "secret123", shortLived))
            waitForText("密码登录")
            useStubServer(shortLived.baseUrl)
            type("邮箱", email)
            type("密码", "secret123")
            click("登 录")
            waitForText("首页")
            // The 1 500 ms wait exceeds the 1-second access lifetime.
            Thread.sleep(1_500) // the access token has expired now
            // The refresh-token keys are read under the store's lock before opening the shelf. A
            // changed set afterwards, together with the book title appearing, shows that the call
            // went through a refresh.
            val refreshTokens = synchronized(shortLived.store) { shortLived.store.refresh.keys.toSet() }
            click("书架")
            waitForText("我的书架")
            waitForText(book.title)
            assertNotEquals(refreshTokens, synchronized(shortLived.store) { shortLived.store.refresh.keys.toSet() })
        } finally {
            // Stopping in finally releases the extra server even when an assertion fails.
            shortLived.stop()
        }
    }

    @Test
    fun storedSessionOpensMainOnTheNextStart() {
        signIn()
        // The first activity is finished and a new one launched; the stored session must lead
        // straight to main, with no login screen text present.
        rule.activity.finish()
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("首页")
        assertTrue(rule.onAllNodesWithText("密码登录").fetchSemanticsNodes().isEmpty())
    }
}
