/*
 * Bookshelf tests for the 收藏 and 历史 lists. Helpers seed data through view models rather than the
 * UI: favourite() calls ScViewModel.sc and waits for isYiSc, and read() loads the book with
 * BookViewModel before opening the chapter with BookConViewModel, so the history record carries
 * the book's name and cover. top() gives a shown node's vertical position, so list order is
 * checked by layout. The history test also recreates the activity to show that a deletion outlasts
 * the screen.
 */
package com.valnetro.wyy1.feature.shujia

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.SavedStateHandle
import com.valnetro.wyy1.MainActivity
import com.valnetro.wyy1.app
import com.valnetro.wyy1.back
import com.valnetro.wyy1.countText
import com.valnetro.wyy1.feature.book.BookViewModel
import com.valnetro.wyy1.feature.book.ScViewModel
import com.valnetro.wyy1.feature.bookcon.BookConViewModel
import com.valnetro.wyy1.loginNewUser
import com.valnetro.wyy1.shown
import com.valnetro.wyy1.shownText
import com.valnetro.wyy1.vertical
import com.valnetro.wyy1.waitFor
import com.valnetro.wyy1.waitForNoText
import com.valnetro.wyy1.waitForText
import com.valnetro.wyy1.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShuJiaTest {
    private val server = com.valnetro.wyy1.setUpTest()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun top(text: String) = rule.onNode(hasText(text) and shown).fetchSemanticsNode().boundsInRoot.top

    private fun favourite(acid: String, vid: String) {
        val model = ScViewModel(app)
        model.sc(acid, vid)
        waitFor { model.isYiSc.value }
    }

    private fun read(acid: String, vid: String) {
        val book = BookViewModel(app, SavedStateHandle(mapOf("acid" to acid)))
        waitFor { !book.isBookLoading.value }
        val reader = BookConViewModel(app, SavedStateHandle(mapOf("acid" to acid, "acvid" to vid)))
        waitFor { !reader.isBookConLoading.value }
    }

    @Test
    fun favouritesNeedALoginThenListTheBooksAndRefresh() {
        rule.onNodeWithText("书架").performClick()
        rule.onNodeWithText("收藏").performClick()
        rule.waitForText("大人，请先登录")
        // After loginNewUser, switching to 历史 and back to 收藏 shows the favourites list again, now
        // for the logged-in user.
        loginNewUser()
        rule.onNodeWithText("历史").performClick()
        rule.onNodeWithText("收藏").performClick()
        rule.waitForText("还没有收藏哦，快去收藏吧")

        favourite("1009", "100901")
        favourite("1011", "101102")
        // Swiping down on the vertical scrollable that holds the empty message refreshes the list
        // to show the two new favourites.
        rule.onNode(hasScrollToNodeAction() and vertical and hasAnyDescendant(hasText("还没有收藏哦，快去收藏吧")))
            .performTouchInput { swipeDown() }
        rule.waitForText("凤栖梧桐")
        rule.shownText("重返大唐").assertExists()
        rule.onNodeWithText("读到:第2话 风起").assertExists()
        // The main looper is advanced by one second before the test waits for the 更新成功 toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.waitForToast("更新成功")

        rule.shownText("重返大唐").performClick()
        rule.waitForText("现代厨师一觉醒来，竟在长安街头。")
        rule.back()
        rule.waitForText("凤栖梧桐")
        // The request for comicread/1011/101102 proves that 续看 opened the chapter stored with that
        // favourite.
        rule.onAllNodesWithText("续看").onFirst().performClick()
        rule.waitForText("上一章")
        assertTrue(server.requests["comicread/1011/101102"] != null)
    }

    @Test
    fun historyListsBooksReadAndDeletesTheChecked() {
        rule.onNodeWithText("书架").performClick()
        rule.waitForText("编辑")
        // the books are read while the empty list is shown
        read("1003", "100302")
        read("1007", "100701")
        rule.waitForText("城南旧事所")
        assertTrue(top("猫咪食堂") < top("城南旧事所"))
        rule.onNodeWithText("读到:第2话 雨夜来客").assertExists()

        rule.onNodeWithText("编辑").performClick()
        rule.waitForText("删除")
        val checkbox = hasContentDescription("Unchecked") and hasClickAction()
        // Each of the two records has one unchecked box; 全选 turns into 取消全选 and back, then the
        // first box, the top row 猫咪食堂, is checked and deleted.
        assertEquals(2, rule.onAllNodes(checkbox).fetchSemanticsNodes().size)
        rule.onNodeWithText("全选").performClick()
        rule.waitForText("取消全选")
        rule.onNodeWithText("取消全选").performClick()
        rule.waitForText("全选")
        rule.onAllNodes(checkbox).onFirst().performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitForNoText("猫咪食堂")
        rule.shownText("城南旧事所").assertExists()

        rule.onNodeWithText("完成").performClick()
        rule.onNodeWithText("续看").performClick()
        rule.waitForText("上一章")
        assertTrue(server.requests["comicread/1003/100302"] != null)

        rule.back()
        rule.waitForText("书架")
        // After the activity is recreated, the deleted book must still be absent, so the deletion
        // did not live only in the on-screen list.
        rule.activityRule.scenario.recreate()
        rule.waitForText("书架")
        rule.onNodeWithText("书架").performClick()
        rule.waitForText("城南旧事所")
        assertEquals(0, rule.countText("猫咪食堂"))
    }
}
