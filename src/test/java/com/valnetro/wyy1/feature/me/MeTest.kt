/*
 * UI tests of the 我的 tab: registering, logging in, the logout confirmation and the two message
 * pages. registered() creates an account through MeViewModel.zhuCe, so the login tests start from
 * a fresh phone from newPhone() with password "pw123456" and nickname 登录者 without going through
 * the form. field() matches editable nodes by label; on the registration form the login fields are
 * still present, so onFirst reaches the login ones and onLast the registration ones. The button
 * matcher sets the 登录 and 注册 buttons apart from other nodes that carry the same text.
 */
package com.valnetro.wyy1.feature.me

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.valnetro.wyy1.MainActivity
import com.valnetro.wyy1.app
import com.valnetro.wyy1.feature.me.newmsg.NewMsgViewModel
import com.valnetro.wyy1.newPhone
import com.valnetro.wyy1.vertical
import com.valnetro.wyy1.waitFor
import com.valnetro.wyy1.waitForNoText
import com.valnetro.wyy1.waitForText
import com.valnetro.wyy1.waitForToast
import com.valnetro.wyy1.whileOffline
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeTest {
    private val server = com.valnetro.wyy1.setUpTest()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))

    private fun openLogin() {
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("点我登录")
        rule.onNodeWithText("点我登录").performClick()
        rule.waitForText("注册账号")
    }

    /** A phone registered through MeViewModel, not logged in. */
    private fun registered(): String {
        val phone = newPhone()
        val me = MeViewModel(app)
        // The nickname given here is the text the logged-in screen must show at the first check
        // after login.
        me.zhuCe(phone, "pw123456", "2", "登录者")
        waitFor { me.zcCode.value == "200" }
        return phone
    }

    private fun login(phone: String, password: String) {
        field("手机号").onFirst().performTextInput(phone)
        field("密码").onFirst().performTextInput(password)
        rule.onNode(hasText("登录") and button).performClick()
    }

    @Test
    fun registersANewPhoneAndRefusesItTwice() {
        val phone = newPhone()
        openLogin()
        rule.onNodeWithText("注册账号").performClick()
        rule.waitForText("昵称")
        field("昵称").onFirst().performTextInput("新漫客")
        field("手机号").onLast().performTextInput(phone)
        field("密码").onLast().performTextInput("pw123456")
        rule.onNode(hasText("注册") and button).performClick()
        rule.waitForToast("注册成功")
        rule.waitForNoText("昵称")

        // The form is reopened and submitted without typing anything, yet the server answers
        // 该手机号已注册, so the fields still hold the phone that was just registered.
        rule.onNodeWithText("注册账号").performClick()
        rule.waitForText("昵称")
        rule.onNode(hasText("注册") and button).performClick()
        rule.waitForToast("该手机号已注册")
    }

    @Test
    fun wrongPasswordIsRefused() {
        val phone = registered()
        openLogin()
        login(phone, "wrong")
        rule.waitForToast("手机号或密码错误")
        rule.onNodeWithText("点我登录").assertExists()
    }

    @Test
    fun rightPasswordShowsTheUserAndLogoutAsksFirst() {
        val phone = registered()
        openLogin()
        login(phone, "pw123456")
        rule.waitForText("登录者")
        rule.onNodeWithText(phone).assertExists()

        // 取消 must close the dialog and keep the user shown; only 确定 logs out and brings back 点我登录.
        rule.onNodeWithText("退出").performClick()
        rule.waitForText("确定要退出登录吗？")
        rule.onNodeWithText("取消").performClick()
        rule.waitForNoText("确定要退出登录吗？")
        rule.onNodeWithText("登录者").assertExists()
        rule.onNodeWithText("退出").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitForText("点我登录")
    }

    @Test
    fun messagesListTheServersNoticesAndTheSecondPageIsASwipeAway() {
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("欢迎来到漫画世界")
        rule.onNodeWithText("新作上线").assertExists()
        rule.onAllNodesWithText("2025-12-", substring = true).onFirst().assertExists()
        // The message pager is the horizontal scrollable that contains the first notice; a left
        // swipe brings its second page into view.
        rule.onNode(hasScrollAction() and !vertical and hasAnyDescendant(hasText("欢迎来到漫画世界"))).performTouchInput { swipeLeft() }
        rule.waitForText("MhPlScreenMhPlScreenMhPlScreenMhPlScreenMhPlScreenMhPlScreen")
    }

    @Test
    fun messagesThatFailToLoadEndTheSpinner() {
        // The model is built and loaded inside the offline block; the test passes only if
        // isLoading turns false after the failed load, since the wait would otherwise time out.
        server.whileOffline {
            val model = NewMsgViewModel()
            model.firstLoadData()
            waitFor { !model.isLoading.value }
        }
    }
}
