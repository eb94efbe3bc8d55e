/*
 * Build metadata; isDebug is true only for the exact string debug, which appModule sets from
 * FLAG_DEBUGGABLE.
 */
package live.cupcake.android.utils

class BuildInfo(val version: String, val buildType: String, val packageName: String) {
    fun isDebug() = buildType == "debug"
}
