// Stand-in for the FenroZa app's backend, which can't be had here.
// Knowledge graph (books, authors, concepts from tags, insights/questions from excerpts), the insight
// summary, and the reader portrait — all computed from the user's data where the real backend uses a model.
package com.fenroza.stub

import java.time.temporal.ChronoUnit

private const val BOOK = 1_000_000_000L
private const val CONCEPT = 2_000_000_000L
private const val QUESTION = 3_000_000_000L
private const val INSIGHT = 4_000_000_000L
private const val AUTHOR = 5_000_000_000L

private fun hashId(base: Long, s: String) = base + (s.hashCode().toLong() and 0x3fffffffL)

private class GNode(
    val id: Long, val name: String, val type: String, val domains: List<String>, var weight: Double,
    val summary: String, val source: String, var created: String, var updated: String,
)

private class GLink(val source: Long, val target: Long, val type: String, val strength: Double)

private class Graph(val nodes: Map<Long, GNode>, val links: List<GLink>)

/** A question the excerpt raises: the first sentence with a question mark, reflection first. */
private fun questionOf(e: ExcerptRec): String? =
    listOf(e.reflection, e.content).flatMap { it.split(Regex("(?<=[？?。！!\\n])")) }
        .map { it.trim() }.firstOrNull { it.endsWith("？") || it.endsWith("?") }

private fun StubServer.graph(u: UserRec): Graph {
    val nodes = LinkedHashMap<Long, GNode>()
    val links = mutableListOf<GLink>()
    fun link(a: Long, b: Long, type: String, s: Double) {
        if (a != b && links.none { (it.source == a && it.target == b) || (it.source == b && it.target == a) }) {
            links += GLink(a, b, type, round2(s.coerceIn(0.0, 1.0)))
        }
    }
    val exs = store.excerptsOf(u)
    val bookIds = (store.shelfOf(u).map { it.bookId } + exs.map { it.bookId }).distinct()
    for (bid in bookIds) {
        val b = store.book(bid) ?: continue
        val s = store.shelfEntry(u, bid)
        val bExs = exs.filter { it.bookId == bid }
        val minutes = s?.let { store.minutesOn(it.id) } ?: 0
        val created = s?.addTime ?: bExs.minOf { it.createTime }
        val updated = listOfNotNull(s?.lastReadTime, bExs.maxOfOrNull { it.updateTime }, created).max()
        val bn = GNode(BOOK + bid, b.title, "Book", b.tags.take(3),
            1.0 + bExs.size * 0.5 + minutes / 60.0 + (if (s?.status == "done") 1.0 else 0.0),
            listOfNotNull(b.author.ifBlank { null }, s?.let { statusLabel(it.status) }, "摘录 ${bExs.size} 条", "阅读 $minutes 分钟")
                .joinToString(" · ") + (b.desc?.let { "。" + clip(it, 60) } ?: ""),
            "书架/《${b.title}》", created, updated)
        nodes[bn.id] = bn
        if (b.author.isNotBlank()) {
            val aid = hashId(AUTHOR, b.author)
            val an = nodes.getOrPut(aid) { GNode(aid, b.author, "Author", emptyList(), 0.5, "作者", "作者/${b.author}", created, updated) }
            an.weight += 0.5
            if (created < an.created) an.created = created
            link(aid, bn.id, "衍生", 0.9)
        }
        val concepts = HashMap<String, Pair<Double, Int>>() // name -> (strength, uses)
        fun use(name: String, s0: Double) { val p = concepts[name]; concepts[name] = maxOf(s0, p?.first ?: 0.0) to (p?.second ?: 0) + 1 }
        b.tags.forEach { use(it, 0.6) }
        s?.customTags?.forEach { use(it, 0.8) }
        bExs.flatMap { it.tags }.filter(::visibleTag).forEach { use(it, 0.9) }
        for ((name, p) in concepts) {
            val cid = hashId(CONCEPT, name)
            val cn = nodes.getOrPut(cid) { GNode(cid, name, "Concept", listOf(name), 0.0, "", "标签/$name", created, updated) }
            cn.weight += p.second
            if (created < cn.created) cn.created = created
            if (updated > cn.updated) cn.updated = updated
            link(bn.id, cid, "主题关联", p.first + 0.05 * (p.second - 1))
        }
    }
    for (e in exs) {
        val bn = BOOK + e.bookId
        if (bn !in nodes) continue
        val tags = e.tags.filter(::visibleTag).map { hashId(CONCEPT, it) }
        var insight: Long? = null
        if (e.reflection.isNotBlank()) {
            val n = GNode(INSIGHT + e.id, clip(e.reflection, 16), "Insight", nodes[bn]!!.domains,
                1.0 + e.reflection.length / 100.0, e.reflection.trim(), "摘录/${e.id}", e.createTime, e.updateTime)
            nodes[n.id] = n
            insight = n.id
            link(n.id, bn, "溯源", 0.7)
            tags.forEach { link(n.id, it, "补充", 0.6) }
        }
        val q = questionOf(e)
        if (q != null) {
            val n = GNode(QUESTION + e.id, clip(q, 20), "Question", nodes[bn]!!.domains, 1.0,
                q + "（出自《${nodes[bn]!!.name}》的摘录）", "摘录/${e.id}", e.createTime, e.updateTime)
            nodes[n.id] = n
            link(n.id, bn, "溯源", 0.6)
            insight?.let { link(n.id, it, "引用", 0.8) }
            tags.forEach { link(n.id, it, "补充", 0.5) }
        }
    }
    // books sharing concepts
    val conceptsOf = nodes.values.filter { it.type == "Book" }.associate { bn ->
        bn.id to links.filter { it.source == bn.id && nodes[it.target]?.type == "Concept" }.map { it.target }.toSet()
    }
    val bookNodes = conceptsOf.keys.toList()
    for (i in bookNodes.indices) for (j in i + 1 until bookNodes.size) {
        val shared = conceptsOf[bookNodes[i]]!!.intersect(conceptsOf[bookNodes[j]]!!).size
        if (shared > 0) link(bookNodes[i], bookNodes[j], "主题关联", 0.3 + 0.2 * shared)
    }
    // concept summaries: the books that carry them
    for (n in nodes.values.filter { it.type == "Concept" }) {
        val books = links.filter { it.target == n.id && nodes[it.source]?.type == "Book" }.map { "《${nodes[it.source]!!.name}》" }
        nodes[n.id] = GNode(n.id, n.name, n.type, n.domains, n.weight, "出现在 ${books.size} 本书中：" + books.take(5).joinToString("、"), n.source, n.created, n.updated)
    }
    return Graph(nodes, links)
}

private fun degrees(links: List<GLink>) = HashMap<Long, Int>().also { d -> links.forEach { d.merge(it.source, 1, Int::plus); d.merge(it.target, 1, Int::plus) } }

private fun StubServer.graphData(u: UserRec, maxNodes: Int, minWeight: Double): KnowledgeGraphData {
    val g = graph(u)
    if (g.nodes.isEmpty()) return KnowledgeGraphData()
    var links = g.links.filter { it.strength >= minWeight }
    val deg0 = degrees(links)
    val maxW = g.nodes.values.maxOf { it.weight }.coerceAtLeast(1e-9)
    val keep = g.nodes.values.filter { it.type == "Book" || (deg0[it.id] ?: 0) > 0 }
        .sortedByDescending { it.weight }.take(maxNodes.coerceIn(1, 2000)).map { it.id }.toSet()
    links = links.filter { it.source in keep && it.target in keep }
    val deg = degrees(links)
    return KnowledgeGraphData(
        keep.map { g.nodes[it]!! }.map { KnowledgeNode(it.id, it.name, it.type, it.domains, round2(it.weight / maxW), round2(it.weight), deg[it.id] ?: 0, it.summary) },
        links.map { KnowledgeLink(it.source, it.target, it.type, it.strength) },
    )
}

fun StubServer.knowledgeRoutes(r: Req): Resp? {
    val u = user(r)
    r.on("GET", "knowledge", "graph", "data")?.let {
        return ok(graphData(u, r.qInt("max_nodes", 200), r.q("min_weight")?.toDoubleOrNull() ?: 0.4))
    }
    r.on("GET", "knowledge", "node", "*")?.let { (id) ->
        val g = graph(u)
        val n = id.toLongOrNull()?.let { g.nodes[it] } ?: return ok<KnowledgeNodeDetail?>(null, "节点不存在")
        val maxW = g.nodes.values.maxOf { it.weight }
        val linked = g.links.filter { it.source == n.id || it.target == n.id }.map { l ->
            val o = g.nodes[if (l.source == n.id) l.target else l.source]!!
            KnowledgeLinkedNode(o.id, o.name, o.type, l.type, l.strength)
        }.sortedByDescending { it.strength }
        return ok(KnowledgeNodeDetail(n.id, n.name, n.type, n.domains, round2(n.weight / maxW), n.summary, n.source, linked, n.created, n.updated))
    }
    r.on("GET", "knowledge", "insight", "summary")?.let { return ok(insight(u, r)) }
    return null
}

private fun StubServer.catalogueTags() = store.books.filter { it.ownerId == null }.flatMap { it.tags }
    .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }

private fun StubServer.insight(u: UserRec, r: Req): KnowledgeInsight {
    val g = graph(u)
    val nodes = g.nodes.values
    val deg = degrees(g.links)
    val maxW = nodes.maxOfOrNull { it.weight }?.coerceAtLeast(1e-9) ?: 1.0
    val concepts = nodes.filter { it.type == "Concept" }.sortedWith(compareByDescending<GNode> { it.weight }.thenByDescending { deg[it.id] ?: 0 })
    val books = nodes.filter { it.type == "Book" }
    val insights = nodes.filter { it.type == "Insight" }
    val questions = nodes.filter { it.type == "Question" }
    val names = concepts.map { it.name }.toSet()
    val bookCountOf = concepts.associate { c -> c.name to g.links.count { it.target == c.id && g.nodes[it.source]?.type == "Book" } }
    val strengths = concepts.filter { (bookCountOf[it.name] ?: 0) >= 2 }.take(4).map { it.name }
        .ifEmpty { concepts.take(2).map { it.name } }
    val gaps = catalogueTags().filter { it !in names }.take(3)
    val onShelf = store.shelfOf(u).map { it.bookId }.toSet()
    val candidates = store.books.filter { it.ownerId == null && it.id !in onShelf }
    val recommended = (gaps.mapNotNull { gap -> candidates.firstOrNull { gap in it.tags }?.let { it to ("gap" to gap) } } +
        strengths.mapNotNull { st -> candidates.firstOrNull { st in it.tags }?.let { it to ("strength" to st) } })
        .distinctBy { it.first.id }.take(6).map { (b, why) ->
            RecommendedBook(b.id, b.title, b.author, r.abs(b.cover).orEmpty(), why.second, why.first,
                if (why.first == "gap") "你的书架还很少涉及「${why.second}」，这本可以补上。" else "你常读「${why.second}」，这本能接着往深处读。")
        }
    val suggestions = mutableListOf<String>()
    gaps.firstOrNull()?.let { gap -> suggestions += "试着读一本「$gap」方向的书，拓宽主题。" }
    store.excerptsOf(u).groupBy { it.bookId }.filter { e -> e.value.none { it.reflection.isNotBlank() } }.keys.firstOrNull()
        ?.let { suggestions += "给《${store.book(it)?.title}》的摘录写下想法，让它们连进你的知识网络。" }
    if (questions.isNotEmpty()) suggestions += "还有 ${questions.size} 个问题没有答案，挑一个在对话里追问。"
    val weekAgo = java.time.LocalDateTime.now().minusDays(7).format(TIME)
    val fresh = nodes.filter { it.created >= weekAgo }
    val primary = books.mapNotNull { it.domains.firstOrNull() }.groupingBy { it }.eachCount()
    val totalPrimary = primary.values.sum().coerceAtLeast(1)
    return KnowledgeInsight(
        overview = InsightOverview(
            if (books.isEmpty()) "还没有足够的阅读数据，加入几本书并记下摘录后再来看看。"
            else "你的阅读围绕" + concepts.take(3).joinToString("") { "「${it.name}」" }.ifEmpty { "${books.size} 本书" } +
                "展开，沉淀了 ${insights.size} 条想法，留下 ${questions.size} 个问题。",
            concepts.take(5).map { it.name }, nodes.size, g.links.size,
        ),
        graphStats = GraphStats(nodes.size, g.links.size, books.size, concepts.size, insights.size, questions.size),
        topConcepts = concepts.take(8).map { TopConcept(it.name, deg[it.id] ?: 0, round2(it.weight), round2(it.weight / maxW)) },
        strengthsGaps = StrengthsGaps(strengths, gaps, if (gaps.isEmpty()) "" else "书库主题对比", suggestions),
        recentEvolution = RecentEvolution("近 7 天", fresh.size,
            fresh.filter { it.type != "Author" }.sortedByDescending { it.created }.take(3).map { EvolutionItem(it.name, it.type, clip(it.summary, 60)) }),
        recommendedBooks = recommended,
        domainDistribution = primary.entries.sortedByDescending { it.value }.take(6)
            .map { DomainStat(it.key, it.value, round1(it.value * 100.0 / totalPrimary)) },
        unresolvedQuestions = questions.take(5).map { UnresolvedQuestion(it.name, it.summary) },
    )
}

// ── portrait ──

private val EMOTIONS = linkedMapOf(
    "好奇" to listOf("？", "?", "为什么", "如何", "是否"),
    "平静" to listOf("静", "淡", "自然", "安", "闲"),
    "感动" to listOf("爱", "泪", "感动", "温暖", "情"),
    "坚定" to listOf("志", "勇", "坚", "必", "不惧"),
    "忧思" to listOf("忧", "愁", "悲", "死", "苦"),
    "喜悦" to listOf("乐", "喜", "笑", "悦", "快"),
)

fun StubServer.portraitRoutes(r: Req): Resp? {
    val u = user(r)
    if (r.seg.getOrNull(1)?.startsWith("insight") == true) return insightReportRoutes(r, u)
    if (r.method == "GET" && r.seg.size == 1) return ok<PortraitData?>(store.portraits[u.id]?.data)
    r.on("POST", "portrait", "generate")?.let {
        val p = generatePortrait(u, r.qBool("force")) ?: return ok<PortraitData?>(null, "暂无足够数据生成画像")
        return ok<PortraitData?>(p)
    }
    return null
}

private fun StubServer.generatePortrait(u: UserRec, force: Boolean): PortraitData? {
    val exs = store.excerptsOf(u)
    val recs = store.recordsOf(u)
    val convs = store.convsOf(u).filter { c -> c.messages.any { it.role == "user" } }
    val shelf = store.shelfOf(u)
    if (exs.size + recs.size + convs.size < 3) return null
    val fp = "${exs.map { it.id.toString() + it.updateTime }}|${recs.map { it.id }}|${convs.map { it.messages.size }}|${shelf.map { it.id.toString() + it.status + it.customTags }}"
    val old = store.portraits[u.id]
    if (old != null && !force && old.fingerprint == fp) return old.data

    val topics = HashMap<String, Double>()
    shelf.forEach { s ->
        val w = if (s.status == "want") 0.3 else 1.0
        store.book(s.bookId)?.tags?.forEach { topics.merge(it, w, Double::plus) }
        s.customTags.forEach { topics.merge(it, 1.0, Double::plus) }
    }
    exs.flatMap { it.tags }.filter(::visibleTag).forEach { topics.merge(it, 0.5, Double::plus) }
    val topMax = topics.values.maxOrNull() ?: 1.0
    val topicWeight = topics.entries.sortedByDescending { it.value }.take(8).associate { it.key to round2(it.value / topMax) }
    val text = exs.joinToString("\n") { it.content + it.reflection } + "\n" +
        convs.flatMap { c -> c.messages.filter { it.role == "user" }.map { it.content } }.joinToString("\n")
    val emo = EMOTIONS.mapValues { (_, words) -> words.sumOf { w -> text.windowed(w.length).count { it == w } }.toDouble() }.filterValues { it > 0 }
    val emoMax = emo.values.maxOrNull() ?: 1.0
    val emotionTags = emo.entries.sortedByDescending { it.value }.associate { it.key to round2(it.value / emoMax) }

    val minutes = recs.sumOf { it.duration }
    val pages = recs.sumOf { it.pages }
    val thoughts = exs.count { it.reflection.isNotBlank() }
    val highlights = exs.count { it.kind == "highlight" }
    val firstDay = (recs.map { it.start } + exs.map { it.createTime } + convs.map { it.createTime }).min()
    val weeks = (ChronoUnit.DAYS.between(parseTime(firstDay)!!.toLocalDate(), today()) + 1).coerceAtLeast(7) / 7.0
    val active30 = recs.map { dayOf(it.start) }.distinct().count { it >= today().minusDays(29).toString() }
    val avgRefl = exs.filter { it.reflection.isNotBlank() }.map { it.reflection.length }.average().takeIf { !it.isNaN() } ?: 0.0
    val avgSession = if (recs.isEmpty()) 0 else minutes / recs.size
    val signals = mapOf(
        "沉浸阅读型" to minutes / 60.0,
        "摘录积累型" to exs.size.toDouble(),
        "反思内省型" to thoughts * 1.5,
        "对话思辨型" to convs.size * 2.0,
    )
    val readerType = signals.maxByOrNull { it.value }!!.key
    val focus = topicWeight.keys.take(3).toList()
    val questions = exs.mapNotNull { questionOf(it) }.distinct()
    val gaps = catalogueTags().filter { it !in topics.keys }.take(3)
    val habit = HabitFeature(
        exs.size, convs.size, recs.size, minutes, pages,
        "每周约 ${round1(exs.size / weeks)} 条", "每周约 ${round1(convs.size / weeks)} 次", thoughts, highlights,
        when { thoughts == 0 -> "尚未写下想法"; avgRefl < 30 -> "简短批注（平均 ${avgRefl.toInt()} 字）"; avgRefl < 100 -> "中等深度（平均 ${avgRefl.toInt()} 字）"; else -> "深入反思（平均 ${avgRefl.toInt()} 字）" },
        when { active30 >= 15 -> "较强：近 30 天有 $active30 天阅读"; active30 >= 5 -> "一般：近 30 天有 $active30 天阅读"; else -> "较弱：近 30 天有 $active30 天阅读" },
        when { recs.isEmpty() -> "暂无阅读记录"; avgSession >= 45 -> "长时段阅读（平均每次 $avgSession 分钟）"; avgSession >= 20 -> "中等时长（平均每次 $avgSession 分钟）"; else -> "碎片化阅读（平均每次 $avgSession 分钟）" },
    )
    val thinkStyle = when {
        questions.size * 2 > exs.size.coerceAtLeast(1) -> "提问驱动：习惯从摘录里追问"
        thoughts * 2 > exs.size.coerceAtLeast(1) -> "反思整理：多数摘录都写了自己的想法"
        highlights > exs.size / 2 && exs.isNotEmpty() -> "收集为主：以划线积累素材"
        else -> "记录为主：先摘下原文，想法较少"
    }
    val version = (old?.data?.version ?: 0) + 1
    val changes = mutableListOf<String>()
    val fields = mutableListOf<String>()
    if (old == null) changes += "首次生成画像" else {
        val o = old.data
        if (o.readerType != readerType) { changes += "读者类型从「${o.readerType}」变为「$readerType」"; fields += "reader_type" }
        val newTopics = focus - o.thinkFocus.toSet()
        if (newTopics.isNotEmpty()) { changes += "新增关注：" + newTopics.joinToString("、"); fields += "think_focus" }
        if (exs.size != o.habitFeature.excerptCount) { changes += "摘录 ${o.habitFeature.excerptCount} → ${exs.size} 条"; fields += "habit_feature" }
        if (minutes != o.habitFeature.totalReadMinutes) { changes += "累计阅读 ${o.habitFeature.totalReadMinutes} → $minutes 分钟"; if ("habit_feature" !in fields) fields += "habit_feature" }
        if (changes.isEmpty()) changes += "数据没有明显变化"
    }
    val summary = "你是一位「$readerType」读者：累计阅读 $minutes 分钟、${shelf.size} 本书，留下 ${exs.size} 条摘录和 $thoughts 条想法" +
        (if (focus.isNotEmpty()) "，关注" + focus.joinToString("、") else "") + "。"
    val t = now()
    val item = GrowthTimelineItem(dayOf(t), version, if (force) "manual" else "auto", if (force) "手动刷新" else "数据更新",
        readerType, changes, fields, readerType, summary)
    val data = PortraitData(
        summary, readerType, topicWeight, emotionTags, thinkStyle, focus, gaps, habit,
        GrowthTrend((old?.data?.growthTrend?.timeline.orEmpty() + item).sortedWith(compareByDescending<GrowthTimelineItem> { it.date }.thenByDescending { it.version })),
        focus, questions.take(3), version, changes, if (force) "manual" else "auto", t,
    )
    store.portraits[u.id] = PortraitState(data, fp)
    return data
}
