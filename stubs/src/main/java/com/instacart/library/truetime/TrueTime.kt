// Stand-in for TrueTime (not served; the real one asks an NTP server): the time of this machine's clock.
package com.instacart.library.truetime

import java.util.Date

class TrueTime private constructor() {
    /**
     * Cannot fail, whereas TrueTime's initialize throws IOException when the query fails.
     */
    fun initialize() {
        initialized = true
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun build() = TrueTime()

        @JvmStatic
        fun isInitialized() = initialized

        @JvmStatic
        fun now(): Date {
            check(initialized) { "TrueTime was not initialized" }
            return Date()
        }
    }
}
