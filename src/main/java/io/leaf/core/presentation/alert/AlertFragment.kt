/*
 * Shows a one-button alert whose title and message come from the arguments that
 * actionSubscriptionToAlert puts under those keys.
 */
package io.leaf.core.presentation.alert

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.whats.seen.R

class AlertFragment : DialogFragment() {

    /**
     * requireArguments throws if the fragment has no arguments; the OK button's null listener only
     * dismisses the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString("title"))
            .setMessage(requireArguments().getString("message"))
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
