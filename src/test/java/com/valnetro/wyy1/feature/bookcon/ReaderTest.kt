/*
 * Tests for the book reader, in three classes. ReaderTest drives MainActivity end to end: from a
 * book's page into the reader, through the 目录 overlay to chapter 5 and back one chapter, then home
 * to the bookshelf, where a 读到: progress line must appear. ReaderBarTest renders BookConBottomBar
 * alone and records, through its callback, which chapter ids the bar asks to open. ReaderRulesTest
 * builds BookConViewModel straight from a SavedStateHandle holding acid and acvid and polls its
 * state flows, covering page appending, the error paths and how the ReadHistoryManager record is
 * merged.
 */
package com.valnetro.wyy1.feature.bookcon

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.lifecycle.SavedStateHandle
import com.valnetro.wyy1.MainActivity
import com.valnetro.wyy1.app
import com.valnetro.wyy1.back
import com.valnetro.wyy1.countText
import com.valnetro.wyy1.shown
import com.valnetro.wyy1.feature.book.BookViewModel
import com.valnetro.wyy1.model.ReadHistoryData
import com.valnetro.wyy1.model.ReadHistoryManager
import com.valnetro.wyy1.toast
import com.valnetro.wyy1.waitFor
import com.valnetro.wyy1.waitForNoText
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

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * setUpTest runs in the field initializer, so it comes before every test method and before the
     * rule launches the activity; the returned server's requests map, keyed by path such as
     * comicread/1004/100404, is read later to prove a chapter was fetched.
     */
    private val server = com.valnetro.wyy1.setUpTest()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun readsChaptersMovesThroughTheCatalogueAndKeepsTheHistory() {
        rule.waitForText("九霄剑域")
        rule.onNodeWithText("九霄剑域").performClick()
        rule.waitForText("开始阅读")
        rule.onNodeWithText("开始阅读").performClick()
        rule.waitForText("上一章")
        // the top bar names the chapter read (the next one once it is appended)
        rule.waitUntil(10_000) { rule.countText("第1话 断剑") + rule.countText("第2话 入门") > 0 }
        // the bars hide once a later page is at the top, and come back at the first
        rule.onAllNodes(hasScrollToIndexAction() and shown).onFirst().performScrollToIndex(2)
        // 目录 serves as the marker for the bars: it disappears while they are hidden and must
        // return once page 0 is back at the top.
        rule.waitForNoText("目录")
        rule.onAllNodes(hasScrollToIndexAction() and shown).onFirst().performScrollToIndex(0)
        rule.waitForText("目录")

        rule.onNodeWithText("目录").performClick()
        rule.waitForText("第5话 剑心")
        // the top bar may name a listed chapter too: the overlay's rows come last
        listOf("第1话 断剑", "第3话 试炼", "第4话 秘境").forEach { assertTrue(rule.countText(it) >= 1) }
        rule.onAllNodesWithText("第5话 剑心").onLast().performClick()
        // A count of zero for 第1话 shows that chapter 5 replaced the loaded chapter rather than
        // being appended after it.
        rule.waitUntil(10_000) { rule.countText("第1话 断剑") == 0 }
        rule.waitForText("第5话 剑心")
        // 第5话 is the last chapter here, so 下一章 opens nothing and only toasts.
        rule.onNodeWithText("下一章").performClick()
        rule.waitForToast("已经是最后一话了~")
        rule.onNodeWithText("上一章").performClick()
        // Going back a chapter from 100405 must fetch 100404 for book 1004, which appears as that
        // path's entry in the server's request map.
        rule.waitUntil(10_000) { server.requests["comicread/1004/100404"] != null }
        rule.waitForText("上一章")

        // The first back press returns to the book page and the second to the home feed; the 读到:
        // line on the shelf comes from the history written while reading.
        rule.back()
        rule.waitForText("开始阅读")
        rule.back()
        rule.waitForText("精彩漫画")
        rule.onNodeWithText("书架").performClick()
        rule.waitForText("九霄剑域")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("读到:", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
class ReaderBarTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun firstChapterHasNoPreviousAndNextOpensTheNextChapter() {
        val opened = mutableListOf<String>()
        rule.setContent {
            // The previous id is "notprevid", the value the model reports for the first chapter in
            // ReaderRulesTest, so 上一章 only toasts, while 下一章 passes "100402" to the lambda, which
            // appends it to opened.
            BookConBottomBar({ _, chapid -> opened += chapid }, "1004", "notprevid", "100402", false, {})
        }
        rule.onNodeWithText("上一章").performClick()
        assertEquals("已经是第一话了~", toast())
        rule.onNodeWithText("下一章").performClick()
        assertEquals(listOf("100402"), opened)
    }
}

/** BookConViewModel's rules: appending the next chapter, its error paths, the history it keeps. */
@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {
    private val server = com.valnetro.wyy1.setUpTest()

    /**
     * The model starts loading in its constructor, so every caller waits for isBookConLoading to
     * turn false before reading bookcondata.
     */
    private fun reader(acid: String, acvid: String) =
        BookConViewModel(app, SavedStateHandle(mapOf("acid" to acid, "acvid" to acvid)))

    @Test
    fun appendingAddsThePagesAndMovesTheChapterOnlyAfterSuccess() {
        val model = reader("1004", "100401")
        waitFor { !model.isBookConLoading.value }
        // Chapter 100401 has 3 pages and reports "notprevid" as its previous chapter.
        assertEquals(3, model.bookcondata.value.piclist.size)
        assertEquals("notprevid", model.bookcondata.value.prevchapid)
        // Appending 100402 gives 3 + 3 = 6 pages, ending with that chapter's third image, and
        // prev, next and name move to 100402's own links, as does bAcVid.
        model.moreData("1004", "100402")
        waitFor { !model.isMoreData.value }
        val data = model.bookcondata.value
        assertEquals(6, data.piclist.size)
        assertTrue(data.piclist.last().endsWith("/img/p100402-3.png"))
        assertEquals(listOf("100401", "100403", "第2话 入门"), listOf(data.prevchapid, data.nextchapid, data.chapname))
        assertEquals("100402", model.bAcVid.value)

        // A failed append toasts the generic error and clears isMoreData, while bAcVid stays on
        // 100402.
        server.whileOffline {
            model.moreData("1004", "100403")
            waitFor { toast() == "糟糕,出错了，请稍后再试" && !model.isMoreData.value }
        }
        assertEquals("100402", model.bAcVid.value)

        // An unknown chapter sets bookCode to "776" but changes neither bAcVid nor the 6 loaded
        // pages.
        model.moreData("1004", "999999")
        waitFor { model.bookCode.value == "776" }
        assertEquals("100402", model.bAcVid.value)
        assertEquals(6, model.bookcondata.value.piclist.size)
    }

    @Test
    fun unknownChapterToastsTheServersMessage() {
        val model = reader("1004", "999999")
        waitFor { !model.isBookConLoading.value }
        assertEquals("776", model.bookCode.value)
        assertEquals("章节不存在", toast())
    }

    @Test
    fun aLoadThatThrowsToastsAndStopsLoading() {
        // The model is built inside whileOffline, so its first load is the one that throws; the
        // loading flag must still end false after the toast.
        server.whileOffline {
            val model = reader("1004", "100401")
            waitFor { toast() == "糟糕,出错了，请稍后再试" }
            assertFalse(model.isBookConLoading.value)
        }
    }

    @Test
    fun historyKeepsTheOldFieldsUntilTheBookIsCached() {
        val manager = ReadHistoryManager(app)
        // The saved record has time 1L and placeholder name, image and last-chapter fields.
        manager.saveReadHistory("1012", ReadHistoryData("1012", "101201", "旧名", "old.png", 1L, "旧章", "第1话 出海"))
        // Book 1012 has not yet been loaded by BookViewModel, so only acvid, chapname and time are
        // refreshed, and the old name, image and last chapter are kept.
        val first = reader("1012", "101202")
        waitFor { !first.isBookConLoading.value }
        val kept = manager.loadReadHistory("1012")!!
        assertEquals(listOf("旧名", "old.png", "旧章"), listOf(kept.name, kept.images, kept.lastChapterName))
        assertEquals(listOf("101202", "第2话 风暴"), listOf(kept.acvid, kept.chapname))
        assertTrue(kept.time > 1L)

        // Once BookViewModel has loaded book 1012, the next reader load fills in the book's name,
        // last chapter and cover, and 1012 is the first key of historyData.
        val book = BookViewModel(app, SavedStateHandle(mapOf("acid" to "1012")))
        waitFor { !book.isBookLoading.value }
        val second = reader("1012", "101203")
        waitFor { !second.isBookConLoading.value }
        val merged = manager.loadReadHistory("1012")!!
        assertEquals(listOf("少年与海", "第3话 灯塔", "101203"), listOf(merged.name, merged.lastChapterName, merged.acvid))
        assertTrue(merged.images.endsWith("/img/c1012.png"))
        assertEquals("1012", manager.historyData.value.keys.first())
    }
}
