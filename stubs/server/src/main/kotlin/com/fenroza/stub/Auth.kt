// Stand-in for the FenroZa app's backend, which can't be had here.
// Accounts: mail codes (printed on the console instead of mailed), salted SHA-256 passwords,
// expiring access tokens with refresh tokens, profile, avatar upload, and the WeRead key/sync stand-in.
package com.fenroza.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

private val rnd = SecureRandom()

private fun randomToken(): String = ByteArray(24).also { rnd.nextBytes(it) }
    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

private fun hashPassword(salt: String, password: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    var h = (salt + password).toByteArray(Charsets.UTF_8)
    repeat(1000) { md.reset(); md.update(salt.toByteArray()); h = md.digest(h) }
    return h.joinToString("") { "%02x".format(it) }
}

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

fun UserRec.toUser(r: Req) = User(id, email, nickname, r.abs(avatar), uuid, yearTarget, false, createTime)

/** The caller's account from the Bearer token; HTTP 401 when missing, unknown or expired. */
fun StubServer.user(r: Req): UserRec {
    val h = r.headers.getFirst("Authorization").orEmpty()
    val token = h.removePrefix("Bearer").trim()
    if (token.isEmpty()) fail(401, "请先登录", 401)
    val t = store.access[token] ?: fail(401, "登录已失效，请重新登录", 401)
    if (t.expiresAt < System.currentTimeMillis()) {
        store.access.remove(token)
        fail(401, "登录已过期，请重新登录", 401)
    }
    return store.users.firstOrNull { it.id == t.userId } ?: fail(401, "账号不存在，请重新登录", 401)
}

private fun StubServer.issue(u: UserRec, r: Req): AuthTokens {
    val nowMs = System.currentTimeMillis()
    store.access.entries.removeIf { it.value.expiresAt < nowMs }
    store.refresh.entries.removeIf { it.value.expiresAt < nowMs }
    val a = randomToken()
    val rf = randomToken()
    store.access[a] = TokenRec(u.id, nowMs + accessTtlMs)
    store.refresh[rf] = TokenRec(u.id, nowMs + refreshTtlMs)
    return AuthTokens(a, rf, u.toUser(r))
}

private fun StubServer.byEmail(email: String) = store.users.firstOrNull { it.email == email }

private fun Req.email(): String {
    val e = body.text("email")?.lowercase() ?: fail(400, "请填写邮箱")
    if (!EMAIL.matches(e)) fail(400, "邮箱格式不正确")
    return e
}

private fun checkPassword(p: String?): String {
    if (p.isNullOrEmpty()) fail(400, "请填写密码")
    if (p.length < 6) fail(400, "密码至少 6 位")
    if (p.length > 64) fail(400, "密码不能超过 64 位")
    return p
}

/** Mails (prints) a fresh 6-digit code for [purpose]. */
private fun StubServer.mailCode(email: String, purpose: String) {
    val code = "%06d".format(rnd.nextInt(1_000_000))
    store.codes["$email|$purpose"] = CodeRec(code, purpose, System.currentTimeMillis() + codeTtlMs)
    store.lastCodes[email] = code
    println("[mail] $email code $code")
}

/** Checks and uses up a code; a code from send-code without purpose ("auth") serves login and register. */
private fun StubServer.useCode(email: String, code: String?, vararg purposes: String) {
    val c = code?.trim().orEmpty()
    if (c.isEmpty()) fail(400, "请填写验证码")
    val now = System.currentTimeMillis()
    for (p in purposes) {
        val rec = store.codes["$email|$p"] ?: continue
        if (rec.expiresAt < now) { store.codes.remove("$email|$p"); continue }
        if (rec.code == c) { store.codes.remove("$email|$p"); return }
    }
    val any = purposes.any { store.codes["$email|$it"] != null }
    fail(401, if (any) "验证码错误" else "验证码已过期或未发送，请重新获取")
}

private fun StubServer.createUser(email: String, password: String, nickname: String?): UserRec {
    if (byEmail(email) != null) fail(409, "该邮箱已被注册")
    val salt = randomToken()
    val nick = nickname?.trim()?.takeIf { it.isNotEmpty() }?.take(20) ?: email.substringBefore('@')
    val u = UserRec(store.nextId("user"), email, nick, salt, hashPassword(salt, password), UUID.randomUUID().toString(), now())
    store.users += u
    return u
}

fun StubServer.authRoutes(r: Req): Resp? {
    val b = r.body
    r.on("POST", "auth", "send-code")?.let {
        val email = r.email()
        val purpose = b.text("purpose")?.lowercase() ?: b.text("type")?.lowercase() ?: "auth"
        when (purpose) {
            "register" -> if (byEmail(email) != null) fail(409, "该邮箱已被注册")
            "login", "reset" -> if (byEmail(email) == null) fail(404, "该邮箱尚未注册")
            "auth" -> {}
            else -> fail(400, "不支持的验证码用途")
        }
        mailCode(email, purpose)
        return okEmpty("验证码已发送")
    }
    r.on("POST", "auth", "check-email")?.let {
        val exists = byEmail(r.email()) != null
        return ok(mapOf("exists" to exists, "registered" to exists))
    }
    r.on("POST", "auth", "register")?.let {
        val email = r.email()
        val u = createUser(email, checkPassword(b.str("password")), b.str("nickname"))
        return ok(issue(u, r), "注册成功")
    }
    r.on("POST", "auth", "register-with-code")?.let {
        val email = r.email()
        if (byEmail(email) != null) fail(409, "该邮箱已被注册")
        val pw = checkPassword(b.str("password"))
        useCode(email, b.str("code"), "register", "auth")
        return ok(issue(createUser(email, pw, b.str("nickname")), r), "注册成功")
    }
    r.on("POST", "auth", "login")?.let {
        val email = r.email()
        val u = byEmail(email) ?: fail(404, "该邮箱尚未注册")
        val pw = b.str("password").orEmpty()
        if (pw.isEmpty()) fail(400, "请填写密码")
        if (hashPassword(u.salt, pw) != u.hash) fail(401, "邮箱或密码错误")
        return ok(issue(u, r), "登录成功")
    }
    r.on("POST", "auth", "login-with-code")?.let {
        val email = r.email()
        val u = byEmail(email) ?: fail(404, "该邮箱尚未注册")
        useCode(email, b.str("code"), "login", "auth")
        return ok(issue(u, r), "登录成功")
    }
    r.on("POST", "auth", "refresh")?.let {
        // A bad refresh token is answered with HTTP 200 and code 401 so the app drops its tokens.
        val token = b.text("refresh_token") ?: b.text("refreshToken") ?: fail(401, "缺少刷新令牌")
        val t = store.refresh.remove(token) ?: fail(401, "登录已失效，请重新登录")
        if (t.expiresAt < System.currentTimeMillis()) fail(401, "登录已过期，请重新登录")
        val u = store.users.firstOrNull { it.id == t.userId } ?: fail(401, "账号不存在")
        return ok(issue(u, r))
    }
    r.on("POST", "auth", "logout")?.let {
        b.text("refresh_token")?.let { store.refresh.remove(it) }
        r.headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.let { store.access.remove(it) }
        return okEmpty("已退出登录")
    }
    r.on("POST", "auth", "forgot-password")?.let {
        val email = r.email()
        byEmail(email) ?: fail(404, "该邮箱尚未注册")
        mailCode(email, "reset")
        return okEmpty("验证码已发送")
    }
    r.on("POST", "auth", "reset-password")?.let {
        val email = r.email()
        val u = byEmail(email) ?: fail(404, "该邮箱尚未注册")
        val pw = checkPassword(b.str("new_password") ?: b.str("password"))
        useCode(email, b.str("code"), "reset")
        u.salt = randomToken()
        u.hash = hashPassword(u.salt, pw)
        // Sessions made with the old password end here.
        store.access.entries.removeIf { it.value.userId == u.id }
        store.refresh.entries.removeIf { it.value.userId == u.id }
        return okEmpty("密码已重置，请重新登录")
    }

    // ── signed-in calls ──
    val u = user(r)
    r.on("GET", "auth", "me")?.let { return ok(u.toUser(r)) }
    r.on("PUT", "auth", "profile")?.let {
        if (b.has("nickname")) {
            val n = b.str("nickname")!!.trim()
            if (n.isEmpty()) fail(400, "昵称不能为空")
            if (n.length > 20) fail(400, "昵称不能超过 20 个字")
            u.nickname = n
        }
        if (b.has("year_read_target")) {
            val t = b.int("year_read_target") ?: fail(400, "年度目标需为整数")
            if (t < 0 || t > 1000) fail(400, "年度目标需在 0 到 1000 之间")
            u.yearTarget = t
        }
        return ok(u.toUser(r), "已保存")
    }
    r.on("POST", "auth", "upload-avatar")?.let {
        val part = multipartFile(r, "file") ?: fail(400, "请选择头像图片（字段 file）")
        if (part.second.isEmpty()) fail(400, "图片内容为空")
        if (part.second.size > 5 * 1024 * 1024) fail(400, "图片不能超过 5 MB")
        val type = sniffImage(part.second) ?: part.first.takeIf { it.startsWith("image/") } ?: fail(400, "只支持图片文件")
        val path = "/static/avatars/${u.uuid}-${store.nextId("avatar")}.${type.substringAfter('/').replace("jpeg", "jpg")}"
        store.files[path] = type to part.second
        u.avatar = path
        return ok(mapOf("avatar" to r.abs(path)!!), "头像已更新")
    }
    r.on("PUT", "auth", "weread-api-key")?.let {
        val key = b.str("api_key")?.trim().orEmpty()
        if (key.isEmpty()) {
            u.wereadKey = null
            return okEmpty("已解除绑定")
        }
        if (!key.startsWith("wrk-") || key.length < 8) fail(400, "API Key 格式不正确，应以 wrk- 开头")
        u.wereadKey = key
        return okEmpty("已绑定微信读书")
    }
    r.on("GET", "auth", "weread-api-key", "status")?.let { return ok(WereadStatus(u.wereadKey != null, null)) }
    r.on("POST", "auth", "weread-sync")?.let {
        if (u.wereadKey == null) fail(400, "请先绑定微信读书 API Key")
        if (u.syncRunning) return ok(mapOf("started" to false), "同步正在进行中")
        startSync(u)
        return ok(mapOf("started" to true), "已开始同步")
    }
    r.on("GET", "auth", "weread-sync", "status")?.let {
        return ok(WereadSyncStatus(u.syncRunning, u.syncFinishedAt, u.syncStartedAt, u.syncFinishedAt, u.syncModules))
    }
    return null
}

/**
 * The WeRead sync stand-in: WeRead can't be reached from here, so it runs briefly, imports nothing,
 * and reports per module how many local items it compared (as skipped) and 0 imported.
 */
private fun StubServer.startSync(u: UserRec) {
    u.syncRunning = true
    u.syncStartedAt = now()
    u.syncModules = null
    Thread({
        try { Thread.sleep(syncMillis) } catch (_: InterruptedException) {}
        synchronized(store) {
            val shelf = store.shelfOf(u)
            val ex = store.excerptsOf(u)
            val days = store.recordsOf(u).map { dayOf(it.start) }.distinct().size
            u.syncModules = WereadSyncModules(
                books = WereadModuleResult(ok = true, count = 0, skipped = shelf.size),
                progress = WereadModuleResult(ok = true, count = 0, skipped = shelf.count { it.status == "reading" }),
                notes = WereadModuleResult(ok = true, count = 0, skipped = ex.size),
                time = WereadModuleResult(ok = true, count = 0, skipped = days),
            )
            u.syncFinishedAt = now()
            u.syncRunning = false
        }
    }, "stub-weread-sync").apply { isDaemon = true }.start()
}

/** The first multipart part named [name]: (content type, bytes). */
fun multipartFile(r: Req, name: String): Pair<String, ByteArray>? {
    val ct = r.headers.getFirst("Content-Type") ?: return null
    val boundary = ct.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
        ?.removePrefix("boundary=")?.trim('"') ?: return null
    val data = r.bodyBytes
    val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    var pos = indexOf(data, delim, 0)
    while (pos >= 0) {
        val headStart = pos + delim.size + 2 // CRLF after the delimiter
        if (headStart > data.size) return null
        val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), headStart)
        if (headEnd < 0) return null
        val head = String(data, headStart, headEnd - headStart, Charsets.UTF_8)
        val next = indexOf(data, delim, headEnd + 4)
        if (next < 0) return null
        val partName = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (partName == name) {
            val type = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            val end = (next - 2).coerceAtLeast(headEnd + 4) // CRLF before the next delimiter
            return type to data.copyOfRange(headEnd + 4, end)
        }
        pos = next
    }
    return null
}

private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pat.size) {
        for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
        return i
    }
    return -1
}

fun sniffImage(b: ByteArray): String? = when {
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
    b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() -> "image/png"
    b.size > 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
    b.size > 6 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF" -> "image/gif"
    else -> null
}
