package io.leaf.subscription.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.leaf.core.infrastructure.container.ContainerActivity
import io.leaf.core.session.api.SessionProvider
import io.leaf.stubs.SubscriptionServer
import io.leaf.stubs.SubscriptionServer.Licence
import io.leaf.stubs.idleUntil
import io.leaf.stubs.shows
import io.leaf.stubs.text
import io.whats.seen.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SubscriptionServer().start()
    private val device = GlobalContext.get().get<SessionProvider>().session.identifierForVendor
    private val inTenDays = System.currentTimeMillis() / 1000 + 10 * 86400

    @Before
    fun skipPrompt() = setPromptShown(true)

    @After
    fun tearDown() {
        server.stop()
        stopKoin()
    }

    private fun setPromptShown(shown: Boolean) {
        app.getSharedPreferences("subscription", 0).edit().putBoolean("subscription_prompt_shown", shown).commit()
    }

    private fun start() = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()

    private fun launch() = start().also { activity ->
        idleUntil { activity.text(R.id.subscription_validity).isNotEmpty() }
    }

    private fun date(expiresAt: Long) = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expiresAt * 1000))

    /** Runs action and waits for the alert it shows: "title: message". */
    private fun alertAfter(action: () -> Unit): String {
        val shown = ShadowDialog.getShownDialogs().size
        action()
        idleUntil { ShadowDialog.getShownDialogs().size > shown }
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        return "$title: ${dialog.findViewById<TextView>(android.R.id.message)?.text}"
    }

    @Test
    fun opensTheScreenOfANewAndOfAPaidDevice() {
        setPromptShown(false)
        val activity = launch()
        assertEquals("No subscription", activity.text(R.id.subscription_validity))
        assertEquals(listOf(true, true, false, false), listOf(R.id.restore, R.id.buy, R.id.watch_ad, R.id.profiles_amount).map { activity.shows(it) })
        assertEquals("Get a subscription: Subscribe or watch an ad to extend your licence.", alertAfter {})

        server.licences[device] = Licence(inTenDays, 4)
        val paid = launch()
        assertEquals("Subscription until ${date(inTenDays)}", paid.text(R.id.subscription_validity))
        assertEquals("Profiles: 4", paid.text(R.id.profiles_amount))
        idleUntil { paid.shows(R.id.watch_ad) }
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
