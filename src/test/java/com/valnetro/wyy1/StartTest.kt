/*
 * Launches MainActivity under Robolectric against the shared stub and checks the home screen and
 * the update prompt. The stub's latestVersion decides whether 发现新版 appears: equal to appVs it must
 * not, higher it must, and forceUpdate removes 取消. Each test that changes the stub resets it in
 * finally, because every test in the JVM shares the one stub.
 */
package com.valnetro.wyy1

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.valnetro.wyy1.ui.theme.appVs
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A field initializer, so it runs before any activity is launched in the test.
     */
    private val server = setUpTest()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun opensOnHomeWithTheFeedAndNoUpdateDialog() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("精彩漫画")
            listOf("首页", "书架", "我的", "推荐", "星河旅人").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
            // Waits for the update request itself, so the check for no dialog runs only after the
            // reply could have opened one.
            rule.waitUntil { server.requests["checkupd"] != null }
            rule.waitForIdle()
            assertTrue(rule.countText("发现新版") == 0)
        }
    }

    @Test
    fun newerVersionShowsTheUpdateDialogAndCancelHidesIt() {
        server.latestVersion = "9.0.0"
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("发现新版")
                rule.onNodeWithText("新增阅读历史同步").assertIsDisplayed()
                rule.onNodeWithText("更新").assertIsDisplayed()
                rule.onNodeWithText("取消").performClick()
                rule.waitForNoText("发现新版")
            }
        } finally {
            server.latestVersion = appVs
        }
    }

    @Test
    fun forcedUpdateHasNoCancel() {
        server.latestVersion = "9.0.0"
        server.forceUpdate = true
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText("发现新版")
                rule.onNodeWithText("更新").assertIsDisplayed()
                assertTrue(rule.countText("取消") == 0)
            }
        } finally {
            server.latestVersion = appVs
            server.forceUpdate = false
        }
    }
}
