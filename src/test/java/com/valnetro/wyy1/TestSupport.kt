package com.valnetro.wyy1

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valnetro.wyy1.feature.me.MeViewModel
import com.valnetro.wyy1.model.SharedPreferencesHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ComicsApiStub
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Call first in each test (a field initializer): the one stub of the JVM, started before anything
 * reads comics.api. It also clears lifecycle's AndroidViewModelFactory singleton, which keeps the
 * Application it first saw and would hand every later Robolectric test that test's Application.
 */
fun setUpTest(): ComicsApiStub {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ComicsApiStub.shared
}

val app: Application get() = ApplicationProvider.getApplicationContext()

private val phones = AtomicInteger(0)

/** A phone number no other test has used, so each test has its own user. */
fun newPhone(): String = "139" + (System.nanoTime() % 100000).toString().padStart(5, '0') + phones.incrementAndGet().toString().padStart(3, '0')

/** Runs the main looper until the condition holds (view model calls finish on it). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // advances the looper's clock too, so a view model's delay() passes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Runs the block while the stub answers every call with 503, and brings it back even if the block fails. */
fun ComicsApiStub.whileOffline(block: () -> Unit) {
    offline = true
    try {
        block()
    } finally {
        offline = false
    }
}

/** Registers a new user and logs in through MeViewModel, as the 我的 page does. */
fun loginNewUser(nick: String = "漫客"): String {
    val phone = newPhone()
    val me = MeViewModel(app)
    me.zhuCe(phone, "pw123456", "1", nick)
    waitFor { me.zcCode.value == "200" }
    me.dengLu(phone, "pw123456")
    waitFor { SharedPreferencesHelper(app, "user_data").getString("loginData") != null }
    return phone
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { countText(text) > 0 }

fun ComposeTestRule.waitForNoText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { countText(text) == 0 }

/** The node showing the text (not a copy in a page a pager keeps). */
fun ComposeTestRule.shownText(text: String) = onNode(hasText(text) and shown)

fun ComposeTestRule.countText(text: String) = onAllNodes(hasText(text) and shown).fetchSemanticsNodes().size

/** Scrolls the first vertical list to the item showing the text. */
fun ComposeTestRule.scrollToText(text: String) {
    onAllNodes(hasScrollToNodeAction() and vertical)
        .onFirst().performScrollToNode(hasText(text))
}

/** Waits for a toast; idles the app between checks, as node look-ups do. */
fun ComposeTestRule.waitForToast(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    waitForIdle()
    toast() == text
}

/** Laid out on screen: the pagers keep pages they left composed, with no size. */
val shown = SemanticsMatcher("is laid out") { it.boundsInRoot.height > 0f }

val vertical = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** The system back button. */
fun AndroidComposeTestRule<*, MainActivity>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
