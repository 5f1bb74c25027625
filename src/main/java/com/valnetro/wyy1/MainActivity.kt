/*
 * Sets up the app's one Compose navigation graph inside MaterialTheme, starting at "home", with
 * routes for search, a book's detail page and the chapter reader. The navigation callbacks are
 * built once here and passed down, so the screens only call lambdas and never touch the
 * NavController. Route arguments go into the path, as in "book/{acid}" and
 * "bookcon/{acid}/{acvid}", and a destination's ViewModel reads them back from its
 * SavedStateHandle, as BookViewModel does with "acid".
 */
package com.valnetro.wyy1

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.material3.MaterialTheme
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valnetro.wyy1.feature.book.BookRoute
import com.valnetro.wyy1.feature.bookcon.BookConRoute
import com.valnetro.wyy1.feature.home.HomeRoute
import com.valnetro.wyy1.feature.index.pages.search.SearchRoute
import com.valnetro.wyy1.ui.myapp.potdonghua

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                // Calling toBookDetail("42") navigates to "book/42". Each call pushes a new entry,
                // so opening a book from another book's page stacks the two, and back returns
                // through each one. The id goes into the path as it is.
                val toBookDetail: (String) -> Unit = { navController.navigate("book/$it") }
                // Calling toBookConRead("42", "7") navigates to "bookcon/42/7", which fills acid
                // with "42" and acvid with "7".
                val toBookConRead: (String, String) -> Unit = { acid, acvid -> navController.navigate("bookcon/$acid/$acvid") }
                // Forward navigation slides the new screen in from the right only while potdonghua
                // is true. Going back always slides the leaving screen out to the right, and the
                // screen underneath appears without animation.
                NavHost(
                    navController = navController,
                    startDestination = "home",
                    enterTransition = { if (potdonghua) slideInHorizontally { it } else EnterTransition.None },
                    exitTransition = { ExitTransition.None },
                    popEnterTransition = { EnterTransition.None },
                    popExitTransition = { slideOutHorizontally { it } }
                ) {
                    composable("home") {
                        HomeRoute(
                            finishSplash = {},
                            toBookDetail = toBookDetail,
                            toSearchDetail = { navController.navigate("search") },
                            toBookConRead = toBookConRead
                        )
                    }
                    composable("search") {
                        SearchRoute(onSearchBackUp = { navController.popBackStack() }, toBookDetail = toBookDetail)
                    }
                    composable("book/{acid}") {
                        BookRoute(
                            onBookBackUp = { navController.popBackStack() },
                            toBookDetail = toBookDetail,
                            toBookConRead = toBookConRead
                        )
                    }
                    composable("bookcon/{acid}/{acvid}") {
                        // Popping first matters: the other way round, the pop would remove the
                        // chapter that was just pushed instead of the one being read.
                        BookConRoute(
                            onBookConBackUp = { navController.popBackStack() },
                            toBookDetail = toBookDetail,
                            // another chapter replaces the one being read
                            toBookConRead = { acid, acvid ->
                                navController.popBackStack()
                                toBookConRead(acid, acvid)
                            }
                        )
                    }
                }
            }
        }
    }
}
