/*
 * Robolectric tests of the subscription screen, driven through ContainerActivity against a local
 * SubscriptionServer holding licences per device and purchases per token. App.onCreate runs for
 * each case, so the fields read that case's fresh Koin graph, and tearDown stops both the server
 * and Koin. Helpers launch the screen and capture the next alert as "title: message". Others
 * answer the Google sign-in request with a chosen result or drive the dev settings dialog. Waits
 * go through idleUntil, since loading happens on background dispatchers.
 */
package io.leaf.subscription.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SubscriptionServer().start()
    /**
     * Read from the graph App.onCreate built, so it is this case's vendor id, the key under which
     * the server holds the device's licence.
     */
    private val device = GlobalContext.get().get<SessionProvider>().session.identifierForVendor
    private val googleSignInClient = GlobalContext.get().get<GoogleSignInClient>()
    /**
     * Epoch seconds ten days ahead: now plus 10 × 86400 = 864000 seconds, the unit the repository
     * multiplies by 1000.
     */
    private val inTenDays = System.currentTimeMillis() / 1000 + 10 * 86400

    /**
     * Cases start with the prompt marked as shown so no prompt dialog disturbs alert counting; the
     * first case clears the flag.
     */
    @Before
    fun skipPrompt() = setPromptShown(true)

    @After
    fun tearDown() {
        server.stop()
        // stopKoin lets the next case's App.onCreate call startKoin again.
        stopKoin()
    }

    private fun setPromptShown(shown: Boolean) {
        // Writes the same preferences file and key that appModule's prompt flag reads; commit is
        // synchronous, so the value is in place before the screen starts.
        app.getSharedPreferences("subscription", 0).edit().putBoolean("subscription_prompt_shown", shown).commit()
    }

    /**
     * setup runs the activity through create, start and resume.
     */
    private fun start() = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()

    /**
     * Waits until the expiry text is filled, the sign that the subscription has loaded.
     */
    private fun launch() = start().also { activity ->
        idleUntil { activity.text(R.id.subscription_validity).isNotEmpty() }
    }

    /**
     * Same dd.MM.yyyy pattern, default locale and seconds-to-milliseconds step as
     * getSubscriptionStatus, so expected texts match exactly.
     */
    private fun date(expiresAt: Long) = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expiresAt * 1000))

    /** Runs action and waits for the alert it shows: "title: message". */
    private fun alertAfter(action: () -> Unit): String {
        // Counting dialogs first lets the wait detect a new one even while earlier alerts stay in
        // the shown list.
        val shown = ShadowDialog.getShownDialogs().size
        action()
        idleUntil { ShadowDialog.getShownDialogs().size > shown }
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        // A missing message view prints null; an empty message leaves nothing after the colon, as
        // in No purchase found.
        return "$title: ${dialog.findViewById<TextView>(android.R.id.message)?.text}"
    }

    @Test
    fun opensTheScreenOfANewAndOfAPaidDevice() {
        // Clearing the flag lets the first launch show the subscription prompt by itself.
        setPromptShown(false)
        val activity = launch()
        assertEquals("No subscription", activity.text(R.id.subscription_validity))
        // A device without licence shows restore and buy but neither the watch-ad button nor the
        // profile count.
        assertEquals(listOf(true, true, false, false), listOf(R.id.restore, R.id.buy, R.id.watch_ad, R.id.profiles_amount).map { activity.shows(it) })
        // alertAfter with an empty action just waits for the prompt, which appears without any
        // click.
        assertEquals("Get a subscription: Subscribe or watch an ad to extend your licence.", alertAfter {})

        // Giving the device a licence on the server and launching again shows the paid state.
        server.licences[device] = Licence(inTenDays, 4)
        val paid = launch()
        assertEquals("Subscription until ${date(inTenDays)}", paid.text(R.id.subscription_validity))
        assertEquals("Profiles: 4", paid.text(R.id.profiles_amount))
        idleUntil { paid.shows(R.id.watch_ad) }
        // Sleeping 2000 ms and idling the main looper gives a delayed prompt time to appear; the
        // count staying at 1 means the paid launch showed none.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Builds the sign-in account from JSON text whose tokenId entry is added only when token is
     * not null, so a case can test an account without a token.
     */
    private fun account(token: String?) = GoogleSignInAccount.zab(
        """{"id": "1", "email": "user@localhost", "expirationTime": 4102444800, "obfuscatedIdentifier": "user",
            "grantedScopes": []${token?.let { ", \"tokenId\": \"$it\"" }.orEmpty()}}"""
    )

    /** Clicks restore and answers the sign-in screen with resultCode and an account with token, or a failed status. */
    private fun restore(activity: ContainerActivity, resultCode: Int = Activity.RESULT_OK, token: String? = "token", status: Int? = null) = alertAfter {
        activity.findViewById<View>(R.id.restore)!!.performClick()
        // Restore starts the sign-in screen for a result; the wait ends once that request exists.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request must target the same component as the GoogleSignInClient's sign-in intent.
        assertEquals(googleSignInClient.signInIntent.component, request.intent.component)
        // With status, the result carries a failed Status; otherwise it carries the account built
        // from token.
        val data = status?.let { Intent().putExtra("googleSignInStatus", Status(it)) } ?: Intent().putExtra("googleSignInAccount", account(token))
        // receiveResult hands the answer back as if the sign-in screen had finished with
        // resultCode.
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
    }

    @Test
    fun restoresPurchasesWithTheGoogleAccount() {
        // Restore checks GET_ACCOUNTS first, so the grant must come before any click.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        // The token paid maps to this licence; the token unpaid has none, as the second restore
        // shows.
        server.registerPurchase("paid", Licence(inTenDays, 5))
        val activity = launch()
        assertEquals("Purchases restored: Your subscription is restored until ${date(inTenDays)}", restore(activity, token = "paid"))
        assertEquals("Subscription until ${date(inTenDays)}", activity.text(R.id.subscription_validity))
        assertEquals("Profiles: 5", activity.text(R.id.profiles_amount))
        // A successful restore also moves the licence onto this device on the server.
        assertEquals(Licence(inTenDays, 5), server.licences[device])
        // A failed lookup shows an empty message and resets the screen to No subscription.
        assertEquals("No purchase found: ", restore(activity, token = "unpaid"))
        assertEquals("No subscription", activity.text(R.id.subscription_validity))
        assertFalse(activity.shows(R.id.loader))
    }

    /** Opens the dev settings, sets both toggles and presses button; gives the values they showed. */
    private fun devSettings(activity: ContainerActivity, button: Int, googleAuth: Boolean, restore: Boolean): List<Boolean> {
        activity.findViewById<View>(R.id.dev)!!.performClick()
        // The dev button opens an AlertDialog holding the google_auth and restore check boxes of
        // the dev layout.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val toggles = listOf(R.id.google_auth, R.id.restore).map { dialog.findViewById<CheckBox>(it)!! }
        // States are captured before changing them, so each call reports what the previous OK left
        // behind.
        val shown = toggles.map { it.isChecked }
        toggles[0].isChecked = googleAuth
        toggles[1].isChecked = restore
        dialog.getButton(button).performClick()
        // Idling the main looper runs the pressed button's handler before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        return shown
    }

    @Test
    fun devSettingsApplyOnOkOnly() {
        val activity = launch()
        assertTrue(activity.shows(R.id.dev))
        // Cancel discards the toggles, so the next dialog still shows both off.
        assertEquals(listOf(false, false), devSettings(activity, AlertDialog.BUTTON_NEGATIVE, true, true))
        // OK keeps google_auth on and restore off, as the following dialog shows.
        assertEquals(listOf(false, false), devSettings(activity, AlertDialog.BUTTON_POSITIVE, true, false))
        assertEquals(listOf(true, false), devSettings(activity, AlertDialog.BUTTON_POSITIVE, false, true))
        // The earlier OK stored restore alone, and this cancel changes nothing.
        assertEquals(listOf(false, true), devSettings(activity, AlertDialog.BUTTON_NEGATIVE, false, false))
    }

    @Test
    fun restoreReportsEachFailure() {
        val activity = launch()
        val restoreButton = activity.findViewById<View>(R.id.restore)!!
        // Without GET_ACCOUNTS, the click alone raises the permission alert before any sign-in
        // request.
        assertEquals("Permission denied: Allow access to your accounts to restore purchases.", alertAfter { restoreButton.performClick() })
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        // A cancelled result code and a SIGN_IN_CANCELLED status both give the cancelled alert,
        // while a network error status gives the sign-in failure alert.
        assertEquals("Sign-in cancelled: Sign in with Google to restore purchases.", restore(activity, Activity.RESULT_CANCELED))
        assertEquals("Sign-in cancelled: Sign in with Google to restore purchases.", restore(activity, status = GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
        assertEquals("Google sign-in failed: Could not get your Google account.", restore(activity, status = CommonStatusCodes.NETWORK_ERROR))
        devSettings(activity, AlertDialog.BUTTON_POSITIVE, true, false)
        // With the google_auth toggle on, a click alone gives the sign-in failure alert, with no
        // sign-in request to answer.
        assertEquals("Google sign-in failed: Could not get your Google account.", alertAfter { restoreButton.performClick() })
        // The sign-in screen then opens again, and an account without a token is rejected.
        assertEquals("Google account required: The Google account has no token", restore(activity, token = null))
        devSettings(activity, AlertDialog.BUTTON_POSITIVE, false, true)
        // With only the restore toggle on, a normal sign-in ends in the debug exception alert.
        assertEquals("Debug exception: This exception was thrown using debug console", restore(activity))
        server.stop()
        // With the server stopped the request cannot connect, and the connection alert appears.
        assertEquals("Connection error: Could not reach the server. Check your connection.", restore(activity))
        assertFalse(activity.shows(R.id.loader))
    }

    @Test
    fun watchingAnAdExtendsTheLicence() {
        // The device holds ten days with three profiles, so the watch-ad button is offered.
        server.licences[device] = Licence(inTenDays, 3)
        val activity = launch()
        idleUntil { activity.shows(R.id.watch_ad) }
        activity.findViewById<View>(R.id.watch_ad)!!.performClick()
        // The button hides at once after a click.
        assertFalse(activity.shows(R.id.watch_ad))
        activity.findViewById<View>(R.id.watch_ad)!!.performClick()
        // performClick still reaches the hidden button, and this second click only shows a toast.
        assertEquals("The ad is not ready yet", ShadowToast.getTextOfLatestToast())
        // One ad adds one day: the expiry plus 86400 seconds, with the profile count kept at 3.
        val extended = inTenDays + 86400
        idleUntil { activity.text(R.id.subscription_validity) == "Subscription until ${date(extended)}" && activity.shows(R.id.watch_ad) }
        // The server's copy must reach the same extended licence.
        idleUntil { server.licences[device] == Licence(extended, 3) }
    }

    @Test
    fun buyOpensThePaymentsAppOrItsStorePage() {
        val activity = launch()
        val buy = activity.findViewById<View>(R.id.buy)!!
        buy.performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Without the payments app installed, buy opens its store page: an ACTION_VIEW intent
        // aimed at the store app, built from the payments_app_id default.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=io.leaf.payments", store.dataString)
        assertEquals("com.android.vending", store.`package`)

        val payments = ComponentName("io.leaf.payments", "io.leaf.payments.Main")
        // Registering a launcher activity for that package makes the payments app look installed,
        // so the next click launches it directly.
        shadowOf(app.packageManager).addActivityIfNotPresent(payments)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            payments, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        buy.performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(payments, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun detailsShowTheSubscriptionInformation() {
        val activity = start()
        val details = activity.findViewById<View>(R.id.details)!!
        // Clicked before the subscription has loaded, details shows no dialog.
        details.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        idleUntil { activity.text(R.id.subscription_validity).isNotEmpty() }
        // After loading, details shows the plan information's title and message for a device
        // without licence.
        assertEquals("Free: No licence on this device", alertAfter { details.performClick() })
    }

    @Test
    fun backGoesHomeOrUp() {
        val activity = launch()
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        // With the default navigateHomeOnBack, the back button goes to main.
        activity.findViewById<View>(R.id.back)!!.performClick()
        idleUntil { navController.currentDestination?.id == R.id.main }

        // Opening the subscription again with navigateHomeOnBack false exercises the system back
        // path.
        navController.navigate(R.id.subscription, Bundle().apply { putBoolean("navigateHomeOnBack", false) })
        shadowOf(Looper.getMainLooper()).idle()
        idleUntil { activity.text(R.id.subscription_validity).isNotEmpty() }
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { navController.currentDestination?.id == R.id.main }
        // No entry remains below main, so the subscription screen was popped off the stack rather
        // than left beneath it.
        assertEquals(null, navController.previousBackStackEntry)
    }
}
