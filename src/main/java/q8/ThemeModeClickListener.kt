/*
 * Turns a tap on a theme row into a mode name that is stored, then applied through
 * AppCompatDelegate, whose night mode is static and so covers every AppCompat activity in the
 * process. applyUiMode accepts null, so a preference read back with no saved value can be passed
 * straight in.
 */
package q8

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import smart.books.oxiratkuni.R

/** Saves the mode of the tapped row as "ui_mode", applies it and closes the sheet. */
class ThemeModeClickListener(private val dialog: Dialog, private val activity: Activity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Any other id, the system row included, gives "System".
        val mode = when (v.id) {
            R.id.llDarkMode -> "Dark"
            R.id.llDayMode -> "Light"
            else -> "System"
        }
        activity.getSharedPreferences("theme_prefs_key", Context.MODE_PRIVATE).edit()
            .putString("ui_mode", mode).apply()
        dialog.dismiss()
        applyUiMode(mode)
    }
}

/** Sets AppCompat's night mode for a saved "ui_mode"; any other value follows the system. */
fun applyUiMode(mode: String?) = AppCompatDelegate.setDefaultNightMode(
    when (mode) {
        "Dark" -> AppCompatDelegate.MODE_NIGHT_YES
        "Light" -> AppCompatDelegate.MODE_NIGHT_NO
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
)
