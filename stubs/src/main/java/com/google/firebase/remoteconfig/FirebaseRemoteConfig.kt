// Stand-in for Firebase Remote Config (its POM is not served): answers from the in-app defaults only.
package com.google.firebase.remoteconfig

import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {
    private val defaults = ConcurrentHashMap<String, Any>()

    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults.putAll(defaults)
    }

    fun getString(key: String) = defaults[key]?.toString() ?: ""

    /**
     * Only "true" in any case counts here, while Firebase also takes 1, yes, y and on as true.
     */
    fun getBoolean(key: String) = defaults[key]?.toString().toBoolean()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
