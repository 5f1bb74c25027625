/*
 * Tests for the home tabs. IndexTest drives MainActivity through the recommended feed, the 排行, 分类
 * and 漫星 tabs, and the error box's retry, counting server hits per path to tell a network fetch
 * from a cached one. BoardRulesTest works on PhViewModel and FlViewModel directly: cache expiry,
 * read through reflection on CacheManagerHt's private map; the tab lock after a failed load; a
 * late response for a tab already left; and the refresh toasts.
 */
package com.valnetro.wyy1.feature.index

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnetro.wyy1.MainActivity
import com.valnetro.wyy1.feature.index.pages.phpage.CacheManagerHt
import com.valnetro.wyy1.feature.index.pages.phpage.FlViewModel
import com.valnetro.wyy1.feature.index.pages.phpage.PhViewModel
import com.valnetro.wyy1.model.CacheItem
import com.valnetro.wyy1.app
import com.valnetro.wyy1.scrollToText
import com.valnetro.wyy1.setUpTest
import com.valnetro.wyy1.toast
import com.valnetro.wyy1.waitFor
import com.valnetro.wyy1.waitForText
import com.valnetro.wyy1.whileOffline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val server = setUpTest()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Yields the server's hit count for a path, or 0 when the path has no entry yet.
     */
    private fun requests(path: String) = server.requests[path]?.get() ?: 0

    @Test
    fun recommendedFeedShowsItsSectionsAndOpensABook() {
        rule.waitForText("精彩漫画")
        rule.scrollToText("完结·一次爽翻天")
        rule.onNodeWithText("完结·一次爽翻天").assertIsDisplayed()
        rule.scrollToText("星河旅人")
        rule.onNodeWithText("星河旅人").performClick()
        rule.waitForText("少年驾着旧飞船穿越星河，寻找失落的故乡。")
    }

    @Test
    fun rankingShowsBoardsAndServesASecondTapFromTheCache() {
        rule.onNodeWithText("排行").performClick()
        rule.waitForText("精品榜")
        rule.waitForText("九霄剑域")
        // before counts hits on top/4/1; the first tap on 黑马榜 adds one, and after returning to 精品榜
        // the second tap must leave it at before + 1 (0, then 1, then still 1), so that board is
        // served from the cache.
        val before = requests("top/4/1")
        rule.onNodeWithText("黑马榜").performClick()
        rule.waitForText("少年与海")
        assertEquals(before + 1, requests("top/4/1"))
        rule.onNodeWithText("精品榜").performClick()
        rule.waitForText("九霄剑域")
        rule.onNodeWithText("黑马榜").performClick()
        rule.waitForText("少年与海")
        assertEquals(before + 1, requests("top/4/1"))
    }

    @Test
    fun categoriesShowTheFirstAndAnotherCategory() {
        rule.onNodeWithText("分类").performClick()
        rule.waitForText("冒险")
        rule.waitForText("少年与海")
        rule.onNodeWithText("都市").performClick()
        rule.waitForText("城南旧事所")
        // 星河旅人 is in the first category only, so its absence shows that 都市 replaced the list
        // instead of adding to it.
        rule.onNodeWithText("星河旅人").assertDoesNotExist()
    }

    @Test
    fun mxTabShowsItsPage() {
        rule.onNodeWithText("漫星").performClick()
        rule.waitForText("漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星")
    }

    @Test
    fun errorBoxRetriesOnceTheServerIsBack() {
        rule.waitForText("精彩漫画")
        // 排行 is opened only inside the offline block, so its first load fails and shows the error
        // box; the retry comes after the block and must load the board.
        server.whileOffline {
            rule.onNodeWithText("排行").performClick()
            rule.waitForText("哎呀，访问错误了，重试一下")
        }
        rule.onAllNodesWithText("重试")[0].performClick()
        rule.waitForText("九霄剑域")
    }
}

/** The rules the 排行 and 分类 tabs rest on, through PhViewModel. */
@RunWith(RobolectricTestRunner::class)
class BoardRulesTest {
    private val server = setUpTest()

    @Test
    fun aBoardOlderThan15MinutesIsFetchedAgain() {
        // The private cache field of CacheManagerHt is read through reflection; its keys mirror
        // the request paths, so "top31" caches top/3/1.
        @Suppress("UNCHECKED_CAST")
        val cache = CacheManagerHt::class.java.getDeclaredField("cache").apply { isAccessible = true }
            .get(CacheManagerHt) as ConcurrentHashMap<String, CacheItem>
        // The stored time is 15 minutes plus 1 ms in the past, just beyond the limit, so tab index
        // 2 must refetch top/3/1 rather than show the empty cached list.
        cache["top31"] = CacheItem("""{"htdata":[]}""", System.currentTimeMillis() - 15 * 60 * 1000L - 1)
        val before = server.requests["top/3/1"]?.get() ?: 0
        val model = PhViewModel(app)
        model.updateSelectedIndex(2)
        waitFor { model.selectedIndex.value == 2 }
        assertEquals(before + 1, server.requests["top/3/1"]!!.get())
        assertEquals("重返大唐", model.phdata.value.htdata.first().bookName)
    }

    @Test
    fun aFailedLoadLocksTabChangesUntilARetrySucceeds() {
        // After a failed first load htCode is "-999", and a switch to index 1 is refused, leaving
        // 0; once againLoadData brings back "200", the same switch goes through.
        val model = PhViewModel(app)
        server.whileOffline {
            model.firstLoadData()
            waitFor { model.htCode.value == "-999" }
            model.updateSelectedIndex(1)
            waitFor { !model.isPhLoading.value }
            assertEquals(0, model.selectedIndex.value)
        }
        model.againLoadData()
        waitFor { model.htCode.value == "200" }
        model.updateSelectedIndex(1)
        waitFor { model.selectedIndex.value == 1 }
    }

    @Test
    fun aTabLeftBeforeItsLoadReturnsDoesNotComeBack() {
        // FlViewModel exposes its state through getters instead of properties.
        val model = FlViewModel(app)
        model.firstLoadData()
        waitFor { model.getHtCode().value == "200" }
        val shown = model.getPhdata().value
        // type/13/1, which index 12 loads, is delayed by 1500 ms and cleared in finally so the
        // next test is unaffected; after switching straight back to 0, the test waits 2500 ms so
        // the late response has arrived, and then the index, data and loading flag must still be
        // those of tab 0.
        server.slow["type/13/1"] = 1500
        try {
            model.updateSelectedIndex(12)
            model.updateSelectedIndex(0)
            val end = System.currentTimeMillis() + 2500
            waitFor { System.currentTimeMillis() > end }
        } finally {
            server.slow.clear()
        }
        assertEquals(0, model.getSelectedIndex().value)
        assertEquals(shown, model.getPhdata().value)
        assertFalse(model.isPhLoading().value)
    }

    @Test
    fun refreshToastsSuccessOrAGenericError() {
        val model = PhViewModel(app)
        // A successful refresh toasts 更新成功; a failed one toasts the generic error but leaves
        // htCode at "200", unlike a failed first load.
        model.refreshLoadData()
        waitFor { !model.isRefreshing.value }
        assertEquals("更新成功", toast())
        server.whileOffline {
            model.refreshLoadData()
            waitFor { !model.isRefreshing.value }
            assertEquals("哎呀，出了点小问题，请重试", toast())
            // a failed refresh does not lock the tabs
            assertEquals("200", model.htCode.value)
        }
    }
}
