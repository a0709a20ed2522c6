/*
 * Sends a view intent for the saved link through the given activity, then dismisses the dialog.
 */
package p8

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View

/** Opens the promoted app, whose address the push message saved under "link". */
class ExitOkClickListener(
    private val activity: Activity,
    private val dialog: Dialog,
    private val prefs: SharedPreferences
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If no app can handle the intent, startActivity throws ActivityNotFoundException before
        // dismiss runs.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("link", ""))))
        dialog.dismiss()
    }
}
