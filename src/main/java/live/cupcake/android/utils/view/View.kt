/*
 * View visibility helpers; invisible keeps the view's layout space, unlike GONE.
 */
package live.cupcake.android.utils.view

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
