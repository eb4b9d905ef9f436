package com.fenroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenroza.app.FenroZaApp
import com.fenroza.app.MainActivity
import com.fenroza.core.datastore.SessionSnapshot
import com.fenroza.core.datastore.SessionStorage
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import com.fenroza.stub.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (FenroZaApp + MainActivity) under Robolectric against the backend stand-in, which
 * runs in this JVM on a free loopback port.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = FenroZaApp::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()

    /** Each test starts signed out: the stored session is cleared before the activity starts. */
    @get:Rule
    val session: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = forgetSession()
    }).around(rule)

    companion object {
        val server: StubServer by lazy { StubServer(port = 0, chunkDelayMillis = 0L).also { it.start() } }
        private var emails = 0

        fun newEmail() = "reader${System.nanoTime()}_${emails++}@example.com"

        /** Calls the stand-in directly (not through the app), for a user that a test needs beforehand. */
        fun post(path: String, json: String, token: String? = null): String = server.post(path, json, token)

        fun StubServer.post(path: String, json: String, token: String? = null): String {
            val b = HttpRequest.newBuilder(URI("$apiBase/$path"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
            token?.let { b.header("Authorization", "Bearer $it") }
            return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body()
        }

        /** Signs in on the stand-in directly and returns the access token. */
        fun accessToken(email: String, password: String, on: StubServer = server): String {
            val body = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("${on.apiBase}/auth/login")).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email","password":"$password"}""")).build(),
                HttpResponse.BodyHandlers.ofString()).body()
            return Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(body)!!.groupValues[1]
        }

        fun registerUser(email: String, password: String, nickname: String = "读者") {
            server.post("auth/send-code", """{"email":"$email"}""")
            post("auth/register-with-code",
                """{"email":"$email","code":"${server.lastCode(email)}","password":"$password","nickname":"$nickname"}""")
        }
    }

    /** Decodes a PNG and copies pixels through a direct buffer on the main thread first: covers decoded first on image-loader threads can abort Robolectric's native runtime (its NIO buffer classes looked up off the main thread). */
    @Before
    fun warmUpImageDecoding() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        BitmapFactory.decodeByteArray(png, 0, png.size)
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(png)))
        bitmap.copyPixelsToBuffer(ByteBuffer.allocateDirect(16))
    }

    /** The stored session outlives the test's application (one DataStore per process). */
    fun forgetSession() {
        val storage = SessionStorage(ApplicationProvider.getApplicationContext())
        runBlocking { storage.clearTokens(); storage.saveServer(SessionSnapshot().serverBase) }
    }

    open val serverUrl: String get() = server.baseUrl

    /** Every text on the screen, in layout order. */
    fun screenTexts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Draws the activity's window into target/screenshots/<name>.png. */
    fun screenshot(name: String): File {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        return File("target/screenshots/$name.png").also { f ->
            f.parentFile?.mkdirs()
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        try {
            // fetching the tree idles the main looper, so the app's coroutines go on while we wait
            rule.waitUntil(timeoutMs) { rule.onAllNodes(isRoot()).fetchSemanticsNodes(); condition() }
        } catch (e: Throwable) {
            throw AssertionError("$what: not seen; the screen shows ${screenTexts()}", e)
        }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        waitFor("\"$text\"", timeoutMs) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /** A text field, found by its placeholder while it is empty. */
    fun field(placeholder: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and (hasText(placeholder) or hasAnyDescendant(hasText(placeholder))))

    fun type(placeholder: String, text: String) {
        field(placeholder).performTextInput(text)
        rule.waitForIdle()
    }

    /** Points the app at the stand-in through the login screen's own server setting. */
    fun useStubServer(url: String = serverUrl) {
        click("服务器设置")
        rule.onNode(hasSetTextAction() and hasText("reader-api.example", substring = true))
            .performTextReplacement(url)
        rule.waitForIdle()
    }

    fun passwordLogin(email: String, password: String) {
        waitForText("密码登录")
        useStubServer()
        type("邮箱", email)
        type("密码", password)
        click("登 录")
    }

    /** Registers a user on the stand-in and signs in through the login screen; main is showing after. */
    fun signIn(): String {
        val email = newEmail()
        registerUser(email, "secret123")
        passwordLogin(email, "secret123")
        waitForText("首页")
        return email
    }
}
