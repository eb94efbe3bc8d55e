// Stand-in for Google Mobile Ads (the served versions lack this API): only the members this app calls.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/**
 * Unlike the SDK's AdError, this one has no domain or cause.
 */
open class AdError(val code: Int, val message: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)
