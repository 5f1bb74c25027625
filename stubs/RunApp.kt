// The app's start under Robolectric (its host here), against the stand-in comics API server:
// `mvn -B test -Dtest=RunApp` opens MainActivity, waits for the 推荐 feed and prints what the screen shows.
package stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.valnetro.wyy1.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val stub = ComicsApiStub.shared

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("精彩漫画").fetchSemanticsNodes().isNotEmpty() }
        println("MainActivity against ${stub.baseUrl}:")
        println(rule.onRoot(useUnmergedTree = true).printToString())
    }
}
