/*
 * Dismisses the dialog before running the caller's exit callback, always in that order.
 */
package q8

import android.app.Dialog
import android.view.View

class ExitAdClickListener(private val dialog: Dialog, private val onExit: () -> Unit) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        onExit()
    }
}
