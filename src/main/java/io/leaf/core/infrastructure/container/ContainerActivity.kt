/*
 * Single activity holding the navigation host and a loader view; BaseViewModel.withProgress calls
 * showLoader and hideLoader around its work.
 */
package io.leaf.core.infrastructure.container

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import io.whats.seen.R
import live.cupcake.android.utils.view.visible

/** Hosts the navigation graph (res/xml/main.xml) and the loader shown over it. */
class ContainerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.container)
    }

    fun showLoader() {
        findViewById<View>(R.id.loader)!!.visible()
    }

    /**
     * GONE drops the loader from layout, unlike the invisible() helper; the !! throws if the
     * layout has no loader view.
     */
    fun hideLoader() {
        findViewById<View>(R.id.loader)!!.visibility = View.GONE
    }
}
