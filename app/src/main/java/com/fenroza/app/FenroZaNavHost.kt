/*
 * Builds the app's navigation graph and its tabbed main screen. FenroZaNavHost registers every
 * route and shares one NavHostController across all of them. For each back-stack entry it reads
 * the typed arguments, falling back to defaults when they are missing, and turns each screen's
 * callbacks into navigate or popBackStack calls. MainScaffold hosts the bottom-bar tabs and a
 * floating chat button, and gets all of its outward navigation as lambdas, so it never touches the
 * controller itself. Deeper screens are reached through routes built by Routes helpers, whose
 * shapes have to match the route patterns declared here for navigation to resolve.
 */
package com.fenroza.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ShelfItem
import com.fenroza.feature.auth.LoginScreen
import com.fenroza.feature.chat.ChatHistoryScreen
import com.fenroza.feature.chat.ChatScreen
import com.fenroza.feature.detail.BookDetailScreen
import com.fenroza.feature.discover.DiscoverScreen
import com.fenroza.feature.excerpt.ExcerptEditScreen
import com.fenroza.feature.excerpt.ExcerptScreen
import com.fenroza.feature.home.HomeScreen
import com.fenroza.feature.insight.InsightScreen
import com.fenroza.feature.insight.KnowledgeGraphScreen
import com.fenroza.feature.portrait.PortraitScreen
import com.fenroza.feature.profile.ProfileScreen
import com.fenroza.feature.reader.ReaderScreen
import com.fenroza.feature.record.RecordEditScreen
import com.fenroza.feature.report.ReportScreen
import com.fenroza.feature.report.ReportTab
import com.fenroza.feature.search.SearchScreen
import com.fenroza.feature.shelf.ShelfScreen
import com.fenroza.feature.stats.StatsScreen

/**
 * Hosts the whole graph. isLoggedIn picks the first screen and also sets the needsLogin flags
 * handed to the tabs. navController defaults to one remembered for this composition, so a caller
 * may supply its own instead.
 */
@Composable
fun FenroZaNavHost(isLoggedIn: Boolean, navController: NavHostController = rememberNavController()) {
    // The start destination is fixed once and survives configuration changes
    val startDestination = rememberSaveable { if (isLoggedIn) "main" else "login" }
    // Because the start destination is saved, a later change to isLoggedIn does not restart the
    // graph at login or main; only explicit navigation moves between them.
    NavHost(navController, startDestination = startDestination) {
        // Both success paths go to main and pop login inclusively, so Back from main leaves the
        // app instead of showing the login form again.
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate("main") { popUpTo("login") { inclusive = true } }
                },
                onRegisterSuccess = {
                    navController.navigate("main") { popUpTo("login") { inclusive = true } }
                },
                // A guest reaches main in demo mode: isLoggedIn stays false, so the tabs show their tips
                onBrowseAsGuest = {
                    navController.navigate("main") { popUpTo("login") { inclusive = true } }
                }
            )
        }
        // Every tab lives inside this one entry, so returning from a deeper screen lands on the
        // same main entry. onGoLogin pops up to and including the graph's start destination before
        // pushing login, so Back from that login screen does not reopen main. Both book callbacks
        // build the same detail route, turning a null cover path into an empty string. The record
        // shortcut passes shelf -1 with no name, and the report shortcut always opens tab index 2.
        composable("main") {
            MainScaffold(
                isLoggedIn = isLoggedIn,
                onGoLogin = { navController.navigate("login") { popUpTo(navController.graph.findStartDestination().id) { inclusive = true } } },
                onOpenChat = { navController.navigate(Routes.chat()) },
                onOpenChatHistory = { navController.navigate("chat_history") },
                onOpenSearch = { navController.navigate("search") },
                onOpenBook = { item ->
                    navController.navigate(
                        Routes.detail(
                            bookId = item.bookId,
                            shelfId = item.id,
                            bookName = item.book.bookName,
                            coverPath = item.book.coverPath.orEmpty()
                        )
                    )
                },
                onOpenBookFromHome = { item ->
                    navController.navigate(
                        Routes.detail(
                            bookId = item.bookId,
                            shelfId = item.id,
                            bookName = item.book.bookName,
                            coverPath = item.book.coverPath.orEmpty()
                        )
                    )
                },
                onOpenRecordEdit = {
                    navController.navigate(Routes.recordEdit(-1L, ""))
                },
                onOpenExcerptEdit = { excerptId, bookId, bookName ->
                    navController.navigate(Routes.excerptEdit(excerptId, bookId, bookName))
                },
                onChatExcerpt = { excerptId, bookId, bookName ->
                    navController.navigate(Routes.chat(bookId, excerptId, bookName))
                },
                onOpenReport = { navController.navigate(Routes.report(2)) },
                onOpenProfile = { navController.navigate("profile") },
                onOpenPortrait = { navController.navigate("portrait") },
                onOpenInsight = { navController.navigate("insight") },
                onOpenKnowledgeGraph = { navController.navigate("knowledge_graph") }
            )
        }
        composable(
            route = "report/{tab}",
            arguments = listOf(navArgument("tab") { type = NavType.IntType })
        ) { entry ->
            val tabIndex = entry.arguments?.getInt("tab") ?: 2
            // A missing tab argument falls back to 2, and coerceIn holds the index between 0 and 2
            // before it indexes ReportTab.entries. For example, tab 5 becomes 2 and tab -1 becomes
            // 0.
            val tab = ReportTab.entries[tabIndex.coerceIn(0, 2)]
            ReportScreen(tab = tab, onBack = { navController.popBackStack() })
        }
        // Reached only from detail. The book id falls back to 0 when arguments are absent, and the
        // empty default lets bookName be omitted.
        composable(
            route = "reader/{bookId}/{bookName}",
            arguments = listOf(
                navArgument("bookId") { type = NavType.LongType },
                navArgument("bookName") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            val bookId = entry.arguments?.getLong("bookId") ?: 0L
            val bookName = entry.arguments?.getString("bookName").orEmpty()
            ReaderScreen(bookId = bookId, initialBookName = bookName, onBack = { navController.popBackStack() })
        }
        composable("portrait") {
            PortraitScreen(onBack = { navController.popBackStack() })
        }
        // Insight supplies only a book id and name, so detail opens with shelfId -1 and an empty
        // cover path.
        composable("insight") {
            InsightScreen(
                onBack = { navController.popBackStack() },
                onOpenBook = { bookId, bookName ->
                    navController.navigate(Routes.detail(bookId, -1L, bookName, ""))
                }
            )
        }
        composable("knowledge_graph") {
            KnowledgeGraphScreen(onBack = { navController.popBackStack() })
        }
        composable("profile") {
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onGoLogin = { navController.navigate("login") },
                onLogout = {
                    navController.navigate("login") {
                        // Logout clears the stack from the start destination inclusive, so Back
                        // after logout cannot return to profile or main. The plain onGoLogin above
                        // keeps profile on the stack, so Back from login returns to it.
                        popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
                    }
                }
            )
        }
        // Every chat opening goes through this one pattern. The ids read as 0 when arguments are
        // absent, and bookName may be empty when the chat is not tied to a named book.
        composable(
            route = "chat/{bookId}/{excerptId}/{bookName}/{conversationId}",
            arguments = listOf(
                navArgument("bookId") { type = NavType.LongType },
                navArgument("excerptId") { type = NavType.LongType },
                navArgument("bookName") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("conversationId") { type = NavType.LongType }
            )
        ) { entry ->
            val bookId = entry.arguments?.getLong("bookId") ?: 0L
            val excerptId = entry.arguments?.getLong("excerptId") ?: 0L
            val bookName = entry.arguments?.getString("bookName").orEmpty()
            // Chat history forwards the chosen conversation's id together with its book, excerpt
            // and name. The new-chat button and the floating button call Routes.chat() with no
            // arguments and rely on that helper's defaults.
            val conversationId = entry.arguments?.getLong("conversationId") ?: 0L
            ChatScreen(
                bookId = bookId,
                initialBookName = bookName,
                initialExcerptId = excerptId,
                conversationId = conversationId,
                onBack = { navController.popBackStack() }
            )
        }
        // Both starting a new chat and reopening an old one push a chat entry above history, so
        // Back from chat returns here.
        composable("chat_history") {
            ChatHistoryScreen(
                onBack = { navController.popBackStack() },
                onNewChat = { navController.navigate(Routes.chat()) },
                onOpenChat = { conversationId, bookId, excerptId, bookName ->
                    navController.navigate(Routes.chat(bookId, excerptId, bookName, conversationId))
                }
            )
        }
        // Search hands back only a book id, so detail opens with shelfId -1 and no initial name or
        // cover.
        composable("search") {
            SearchScreen(
                onBack = { navController.popBackStack() },
                onOpenBook = { bookId ->
                    navController.navigate(Routes.detail(bookId, -1L, "", ""))
                }
            )
        }
        composable(
            route = "excerpt_edit/{excerptId}/{bookId}/{bookName}",
            arguments = listOf(
                navArgument("excerptId") { type = NavType.LongType },
                navArgument("bookId") { type = NavType.LongType },
                navArgument("bookName") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            val excerptId = entry.arguments?.getLong("excerptId") ?: 0L
            val bookId = entry.arguments?.getLong("bookId") ?: 0L
            val bookName = entry.arguments?.getString("bookName").orEmpty()
            // Back pops to main without removing it, dropping every entry above it in one step.
            // For example, main → detail → excerpt_edit returns straight to main rather than to
            // detail.
            ExcerptEditScreen(
                excerptId = excerptId,
                initialBookId = bookId,
                initialBookName = bookName,
                onBack = { navController.popBackStack(route = "main", inclusive = false) }
            )
        }
        // shelfId falls back to -1, the same value main passes when a record is started without a
        // shelf entry. Detail instead passes the shelf id and book name it was given.
        composable(
            route = "record_edit/{shelfId}/{bookName}",
            arguments = listOf(
                navArgument("shelfId") { type = NavType.LongType },
                navArgument("bookName") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            val shelfId = entry.arguments?.getLong("shelfId") ?: -1L
            val bookName = entry.arguments?.getString("bookName").orEmpty()
            RecordEditScreen(
                shelfId = shelfId,
                initialBookName = bookName,
                onBack = { navController.popBackStack() }
            )
        }
        composable(
            route = "detail/{bookId}/{shelfId}/{bookName}/{coverPath}",
            arguments = listOf(
                navArgument("bookId") { type = NavType.LongType },
                navArgument("shelfId") { type = NavType.LongType },
                navArgument("bookName") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("coverPath") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            val bookId = entry.arguments?.getLong("bookId") ?: 0L
            // The -1 fallback matches the value search and insight pass when they open a book that
            // has no shelf entry.
            val shelfId = entry.arguments?.getLong("shelfId") ?: -1L
            val bookName = entry.arguments?.getString("bookName").orEmpty()
            val coverPath = entry.arguments?.getString("coverPath").orEmpty()

            // The nested callbacks capture this entry's bookId and bookName. Adding an excerpt
            // therefore opens the editor with excerptId 0 for this book, and chat and reader both
            // open for the same book.
            BookDetailScreen(
                bookId = bookId,
                shelfId = shelfId,
                initialBookName = bookName,
                coverPath = coverPath,
                onBack = { navController.popBackStack() },
                onOpenRecordEdit = { recordShelfId, bookNameForRecord ->
                    navController.navigate(Routes.recordEdit(recordShelfId, bookNameForRecord))
                },
                onAddExcerpt = { navController.navigate(Routes.excerptEdit(excerptId = 0L, initialBookId = bookId, initialBookName = bookName)) },
                onOpenChat = {
                    navController.navigate(Routes.chat(bookId = bookId, bookName = bookName))
                },
                onOpenReader = {
                    navController.navigate(Routes.reader(bookId = bookId, bookName = bookName))
                },
                onExcerptClick = { e: Excerpt -> navController.navigate(Routes.excerptEdit(e.id, e.bookId, bookName)) }
            )
        }
    }
}

/**
 * Tab host for the main route. It owns only the selected tab and the Home-to-Shelf handoff state,
 * and forwards every other action to the lambdas supplied by FenroZaNavHost.
 */
@Composable
private fun MainScaffold(
    isLoggedIn: Boolean,
    onGoLogin: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenChatHistory: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenBook: (ShelfItem) -> Unit,
    onOpenBookFromHome: (ShelfItem) -> Unit,
    onOpenRecordEdit: () -> Unit,
    onOpenExcerptEdit: (Long, Long, String) -> Unit,
    onChatExcerpt: (Long, Long, String) -> Unit,
    onOpenReport: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenPortrait: () -> Unit,
    onOpenInsight: () -> Unit,
    onOpenKnowledgeGraph: () -> Unit
) {
    val colors = MoTheme.colors
    // Stored as an ordinal so it survives configuration changes. It indexes MoTab.entries
    // directly, so reordering that enum changes which tab a saved value restores.
    var selectedTab by rememberSaveable { mutableIntStateOf(MoTab.HOME.ordinal) }
    // Set only by Home's onOpenShelf and read by ShelfScreen. Unlike selectedTab, this value and
    // the refresh key use plain remember, so they reset to empty and 0 when the activity is
    // recreated.
    var shelfStatus by remember { mutableStateOf("") }
    // Bumped on every jump from Home, so ShelfScreen sees a change even when the same status is
    // requested twice. For example, two jumps to one status give keys 1 then 2.
    var shelfRefreshKey by remember { mutableIntStateOf(0) }
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = colors.bg,
            bottomBar = {
                NavigationBar(
                    containerColor = colors.bgTabbar,
                    tonalElevation = 0.dp
                ) {
                    // Each item's index equals its enum ordinal, which is the value selectedTab
                    // stores and compares against.
                    MoTab.entries.forEachIndexed { index, tab ->
                        NavigationBarItem(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            icon = {
                                Icon(
                                    imageVector = tab.icon,
                                    contentDescription = tab.label,
                                    modifier = Modifier.padding(0.dp)
                                )
                            },
                            label = { Text(tab.label, fontSize = 10.sp) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = colors.primary,
                                selectedTextColor = colors.primary,
                                indicatorColor = colors.sealSoft,
                                unselectedIconColor = colors.textLight,
                                unselectedTextColor = colors.textLight
                            )
                        )
                    }
                }
            }
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Only the selected tab's screen is composed. Switching tabs disposes the others,
                // so any remember state inside them starts fresh when the tab is shown again.
                when (MoTab.entries[selectedTab]) {
                    // Home's excerpt shortcut opens the editor with excerpt and book ids 0 and no
                    // name. Its shelf shortcut records the status, bumps the refresh key and
                    // switches to the Shelf tab in a single click.
                    MoTab.HOME -> HomeScreen(
                        onOpenProfile = onOpenProfile,
                        onOpenChatHistory = onOpenChatHistory,
                        onOpenReport = onOpenReport,
                        onOpenSearch = onOpenSearch,
                        onOpenExcerptEdit = { onOpenExcerptEdit(0L, 0L, "") },
                        onOpenRecordEdit = onOpenRecordEdit,
                        onOpenShelf = { status ->
                            shelfStatus = status
                            shelfRefreshKey += 1
                            selectedTab = MoTab.SHELF.ordinal
                        },
                        onOpenBook = onOpenBookFromHome,
                        onGoLogin = onGoLogin
                    )
                    // needsLogin is always the inverse of isLoggedIn as passed into FenroZaNavHost;
                    // Stats and Excerpts receive the same flag.
                    MoTab.SHELF -> ShelfScreen(
                        onOpenBook = onOpenBook,
                        onOpenSearch = onOpenSearch,
                        needsLogin = !isLoggedIn,
                        externalStatus = shelfStatus,
                        refreshKey = shelfRefreshKey,
                        onGoLogin = onGoLogin
                    )
                    MoTab.DISCOVER -> DiscoverScreen(
                        onOpenProfile = onOpenProfile,
                        onOpenChat = onOpenChat,
                        onOpenPortrait = onOpenPortrait,
                        onOpenInsight = onOpenInsight,
                        onOpenKnowledgeGraph = onOpenKnowledgeGraph,
                        onGoLogin = onGoLogin
                    )
                    MoTab.STATS -> StatsScreen(
                        needsLogin = !isLoggedIn,
                        onGoLogin = onGoLogin
                    )
                    // Existing excerpts go through the editor callback unchanged, while the add
                    // button uses the same zero ids and empty name as Home's shortcut.
                    MoTab.EXCERPTS -> ExcerptScreen(
                        needsLogin = !isLoggedIn,
                        onGoLogin = onGoLogin,
                        onOpenExcerptEdit = onOpenExcerptEdit,
                        onChatExcerpt = onChatExcerpt,
                        onAddExcerpt = { onOpenExcerptEdit(0L, 0L, "") }
                    )
                    else -> PlaceholderTab(MoTab.entries[selectedTab].label)
                }
            }
        }
        // Drawn after the Scaffold inside the same Box, so it sits above every tab's content. The
        // 88dp bottom padding lifts it above the bottom bar, and tapping it opens a chat with
        // Routes.chat() defaults.
        FloatingActionButton(
            onClick = onOpenChat,
            containerColor = colors.primary,
            contentColor = colors.white,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 88.dp)
        ) {
            Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
        }
    }
}

/**
 * Shown for any tab that the when above does not map to a screen.
 */
@Composable
private fun PlaceholderTab(label: String) {
    val colors = MoTheme.colors
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Centers the tab's label, followed by a fixed suffix, in the light text color.
        Text("$label（待实现）", color = colors.textLight)
    }
}
