/*
 * Tests the book detail end to end and the rules of its view models directly. BookTest drives the
 * UI into 星河旅人: rating and favouriting must ask for a login first, then a new user comments,
 * rates, favourites and opens the reader twice. BookRulesTest calls PfViewModel, ScViewModel and
 * PlViewModel with no UI, using toast() and their flows as evidence and waitFor to let their
 * coroutines finish. Each test registers its own user, so no rating or favourite carries over
 * between tests.
 */
package com.valnetro.wyy1.feature.book

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import com.valnetro.wyy1.MainActivity
import com.valnetro.wyy1.app
import com.valnetro.wyy1.back
import com.valnetro.wyy1.countText
import com.valnetro.wyy1.feature.book.pf.PfViewModel
import com.valnetro.wyy1.loginNewUser
import com.valnetro.wyy1.toast
import com.valnetro.wyy1.waitFor
import com.valnetro.wyy1.waitForText
import com.valnetro.wyy1.waitForToast
import com.valnetro.wyy1.whileOffline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BookTest {
    /**
     * Declared above the rule, so it is initialised first.
     */
    private val server = com.valnetro.wyy1.setUpTest()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()


    private fun openStarRiver() {
        rule.waitForText("星河旅人")
        rule.onNodeWithText("星河旅人").performClick()
        rule.waitForText("少年驾着旧飞船穿越星河，寻找失落的故乡。")
    }

    @Test
    fun detailRatesFavouritesCommentsAndOpensTheReader() {
        openStarRiver()
        listOf("林晚舟", "第1话 启航", "第4话 归途").forEach { rule.onNodeWithText(it).assertExists() }
        // Both guarded actions are tried while logged out; the two prompts differ by a comma, so
        // each wait matches only its own action.
        rule.onNodeWithText("评分").performClick()
        rule.waitForToast("大人请先登录")
        rule.onNode(hasContentDescription("收藏")).performClick()
        rule.waitForToast("大人，请先登录")

        loginNewUser("读者甲")
        // comments: none yet, then the posted one
        rule.onNodeWithText("漫评").performClick()
        rule.waitForText("沙发空缺中，等你来聊")
        // onNode requires exactly one match, so the comment box must be the only editable field on
        // screen.
        rule.onNode(hasSetTextAction()).performTextInput("第一条评论")
        // under Robolectric the button is laid out a few pixels wide: invoke its click directly
        rule.onNodeWithText("点评").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForToast("点评成功")
        rule.back()
        rule.onNodeWithText("漫评").performClick()
        rule.waitForText("第一条评论")
        rule.back()

        // rating: four stars and a text of five or more characters
        rule.onNodeWithText("评分").performClick()
        rule.waitForText("未评分")
        // the five stars are the 36dp clickable icons
        val clickable = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val stars = clickable.indices.filter { clickable[it].size.width == 36 && clickable[it].size.height == 36 }
        assertEquals(5, stars.size)
        // stars[3] is the fourth star, which matches the 4.0分 expected after publishing.
        rule.onAllNodes(hasClickAction())[stars[3]].performClick()
        rule.waitForText("超棒")
        rule.onNode(hasSetTextAction()).performTextInput("画风很好，故事精彩")
        rule.onNodeWithText("发布").performClick()
        rule.waitForToast("评分成功")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("4.0分 1人评分", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("评分").performClick()
        rule.waitForToast("已经评分过啦")

        rule.onNode(hasContentDescription("收藏")).performClick()
        // The content description changes from 收藏 to 已收藏 once the favourite is saved.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("已收藏")).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("目录").performClick()
        // the overlay lists the chapters over the detail's own list
        rule.waitUntil(10_000) { rule.countText("第3话 废弃空港") == 2 }
        // onLast picks the overlay's copy of the chapter, not the detail list's copy.
        rule.onAllNodesWithText("第3话 废弃空港").onLast().performClick()
        rule.waitForText("上一章")
        rule.back()
        rule.waitForText("开始阅读")
        rule.onNodeWithText("开始阅读").performClick()
        rule.waitForText("下一章")
    }
}

/** The rules the detail's rating, favourite and comments rest on. */
@RunWith(RobolectricTestRunner::class)
class BookRulesTest {
    private val server = com.valnetro.wyy1.setUpTest()

    private fun pf(acid: String) = PfViewModel(app, SavedStateHandle(mapOf("acid" to acid)))

    @Test
    fun ratingNeedsAStarAndFiveTo300Characters() {
        loginNewUser()
        val model = pf("1010")
        // startPf is true only when the user may rate. Each of the three bad inputs below only
        // toasts, and pfCode staying empty shows that none of them reached the server.
        assertTrue(model.startPf())
        model.faBuRating("1010", 0, "一二三四五")
        assertEquals("请选择星评", toast())
        // Four characters is one short of the minimum; 301 is one over the 300 limit.
        model.faBuRating("1010", 3, "一二三四")
        assertEquals("字数太少啦~", toast())
        model.faBuRating("1010", 3, "长".repeat(301))
        assertEquals("字数太长啦~", toast())
        assertEquals("", model.pfCode.value)
    }

    @Test
    fun rateOnlyWhenLoggedInAndOnce() {
        assertFalse(pf("1009").startPf())
        assertEquals("大人请先登录", toast())
        loginNewUser()
        val model = pf("1009")
        assertTrue(model.startPf())
        model.faBuRating("1009", 5, "非常好看的漫画")
        waitFor { model.pfCode.value == "200" }
        // Waits until pfData reports a rating, so the next startPf sees that this user has already
        // rated.
        waitFor { model.pfData.value.hitCount > 0 }
        assertFalse(model.startPf())
        assertEquals("已经评分过啦", toast())
    }

    @Test
    fun favouriteTogglesForALoggedInUser() {
        val loggedOut = ScViewModel(app)
        loggedOut.sc("1008", "100801")
        assertEquals("大人，请先登录", toast())
        loginNewUser()
        val model = ScViewModel(app)
        // Waits until loading ends, then checks a new user starts without the favourite; each sc
        // call after that flips isYiSc and toasts.
        model.udpsc("1008", "100801", "2")
        waitFor { !model.isLoadingSc.value }
        assertFalse(model.isYiSc.value)
        model.sc("1008", "100801")
        waitFor { model.isYiSc.value }
        assertEquals("收藏成功", toast())
        model.sc("1008", "100801")
        waitFor { !model.isYiSc.value && !model.isLoadingSc.value }
        assertEquals("已取消收藏", toast())
    }

    /**
     * Opens the list first and waits for any code. It then posts count comments one at a time,
     * resetting plSetCode after each so the next wait cannot pass on the previous "200".
     */
    private fun post(acid: String, count: Int) {
        val model = PlViewModel(app)
        model.showPl(acid)
        waitFor { model.plCode.value != "" }
        repeat(count) {
            model.onSetPl(acid, message = "评论$it")
            waitFor { model.plSetCode.value == "200" }
            model.onSetPlCode()
        }
    }

    @Test
    fun commentsComeIn15sWithNoMoreAfterAShortPage() {
        loginNewUser()
        val empty = PlViewModel(app)
        // Book 1003 has no comments, so the view model reports code "774" with an empty list.
        empty.showPl("1003")
        waitFor { empty.plCode.value == "774" }
        assertTrue(empty.plData.value.isEmpty())

        // Sixteen comments: one full page of 15, plus one left over for the second page.
        post("1007", 16)
        val model = PlViewModel(app)
        model.showPl("1007")
        waitFor { model.plData.value.size == 15 }
        // Comments are numbered 0 to 15, so a first page starting at 评论15 shows the newest first.
        assertEquals("评论15", model.plData.value.first().cont)
        assertTrue(model.isMorePl.value)
        waitFor { model.isLoadMorePl.value }
        // a failed next page can be asked for again, once the first page's pause has ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The failed request must toast and let isLoadMorePl turn true again, which the wait after
        // the block checks.
        server.whileOffline {
            model.morePl("1007")
            waitFor { toast() == "糟糕,出错了，请稍后再试" }
        }
        waitFor { model.isLoadMorePl.value }
        model.morePl("1007")
        waitFor { model.plData.value.size == 16 }
        // The second page adds the sixteenth comment, carries code "775" and turns isMorePl off.
        assertEquals("775", model.plCode.value)
        assertFalse(model.isMorePl.value)
    }

    @Test
    fun commentsWithTheServerDownToastAndStopLoadingInsteadOfCrashing() {
        server.whileOffline {
            val model = PlViewModel(app)
            model.showPl("1001")
            waitFor { toast() == "糟糕,出错了，请稍后再试" }
            assertFalse(model.isPlLoading.value)
        }
    }

    @Test
    fun exactlyOneFullPageEndsWithTheServers775() {
        loginNewUser()
        post("1012", 15)
        val model = PlViewModel(app)
        model.showPl("1012")
        waitFor { model.plData.value.size == 15 }
        assertTrue(model.isMorePl.value)
        waitFor { model.isLoadMorePl.value }
        // With exactly 15 comments the first page is full, so isMorePl stays true. Only the
        // second, empty request returns "775", which stops paging without adding rows.
        model.morePl("1012")
        waitFor { model.plCode.value == "775" }
        assertFalse(model.isMorePl.value)
        assertEquals(15, model.plData.value.size)
    }
}
