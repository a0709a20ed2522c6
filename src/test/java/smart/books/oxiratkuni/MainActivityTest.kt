/*
 * Drives MainActivity under Robolectric through startup with the bundled database, back handling,
 * the promo and native-ad exit dialogs, navigation items, the theme choice and the notification
 * permission flow. AdRequest.loadsFail is static, so a test can make every ad load fail; the
 * @After hook clears it. Preferences, the database file and Robolectric's latest dialog persist
 * across startMain calls within one test, which several tests use to check what a later launch
 * does.
 */
package smart.books.oxiratkuni

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.nativeads.NativeAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import tj.yoqub.test_library.Main2Activity

/** Starts MainActivity as Android does, with the manifest's Firebase provider created first. */
fun startMain(): MainActivity {
    // Creating FirebaseInitProvider initializes the default FirebaseApp, so Firebase calls made
    // afterward find an instance.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "smart.books.oxiratkuni.firebaseinitprovider")
    // setup() runs create, start, postCreate, resume and visible, so the returned activity is
    // resumed with its views attached.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The category list, laid out so that its rows exist. */
fun categoryList(activity: MainActivity): RecyclerView {
    val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
    // Rows exist as children only after measure and layout; a 1000 by 5000 pixel box holds all
    // five rows.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 5000)
    return list
}

private val app get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun loadAdsAgain() {
        // Without this reset, a test that forced failures would leave later tests in the same
        // process without ads.
        AdRequest.loadsFail = false
    }

    private fun titles(activity: MainActivity): List<String> {
        val list = categoryList(activity)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvCategory).text.toString() }
    }

    /** Runs the drawer's slide as frames would, since nothing draws here. */
    private fun settle(drawer: DrawerLayout) = repeat(50) {
        // Each step moves the looper clock 20 ms and lets the drawer's scroller apply its next
        // position; 50 steps cover one simulated second.
        shadowOf(drawer.handler.looper).idleFor(Duration.ofMillis(20))
        drawer.computeScroll()
    }

    // Robolectric removes and returns the next started intent not yet read, or null when there is
    // none.
    private fun nextStarted(activity: MainActivity) = shadowOf(activity).nextStartedActivity

    @Test
    fun startsWithToolbarDrawerAndTheBundledCategories() {
        val activity = startMain()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        for (id in listOf(R.id.toolbar, R.id.drawer_layout, R.id.recyclerview)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertTrue(activity.findViewById<ViewGroup>(R.id.frameLayout).getChildAt(0) is BannerAdView)
        val chapters = listOf("Kirish", "Niyatni tuzatish", "Vaqtning qadri", "Ota-onaga yaxshilik", "Tavba va umid")
        assertEquals(chapters, titles(activity))

        // A second start reads the copied file rather than the asset.
        SQLiteDatabase.openDatabase(activity.getDatabasePath("baza1.db").path, null, 0).use {
            it.execSQL("DELETE FROM cat WHERE title = ?", arrayOf("Kirish"))
        }
        val again = startMain()
        assertEquals(chapters.drop(1), titles(again))

        // With "Kirish" gone, row 1 is "Vaqtning qadri"; its click queues a Main2Activity intent
        // carrying that row's extras.
        categoryList(again).getChildAt(1).performClick()
        // Building the reading screen from that very intent gives it the extras CategoryAdapter
        // put in.
        val reading = Robolectric.buildActivity(Main2Activity::class.java, nextStarted(again)).setup().get()
        assertEquals(again.getString(R.string.app_name), reading.findViewById<Toolbar>(R.id.toolbar).title)
        // The toolbar gets the app name, tv_text the title and tv_desc the chapter text, of which
        // only the first line is compared.
        assertEquals("Vaqtning qadri", reading.findViewById<TextView>(R.id.tv_text).text.toString())
        assertTrue(reading.findViewById<TextView>(R.id.tv_desc).text.startsWith("Umr — qaytib kelmaydigan sarmoya.\n"))
    }

    @Test
    fun backClosesAnOpenDrawerOnly() {
        val activity = startMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // Closing animates, so settle runs the slide to its end before the drawer state is read.
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // No dialog was ever created: back was used up by closing the drawer.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pushedPromoIsShownOnBackAndItsButtonsWork() {
        // Only the four keys PushService copies matter; any other data key would be ignored.
        val message = RemoteMessage.Builder("topic").setData(
            mapOf("title" to "Yangi ilova", "message" to "Bepul", "bottom_title" to "Sinab koʻring", "link" to "https://example.org/app")
        ).build()
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(message)

        val activity = startMain()
        // With a pushed title stored, back shows the promo dialog rather than the native-ad one.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(
            listOf("Yangi ilova", "Bepul", "Sinab koʻring"),
            listOf(R.id.tvAppNameExitDialog, R.id.tvAppDescExitDialog, R.id.bottom_title).map { dialog.findViewById<TextView>(it).text.toString() }
        )
        dialog.findViewById<View>(R.id.btnOK).performClick()
        assertEquals(Uri.parse("https://example.org/app"), nextStarted(activity).data)
        assertFalse(dialog.isShowing)

        // The promo survives the OK click, so a second back press shows it again.
        activity.onBackPressed()
        val promo = ShadowDialog.getLatestDialog()
        // Cancel on the promo both closes it and finishes the activity, and the promo is gone
        // afterwards, as the next start shows.
        promo.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(promo.isShowing)
        assertTrue(activity.isFinishing)

        // No promo title is left and no ad loads: back only finishes the next screen.
        AdRequest.loadsFail = true
        val next = startMain()
        next.onBackPressed()
        assertTrue(next.isFinishing)
        // The latest dialog is still the old promo, so the new activity created none.
        assertTrue(ShadowDialog.getLatestDialog() === promo)
    }

    @Test
    fun nativeAdExitDialogCancelsOrExits() {
        val activity = startMain()
        activity.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog()
        // cardAd's first child is a NativeAdView, so this is the native-ad exit dialog, not the
        // promo.
        assertTrue(dialog.findViewById<CardView>(R.id.cardAd).getChildAt(0) is NativeAdView)
        dialog.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvExit).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerAndOptionsItemsStartTheirScreens() {
        val activity = startMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Opening the drawer without animation before each item lets the test check that selecting
        // the item closes it again.
        fun select(id: Int): Intent {
            drawer.openDrawer(GravityCompat.START, false)
            activity.onNavigationItemSelected(menu.findItem(id))
            settle(drawer)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            return nextStarted(activity)
        }
        val store = "https://play.google.com/store/apps/details?id=smart.books.oxiratkuni"
        // Sharing is wrapped in a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        val share = select(R.id.tavsiya).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT))
        // With checkActivities off, the default, Robolectric records any started intent, so the
        // market: link counts as started with no store app installed.
        assertEquals(Uri.parse("market://details?id=smart.books.oxiratkuni"), select(R.id.baho).data)
        assertEquals(InfoActivity::class.java.name, select(R.id.infodastur).component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(InfoActivity::class.java.name, nextStarted(activity).component!!.className)

        // With no store app, the store items fall back to the web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registers the browser for exactly this intent, URI included, so only it resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        // From here an intent that nothing resolves throws ActivityNotFoundException, so only the
        // registered web intent can start.
        shadowOf(app).checkActivities(true)
        assertEquals(web.data, select(R.id.other).data)
    }

    @Test
    fun darkModeChoiceIsSavedAppliedAndKept() {
        val activity = startMain()
        fun sheet(): Dialog {
            activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.dark_mode))
            return ShadowDialog.getLatestDialog()
        }
        var dialog = sheet()
        assertTrue(dialog.findViewById<MaterialRadioButton>(R.id.rbtnSystemMode).isChecked)
        // The dark row's click saves "Dark", dismisses the sheet and sets MODE_NIGHT_YES, as the
        // next three checks show.
        dialog.findViewById<View>(R.id.llDarkMode).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("Dark", activity.getSharedPreferences("theme_prefs_key", 0).getString("ui_mode", ""))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        dialog = sheet()
        // A new sheet reads the saved mode, so now only the dark button is checked.
        assertTrue(dialog.findViewById<MaterialRadioButton>(R.id.rbtnDarkMode).isChecked)
        assertFalse(dialog.findViewById<MaterialRadioButton>(R.id.rbtnSystemMode).isChecked)

        // Night mode is static state, so resetting it first shows that the next start restores
        // "Dark" from preferences.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        startMain()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun notificationPermissionIsAskedRememberedAndExplained() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val prefs = app.getSharedPreferences("theme_prefs_key", 0)

        val first = startMain()
        val request = shadowOf(first).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(first).action)
        // Replying with a denial, as the system dialog would, makes the activity count the refusal
        // and store its time.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, prefs.getInt("notify_not_allowed_count", 0))
        assertTrue(System.currentTimeMillis() - prefs.getLong("notify_not_allowed_time", 0) < 60_000)

        // Within two days of the refusal nothing is asked.
        assertNull(nextStarted(startMain()))
        assertNull(ShadowDialog.getLatestDialog())

        // Later, where the system asks for a rationale, the dialog leads to the settings.
        prefs.edit().putLong("notify_not_allowed_time", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit()
        // Subtracting 3 × 24 × 3600 × 1000 = 259,200,000 ms puts the refusal three days back, past
        // the two-day wait, and with a rationale wanted the start shows the explanation dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val later = startMain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message names the "Настройки" button in quotes, matching the positive button's
        // label.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("\"Настройки\""))
        assertEquals("Настройки", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // AlertDialog delivers button clicks through a Handler, so the looper must run before the
        // settings intent is queued.
        shadowOf(later.mainLooper).idle()
        val settings = nextStarted(later)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("smart.books.oxiratkuni", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
