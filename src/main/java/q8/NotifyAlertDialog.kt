package q8

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

/** Sets up the dialog that sends the user to this app's notification settings. */
fun doNotifyAlertDialog(msg: String, activity: Activity): AlertDialog.Builder.() -> Unit = {
    setMessage(msg)
    setPositiveButton("Настройки") { _, _ ->
        activity.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        )
    }
    setNegativeButton(android.R.string.cancel, null)
}
