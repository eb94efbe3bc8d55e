/*
 * Base fragment for data-bound screens. It inflates the layout named by layoutResId and hands
 * itself to the binding as the actions variable. Background work runs in scope until onDestroy
 * cancels it. withProgress wraps a suspend block with the container's loader, and navigate
 * switches to the UI dispatcher to move between destinations.
 */
package io.leaf.core.presentation.base.viewmodel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import io.leaf.BR
import io.leaf.core.infrastructure.container.ContainerActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseViewModel<B : ViewDataBinding> : Fragment() {

    class AppDispatchers(val ui: CoroutineDispatcher = Dispatchers.Main, val io: CoroutineDispatcher = Dispatchers.IO)

    abstract val layoutResId: Int

    lateinit var viewBinding: B

    val dispatchers = AppDispatchers()

    val fragmentScope get() = lifecycleScope

    // A SupervisorJob, so one failed job does not end the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = DataBindingUtil.inflate(inflater, layoutResId, container, false)
        // SubscriptionBinding casts this value to SubscriptionActions, so a subclass inflating
        // that layout must implement the interface.
        viewBinding.setVariable(BR.actions, this)
        return viewBinding.root
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    suspend fun <T> withProgress(block: suspend () -> T): T {
        withContext(dispatchers.ui) { (activity as? ContainerActivity)?.showLoader() }
        try {
            return block()
        } finally {
            // Runs in finally, so the loader hides even when block throws; the screen tests check
            // for this after failed restores.
            withContext(dispatchers.ui) { (activity as? ContainerActivity)?.hideLoader() }
        }
    }

    fun navigate(directions: NavDirections) {
        // NavController must be used on the main thread, hence the UI dispatcher even though scope
        // defaults to IO.
        scope.launch(dispatchers.ui) { findNavController().navigate(directions) }
    }
}
