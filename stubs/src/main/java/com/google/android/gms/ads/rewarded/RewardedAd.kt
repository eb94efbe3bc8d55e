// Stand-in for Google Mobile Ads' rewarded ads: an ad loads at once and, shown, rewards the user with 1.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(reward: RewardItem)

    open fun onRewardedAdOpened() {}

    open fun onRewardedAdClosed() {}

    open fun onRewardedAdFailedToShow(adError: AdError) {}
}

class RewardedAd(context: Context?, val adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        // Never fails, unlike the SDK, which loads the ad over the network.
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            callback.onRewardedAdLoaded()
        }
    }

    fun show(activity: Activity?, callback: RewardedAdCallback) {
        if (!isLoaded) {
            callback.onRewardedAdFailedToShow(AdError(0, "The ad is not loaded"))
            return
        }
        isLoaded = false
        // These run at once with a fixed reward, while the SDK's follow the shown ad.
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(RewardItem("days", 1))
        callback.onRewardedAdClosed()
    }
}
