/*
 * Screen logic for a subscription page: it loads the current subscription through
 * SubscriptionUseCase, publishes it in a LiveData, and an observer then fills the status views,
 * toggles the buy and ad buttons from Firebase Remote Config and starts rewarded-ad loading.
 * Restoring purchases turns the Google Sign-In activity result into a suspend call by parking a
 * Continuation in signInContinuation, which onActivityResult or the sign-in task listeners later
 * resume. Uncaught failures in the restore coroutine go through ExceptionHandler to an alert built
 * by the use case. A rewarded ad extends the license by the reward amount and refreshes the same
 * status views.
 */
package io.leaf.subscription.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.instacart.library.truetime.TrueTime
import io.leaf.subscription.domain.api.SubscriptionUseCase
import io.leaf.core.infrastructure.container.ContainerActivity
import io.leaf.core.presentation.base.viewmodel.BaseViewModel
import io.leaf.core.subscription.model.Subscription
import io.leaf.core.subscription.domain.model.SubscriptionPlan
import io.leaf.core.subscription.model.SubscriptionInfo
import io.leaf.core.subscription.domain.model.exception.GoogleAuthException
import io.leaf.core.subscription.domain.model.exception.PermissionDeniedException
import io.leaf.core.subscription.domain.model.exception.SignInCanceledException
import io.leaf.databinding.SubscriptionBinding
import io.leaf.databinding.SubscriptionDevBinding
import io.whats.seen.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import live.cupcake.android.utils.BuildInfo
import live.cupcake.android.utils.PermissionChecker
import live.cupcake.android.utils.view.invisible
import live.cupcake.android.utils.view.visible
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named
import timber.log.Timber

/**
 * Matched in onActivityResult to tell the Google sign-in result apart from any other activity
 * result.
 */
private const val REQUEST_CODE_SIGN_IN = 101

class SubscriptionViewModel : BaseViewModel<SubscriptionBinding>(), SubscriptionActions {

  private val subscriptionUseCase: SubscriptionUseCase by inject()
  private val googleSignInClient: GoogleSignInClient by inject()
  private val buildInfo: BuildInfo by inject()
  private val permissionChecker: PermissionChecker by inject()
  /**
   * Injected under a named qualifier and waited out in showSubscriptionPrompt before the prompt
   * alert is opened.
   */
  private val delayBeforePrompt: Long by inject(named("DELAY_BEFORE_PROMPT"))
  private val remoteConfig: FirebaseRemoteConfig by inject()

  private val args: SubscriptionFragmentArgs by navArgs()

  /**
   * Stays null until the load launched in onCreate finishes, so onSubscriptionDetails and
   * onWatchAdClicked do nothing useful before then.
   */
  private val subscriptionLiveData = MutableLiveData<Subscription>()
  /**
   * One instance is passed to every restore launch, so a failure in sign-in or in restoring ends
   * in handleSubscriptionException.
   */
  private val exceptionHandler = ExceptionHandler(
    this
  )

  private lateinit var rewardedAd: RewardedAd
  private val rewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID"

  // Developer option: the next Google account request fails with an auth error.
  private var simulateGoogleAuthError: Boolean = false
  /**
   * Holds the suspended getGoogleAccount caller while the sign-in activity is open; it is resumed
   * from onActivityResult or from the sign-in task listeners.
   */
  private var signInContinuation: Continuation<GoogleSignInAccount>? = null
  private var subscriptionPlan: SubscriptionPlan? = null

  override val layoutResId: Int = R.layout.subscription

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The loaded value goes into subscriptionLiveData, which reaches the views only through the
    // observer registered in setupSubscription.
    fragmentScope.launch {
      delay(250L)
      val info = withProgress {
        subscriptionUseCase.getSubscription()
      }

      subscriptionLiveData.value = info
    }

    // The callback is tied to this lifecycle; the navigation argument picks between jumping to the
    // main screen and a plain up navigation.
    requireActivity().onBackPressedDispatcher.addCallback(this) {
      if (args.navigateHomeOnBack) {
        navigate(SubscriptionFragmentDirections.actionSubscriptionToMain())
      } else {
        findNavController().navigateUp()
      }
    }
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {

    super.onViewCreated(view, savedInstanceState)

    // Both run once the view exists, because the observer is bound to viewLifecycleOwner and
    // writes to viewBinding.
    showSubscriptionPrompt()
    setupSubscription()

    showDevButtonIfNeeded()
  }

  override fun onBack() {
    activity?.onBackPressed()
  }

  override fun onSubscriptionDetails() {
    // Before the subscription has loaded the value is null and the click is ignored.
    subscriptionLiveData.value?.run {
      navigate(
        SubscriptionFragmentDirections.actionSubscriptionToAlert(
          information.title, information.message
        )
      )
    }
  }


  override fun onDevSettingsClicked() {
    DataBindingUtil.inflate<SubscriptionDevBinding>(
      LayoutInflater.from(context),
      R.layout.subscription_dev, null, false
    ).run {

      // The dialog starts from the current flags; only OK writes the switches back, so Cancel
      // leaves both simulations unchanged.
      googleAuth.isChecked = simulateGoogleAuthError
      restore.isChecked = subscriptionUseCase.isRestoreErrorSimulated()

      val dialog = AlertDialog.Builder(requireActivity()).apply {
        setView(root)
        setPositiveButton(R.string.ok) { _, _ ->
          simulateGoogleAuthError = googleAuth.isChecked
          subscriptionUseCase.setRestoreErrorSimulated(restore.isChecked)
        }

        setNegativeButton(getString(android.R.string.cancel), CancelListener)
      }.create()
      dialog.show()
    }
  }


  override fun onBuyClicked() {

    // The package to open is read from remote config at click time, so a config change applies
    // without restarting the screen.
    val paymentsAppId = remoteConfig.getString(
      "payments_app_id"
    )

    scope.launch {
      // getLaunchIntentForPackage yields null for a package with no launch activity; whenever the
      // use case rejects the intent, the store page for that package opens instead.
      val intent = context?.packageManager?.getLaunchIntentForPackage(paymentsAppId)
      if (subscriptionUseCase.canHandleIntent(intent)) {
        startActivity(intent)
      } else {

        openStorePage(paymentsAppId)
      }
    }
  }

  override fun onWatchAdClicked() {
    val subscription = subscriptionLiveData.value
    // The ad is shown only when it has finished loading and a subscription is known; the callback
    // keeps that subscription so the reward extends this exact license.
    if (rewardedAd.isLoaded && subscription != null) {
      val adCallback = RewardedAdCallbackImpl(
        this,
        subscription
      )
      rewardedAd.show(activity, adCallback)
    } else {
      Toast.makeText(context, getString(R.string.subscription_ad_not_ready), Toast.LENGTH_SHORT)
        .show()
    }
  }

  override fun onRestoreClicked() {
    // Getting the account and restoring run in order, and an exception from either step goes to
    // exceptionHandler instead of crashing.
    scope.launch(exceptionHandler) {
      val account = getGoogleAccount()
      restorePurchases(account)
    }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Other request codes fall through, but the loader is hidden for every result, balancing the
    // showLoader in requestGoogleSignIn.
    when (requestCode) {
      REQUEST_CODE_SIGN_IN -> {
        if (resultCode == Activity.RESULT_OK) {
          handleGoogleSignInResult(data)
        } else {
          // Any result other than RESULT_OK counts as a cancel, and the waiting restore coroutine
          // fails with SignInCanceledException.
          signInContinuation?.resumeWithException(SignInCanceledException(requireContext()))
        }
      }
    }

    scope.launch(dispatchers.ui) {
      (activity as? ContainerActivity)?.hideLoader()
    }
  }

  /**
   * Suspends until an account is known: the simulated error flag is used once and then reset; a
   * cached, unexpired account resumes at once; otherwise the interactive sign-in starts in a new
   * coroutine that carries this continuation.
   */
  suspend fun getGoogleAccount() =
    suspendCoroutine<GoogleSignInAccount> {
      if (simulateGoogleAuthError) {
        simulateGoogleAuthError = false
        it.resumeWithException(GoogleAuthException(requireContext()))
      } else {
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(requireActivity())

        if (lastSignedInAccount == null || lastSignedInAccount.isExpired) {
          // requestGoogleSignIn is a suspend function, so it cannot be called directly inside the
          // non-suspending suspendCoroutine block.
          scope.launch {
            requestGoogleSignIn(it)
          }
        } else {
          it.resume(lastSignedInAccount)
        }
      }
    }


  suspend fun requestGoogleSignIn(continuation: Continuation<GoogleSignInAccount>) {

    // When permissions are denied the caller fails with PermissionDeniedException and no sign-in
    // activity opens.
    val permissionGranted = permissionChecker.checkPermissions()

    if (permissionGranted) {
      signInContinuation = continuation
      // The continuation is stored before the activity starts so that the result handlers can find
      // it.
      startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)

      scope.launch(dispatchers.ui) {
        (activity as? ContainerActivity)?.showLoader()
      }
    } else {
      continuation.resumeWithException(PermissionDeniedException(requireContext()))
    }
  }

  suspend fun restorePurchases(googleSignInAccount: GoogleSignInAccount) {
    // The restore result gives expiresAt and profilesAmount; the status derived from expiresAt
    // drives both the views and the alert.
    withProgress {
      val restoreResult = subscriptionUseCase.restorePurchases(googleSignInAccount)
      val subscriptionStatus =
        subscriptionUseCase.getSubscriptionStatus(restoreResult.expiresAt)

      updateSubscriptionStatus(subscriptionStatus, restoreResult.profilesAmount)

      showSubscriptionAlert(subscriptionStatus.expiration, restoreResult.expiresAt)
    }
    // Reached only when the restore succeeds; on failure handleSubscriptionException signs out
    // instead.
    googleSignInClient.signOut()
  }

  suspend fun showSubscriptionAlert(expirationDate: String, expiresAt: Long) {

    // An expiresAt of 0 means nothing was restored: the title is subscription_purchase_error with
    // no message; any other value shows the restored title with the expiration text in the
    // message.
    val (title, message) = if (expiresAt == 0L) {
      getString(R.string.subscription_purchase_error) to null
    } else {
      getString(R.string.subscription_restored_title) to
        getString(R.string.subscription_restored_message, expirationDate)
    }

    // The dialog is built on the UI dispatcher because callers reach here from scope coroutines.
    withContext(dispatchers.ui) {
      AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.ok, AlertDismissListener)
        .show()
    }
  }

  suspend fun updateSubscriptionStatus(status: SubscriptionInfo, profilesAmount: Int) {
    // The status color goes to the validity text and, when active, to the profile count as well;
    // with profilesAmount 3 the count shows subscription_profiles formatted with 3.
    withContext(dispatchers.ui) {
      viewBinding.subscriptionValidity.setTextColor(status.color)

      if (status.isActive) {
        viewBinding.profilesAmount.visible()
        viewBinding.profilesAmount.text = getString(R.string.subscription_profiles, profilesAmount)
        viewBinding.profilesAmount.setTextColor(status.color)
        viewBinding.subscriptionValidity.text =
          getString(R.string.subscription_until, status.expiration)
      } else {
        viewBinding.profilesAmount.invisible()
        viewBinding.subscriptionValidity.text = getString(R.string.subscription_absence)
      }
    }
  }

  private fun openStorePage(paymentsAppId: String) {
    // Opens the store details page for the payments package, pinned to the Play Store app package
    // so the link does not open in a browser.
    val checkPayments = Intent(
      Intent.ACTION_VIEW,
      Uri.parse(
        "https://play.google.com/store/apps/details?id=${paymentsAppId}"
      )
    )
    checkPayments.setPackage("com.android.vending")
    startActivity(checkPayments)
  }

  private fun showDevButtonIfNeeded() {
    // Outside debug builds the dev button keeps the visibility from the layout.
    if (buildInfo.isDebug()) {
      viewBinding.dev.visible()
    }
  }

  private fun setupSubscription() {
    // Bound to the view lifecycle, so the observer is removed with the view, and LiveData gives a
    // newly created view the last loaded subscription at once.
    subscriptionLiveData.observe(viewLifecycleOwner, SubscriptionObserver(this))
  }

  private fun handleGoogleSignInResult(data: Intent?) {
    GoogleSignIn.getSignedInAccountFromIntent(data)
      .addOnCompleteListener(object : OnCompleteListener<GoogleSignInAccount> {
        override fun onComplete(task: Task<GoogleSignInAccount>) {
          // task.result is read only on success, because the Task API throws when the result of a
          // failed task is read.
          val result = if (task.isSuccessful) task.result else null
          if (task.isSuccessful && result != null) {
            signInContinuation?.resume(result)
          } else {
            // A SIGN_IN_CANCELLED status becomes SignInCanceledException; every other failure
            // becomes GoogleAuthException.
            if (task.exception is ApiException &&
              (task.exception as ApiException).statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
            ) {
              signInContinuation?.resumeWithException(SignInCanceledException(requireContext()))
            } else {
              signInContinuation?.resumeWithException(GoogleAuthException(requireContext()))
            }
          }
          // Resumed once: the failure listener, which fires too for a failed task, finds nothing left.
          signInContinuation = null
        }
      })
      .addOnFailureListener(object : OnFailureListener {
        override fun onFailure(exception: Exception) {
          signInContinuation?.resumeWithException(exception)
        }
      })
  }

  private fun loadRewardedAd() {
    // Each load builds a new RewardedAd, replacing the one that was shown or failed.
    rewardedAd = RewardedAd(context, rewardedAdUnitId)
    val adLoadCallback = object : RewardedAdLoadCallback() {
      override fun onRewardedAdLoaded() {
        // The watch button appears only after a successful load and is hidden again in
        // onRewardedAdClosed.
        viewBinding.watchAd.visible()
      }

      override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
        Timber.e(adError.toString())
        // Retry loading the ad later, unless the screen is destroyed first.
        fragmentScope.launch {
          delay(10000L)
          loadRewardedAd()
        }
      }
    }

    rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
  }

  private fun handleSubscriptionException(throwable: Throwable) {
    // Signs out on failure as well, matching the signOut after a successful restore.
    googleSignInClient.signOut()

    scope.launch {
      // The use case turns the thrown exception into the alert's title and message.
      val config = subscriptionUseCase.buildAlertConfig(throwable)

      withContext(dispatchers.ui) {
        (activity as? ContainerActivity)?.hideLoader()
        AlertDialog.Builder(requireContext())
          .setTitle(config.title)
          .setMessage(config.message)
          .setPositiveButton(R.string.ok, DismissButtonListener)
          .show()
      }
    }
  }

  private fun showSubscriptionPrompt() {
    scope.launch {
      // The prompt reuses the alert destination that onSubscriptionDetails uses, after the
      // injected delay.
      if (subscriptionUseCase.shouldShowSubscriptionPrompt()) {
        delay(delayBeforePrompt)

        val title = getString(R.string.subscription_prompt_title)
        val message = getString(R.string.subscription_prompt_message)
        navigate(
          SubscriptionFragmentDirections.actionSubscriptionToAlert(
            title,
            message
          )
        )
      }
    }
  }

  /**
   * Keeps an explicit reference to the screen instead of being an inner class; each new value
   * updates the stored plan, starts the status refresh and the expiration update as separate
   * coroutines, and sets button visibility.
   */
  private class SubscriptionObserver(
    private val subscriptionViewModel: SubscriptionViewModel
  ) : Observer<Subscription> {
    override fun onChanged(subscription: Subscription) {
      subscriptionViewModel.subscriptionPlan = subscription.information.plan

      subscriptionViewModel.scope.launch {
        val subscriptionStatus =
          subscriptionViewModel.subscriptionUseCase.getSubscriptionStatus(subscription.license.expiresAt)
        subscriptionViewModel.updateSubscriptionStatus(
          subscriptionStatus,
          subscription.license.maxProfiles
        )
      }

      // A separate launch, so storing the expiration date does not wait for the view update and
      // does not hold it up.
      subscriptionViewModel.scope.launch {
        subscriptionViewModel.subscriptionUseCase.updateExpirationDate(subscription.license.expiresAt)
      }


      subscriptionViewModel.viewBinding.restore.visible()

      val remoteConfig = subscriptionViewModel.remoteConfig
      val shouldShowLink = remoteConfig.getBoolean("should_show_payments_link")

      if (shouldShowLink) {
        // GONE also removes the button's space, unlike the invisible used for the profile count.
        subscriptionViewModel.viewBinding.buy.visibility = View.VISIBLE
      } else {
        subscriptionViewModel.viewBinding.buy.visibility = View.GONE
      }

      // Ad loading needs both TrueTime to be initialized and the remote flag; a license whose
      // expiresAt is 0 gets no ad at all.
      if (TrueTime.isInitialized() && remoteConfig.getBoolean("should_show_watch_ad")) {
        if (subscription.license.expiresAt != 0L) {
          subscriptionViewModel.loadRewardedAd()
        }
      }
    }
  }

  /**
   * Keyed by CoroutineExceptionHandler so it can be passed to launch as a context element;
   * uncaught exceptions from that coroutine reach handleSubscriptionException.
   */
  private class ExceptionHandler(private val model: SubscriptionViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      model.handleSubscriptionException(exception)
    }
  }

  private class RewardedAdCallbackImpl(
    private val model: SubscriptionViewModel,
    private val subscription: Subscription
  ) : RewardedAdCallback() {

    override fun onUserEarnedReward(reward: RewardItem) {
      model.scope.launch {

        // extendLicense returns the new expiry and profile count, which are turned into a status
        // and shown like a freshly loaded subscription.
        val (expiresAt, profilesAmount) = model.subscriptionUseCase.extendLicense(
          subscription,
          reward.amount
        )

        val subscriptionStatus =
          model.subscriptionUseCase.getSubscriptionStatus(expiresAt)
        model.updateSubscriptionStatus(
          subscriptionStatus,
          profilesAmount
        )
      }
    }

    override fun onRewardedAdFailedToShow(adError: AdError) {
      Timber.e(adError.toString())
    }

    override fun onRewardedAdOpened() {
    }

    override fun onRewardedAdClosed() {
      // The button is hidden until the next ad finishes loading, and then onRewardedAdLoaded shows
      // it again.
      model.viewBinding.watchAd.invisible()
      model.loadRewardedAd()
    }
  }


  /**
   * Stateless object, so the restore-result dialogs reuse one instance.
   */
  private object AlertDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
      di.dismiss()
    }
  }

  /**
   * Used by the failure alerts from handleSubscriptionException.
   */
  private object DismissButtonListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
      di.dismiss()
    }
  }

  /**
   * Closes the dev settings dialog without writing back the switches.
   */
  private object CancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
      di.dismiss()
    }
  }
}
