/*
 * Forwards a click to MainActivity.onExitConfirmed with the activity and dialog given at
 * construction.
 */
package p8

import android.app.Dialog
import android.view.View
import smart.books.oxiratkuni.MainActivity

class ExitCancelClickListener(private val activity: MainActivity, private val dialog: Dialog) :
    View.OnClickListener {
    override fun onClick(v: View?) = MainActivity.onExitConfirmed(activity, dialog)
}
