/*
 * Keeps no activity, so a click can only dismiss the given dialog.
 */
package q8

import android.app.Dialog
import android.view.View

/** The native-ad exit dialog's cancel listener: it only closes the dialog. */
class ExitAdCancelClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) = dialog.dismiss()
}
