/*
 * Checks a fixed list of permissions against the app's grants.
 */
package live.cupcake.android.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class PermissionChecker(private val context: Context, private val permissions: List<String>) {
    /** True when every permission is granted. */
    fun checkPermissions() = permissions.all {
        // Any missing grant makes the result false; an empty list gives true.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
