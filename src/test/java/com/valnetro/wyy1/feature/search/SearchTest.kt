/*
 * Tests of the search screen, which opens when the home page's 风起苍岚 entry is tapped. search()
 * types into the screen's only editable node and fires its IME action; clear() taps the clickable
 * node described as 搜索 that is not the text field, which brings back the hot searches and history;
 * left() reads a node's left edge so that chip order can be compared by position.
 * SearchHistoryTest calls saveHotSearches and getHotSearches on preferences file "h" under key
 * "k".
 */
package com.valnetro.wyy1.feature.search

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.valnetro.wyy1.MainActivity
import com.valnetro.wyy1.app
import com.valnetro.wyy1.model.getHotSearches
import com.valnetro.wyy1.model.saveHotSearches
import com.valnetro.wyy1.waitForNoText
import com.valnetro.wyy1.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val server = com.valnetro.wyy1.setUpTest()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun search(key: String) {
        rule.onNode(hasSetTextAction()).performTextInput(key)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    private fun clear() = rule.onNode(hasContentDescription("搜索") and hasClickAction() and !hasSetTextAction()).performClick()

    private fun left(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun searchesListsMatchesKeepsHistoryAndOpensABook() {
        rule.onNodeWithText("风起苍岚").performClick()
        rule.waitForText("热门搜索")
        rule.waitForText("九霄剑域")
        search("星河")
        rule.waitForNoText("热门搜索")
        rule.waitForText("星河旅人")
        clear()
        rule.waitForText("热门搜索")
        search("九霄")
        rule.waitForText("第5话 剑心")
        clear()
        rule.waitForText("搜索记录")
        // 九霄 was searched after 星河, so its chip sits further left: the history is shown newest
        // first.
        assertTrue(left("九霄") < left("星河"))
        // a chip searches its text, which moves to the front
        rule.onNodeWithText("星河").performClick()
        rule.waitForText("少年驾着旧飞船穿越星河，寻找失落的故乡。")
        clear()
        rule.waitForText("搜索记录")
        assertTrue(left("星河") < left("九霄"))
        search("星河")
        rule.waitForNoText("热门搜索")
        rule.waitForText("星河旅人")
        rule.onNodeWithText("星河旅人").performClick()
        rule.waitForText("开始阅读")
    }

    @Test
    fun emptyAndRefusedSearchesShowTheirViewsAndCancelGoesHome() {
        rule.onNodeWithText("风起苍岚").performClick()
        rule.waitForText("热门搜索")
        search("没有这本")
        rule.waitForText("什么也木有找到~>_<~")
        clear()
        // Input of only spaces counts as empty and shows 请输入搜索内容 rather than running a search.
        search("   ")
        rule.waitForText("请输入搜索内容")
        rule.onNodeWithText("取消").performClick()
        rule.waitForText("精彩漫画")
    }
}

/** saveHotSearches / getHotSearches, the search history's rules. */
@RunWith(RobolectricTestRunner::class)
class SearchHistoryTest {
    @Test
    fun repeatedKeyMovesToTheFront() {
        // a, then b, then a gives [a, b]: the second a removes the earlier one and takes the
        // front.
        listOf("a", "b", "a").forEach { saveHotSearches(app, it, "h", "k") }
        assertEquals(listOf("a", "b"), getHotSearches(app, "h", "k"))
    }

    @Test
    fun keepsAtMost30NewestFirst() {
        (1..31).forEach { saveHotSearches(app, "k$it", "h", "k") }
        val list = getHotSearches(app, "h", "k")
        assertEquals(30, list.size)
        assertEquals("k31", list.first())
        assertEquals("k2", list.last())
    }

    @Test
    fun badJsonReadsAsEmpty() {
        // Invalid JSON written under the same key reads as an empty list, and the next save
        // replaces it with just [x].
        app.getSharedPreferences("h", Context.MODE_PRIVATE).edit().putString("k", "{not json").commit()
        assertEquals(emptyList<String>(), getHotSearches(app, "h", "k"))
        saveHotSearches(app, "x", "h", "k")
        assertEquals(listOf("x"), getHotSearches(app, "h", "k"))
    }
}
