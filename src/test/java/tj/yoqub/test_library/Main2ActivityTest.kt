/*
 * Checks the reading screen opened by a real tap on MainActivity's first row, so it gets the
 * extras the app passes. The tests cover sharing and copying, font size steps and the interstitial
 * on finish, and preferences written by one screen carry over to the next one opened in the same
 * test.
 */
package tj.yoqub.test_library

import android.content.ClipboardManager
import android.content.Intent
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import smart.books.oxiratkuni.R
import smart.books.oxiratkuni.categoryList
import smart.books.oxiratkuni.startMain

@RunWith(RobolectricTestRunner::class)
class Main2ActivityTest {
    /** Opens a reading screen from the main list, as a tap on the first row does. */
    private fun openReading(text: String? = null): Main2Activity {
        val main = startMain()
        categoryList(main).getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The started intent is edited before the screen is built, so a test sets its own title
        // and text; with null the first row's extras stay.
        if (text != null) intent.putExtra("title", "Bob").putExtra("text", text)
        return Robolectric.buildActivity(Main2Activity::class.java, intent).setup().get()
    }

    @Test
    fun sharesAndCopiesTextOfSeveralLinesAsLaidOut() {
        val activity = openReading("Birinchi qator\nIkkinchi qator")
        shadowOf(activity).clickMenuItem(R.id.share2)
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the title, a blank line, the text with its own line break kept, a
        // blank line and the store link.
        assertEquals(
            "Bob\n\nBirinchi qator\nIkkinchi qator\n\nhttps://play.google.com/store/apps/details?id=smart.books.oxiratkuni",
            share.getStringExtra(Intent.EXTRA_TEXT)
        )

        shadowOf(activity).clickMenuItem(R.id.copy)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Unlike the share, the copy has a space on the middle line and no store link.
        assertEquals("Bob\n \nBirinchi qator\nIkkinchi qator", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.text_is_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun textSizeStepsWithinBoundsAndIsKept() {
        fun sizes(activity: Main2Activity) = listOf(R.id.tv_text, R.id.tv_desc).map {
            val view = activity.findViewById<TextView>(it)
            // textSize is in pixels, so dividing by the pixel size of one sp gives sp.
            view.textSize / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, view.resources.displayMetrics)
        }
        var activity = openReading()
        assertEquals(listOf(18f, 18f), sizes(activity))
        repeat(7) { shadowOf(activity).clickMenuItem(R.id.zoomIncrease) }
        // 24 sp and 12 sp are where repeated presses stop; the size is clamped at both ends.
        assertEquals(listOf(24f, 24f), sizes(activity))
        repeat(13) { shadowOf(activity).clickMenuItem(R.id.zoomDecrease) }
        assertEquals(listOf(12f, 12f), sizes(activity))
        assertEquals(12f, activity.getSharedPreferences("theme_prefs_key", 0).getFloat("text_font_size", 0f))

        activity = openReading()
        assertEquals(listOf(12f, 12f), sizes(activity))
    }

    @Test
    fun interstitialIsShownOnceRecordedAndNotLoadedAgainWithinFiveMinutes() {
        val activity = openReading()
        // The banner starts hidden and only a successful load makes it visible, so isShown proves
        // it loaded.
        assertTrue(activity.findViewById<ViewGroup>(R.id.frameLayout).getChildAt(0).isShown)
        // With an interstitial ready, finish() shows the ad instead of closing the screen.
        activity.finish()
        assertFalse(activity.isFinishing)
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing)
        val shown = activity.getSharedPreferences("theme_prefs_key", 0).getLong("mezh2", 0)
        assertTrue(System.currentTimeMillis() - shown < 60_000)

        // Clicking the ad closes the screen, with no second ad.
        ad.window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        // The ad's click dismisses it and runs the callback that finishes the screen.
        assertTrue(activity.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog() === ad)

        val next = openReading()
        // Within five minutes of the stored show time no interstitial is loaded, so this finish()
        // closes the screen at once.
        next.finish()
        assertTrue(next.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog() === ad)
    }
}
