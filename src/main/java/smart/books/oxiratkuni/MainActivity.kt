/*
 * The main screen of the app. On creation it copies a bundled SQLite database out of assets on
 * first run, reads its cat table into Category items for a vertical RecyclerView, subscribes once
 * to a Firebase topic, starts banner and native ad loads, and on Android 13+ decides whether to
 * ask for notification permission. A navigation drawer offers sharing, store links, an info screen
 * and a theme picker. Back presses close the drawer first, then show a text exit dialog, a
 * native-ad exit dialog or the default back action, depending on the "app" preferences and on
 * whether a native ad has arrived in the nativeAd field.
 */
package smart.books.oxiratkuni

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.firebase.messaging.FirebaseMessaging
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdException
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import p8.Category
import p8.CategoryAdapter
import p8.ExitCancelClickListener
import p8.ExitOkClickListener
import ads.AdBanner
import q8.ExitAdCancelClickListener
import q8.ExitAdClickListener
import q8.ThemeModeClickListener
import q8.applyUiMode
import q8.doNotifyAlertDialog

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used only by the native-ad binding failure in onBackPressed.
     */
    private val TAG = "TAGTAG"

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Clears the stored exit-dialog title, so later back presses find a blank title and skip
         * the text exit dialog. It then leaves through invokeSuper, which bypasses this activity's
         * own onBackPressed logic.
         */
        fun onExitConfirmed(activity: MainActivity, dialog: Dialog) {

            val editor: SharedPreferences.Editor =
                activity.getSharedPreferences("app", MODE_PRIVATE).edit()
            // apply() writes asynchronously, so the cleared title may not yet be on disk when the
            // activity finishes, but it is already visible to later reads in this process.
            editor.putString("title", "")
            editor.apply()
            dialog.dismiss()
            activity.invokeSuper()
        }
    }
	
	/**
	 * Calls the framework back handling directly, so the drawer check, exit dialog and ad dialog
	 * in the override are skipped. This avoids reopening the same dialog in a loop when an exit is
	 * confirmed.
	 */
	private fun invokeSuper() {
        super.onBackPressed()
    }

    /**
     * Set asynchronously by the native ad loader callback created in onCreate. It stays null until
     * a load succeeds, and onBackPressed checks it to choose between the ad dialog and a plain
     * exit.
     */
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and stored UI mode are applied before super.onCreate and setContentView, so
        // the first inflation already uses the chosen colours. A missing ui_mode is passed as an
        // empty string.
        setTheme(R.style.Theme_Main_NoActionBar)
        applyUiMode(getSharedPreferences("theme_prefs_key", MODE_PRIVATE).getString("ui_mode", ""))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // The toggle links the toolbar's hamburger icon to the drawer. syncState aligns the icon
        // with the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)


        // The database is copied only when this file is missing, so an existing copy is never
        // refreshed from assets on later launches.
        val destinationPath = getDatabasePath("baza1.db")

        // Если база не существует
        if (!destinationPath.exists()) {
            try {
                // Opening and closing the database first creates the app's databases directory and
                // an empty file. The asset bytes are then written over that file, so
                // FileOutputStream has an existing parent directory.
                openOrCreateDatabase("baza1.db", MODE_PRIVATE, null).close()

                val sourceDatabase: InputStream = assets.open("baza1.db")
                val destinationDatabase: OutputStream =
                    FileOutputStream(destinationPath)

                val buffer = ByteArray(1024) // Записываем файл из assets

                var length: Int

                // read returns the number of bytes it filled, or -1 at end of stream. The also
                // block stores that count so only the filled part of the 1024-byte buffer is
                // written. For example, a 2500-byte asset is written in chunks of 1024, 1024 and
                // 452 bytes.
                while (sourceDatabase.read(buffer).also { length = it } > 0) {
                    destinationDatabase.write(buffer, 0, length)
                    Log.d("#DB", "writing>>")
                }
                destinationDatabase.flush()
                destinationDatabase.close()
                sourceDatabase.close()
                Log.d("#DB", "completed..")
            } catch (e: Throwable) {
                // Any failure during the copy is rethrown as an unchecked exception, which stops
                // onCreate instead of continuing with an empty or partial database.
                throw RuntimeException("Error creating source database", e)
            }
        }
        val myDB: SQLiteDatabase = SQLiteDatabase.openDatabase(
            destinationPath.path, null, SQLiteDatabase.OPEN_READWRITE
        )
        // Column 0 (_id) is selected but never read. Each Category is built from title (column 1)
        // and text (column 2), in the table's returned row order.
        val c: Cursor = myDB.rawQuery("SELECT _id, title, text FROM cat", null)
        // When the table is empty, moveToFirst leaves the cursor after the last row, so the loop
        // never runs and the adapter gets an empty list.
        c.moveToFirst()
        val cats: ArrayList<Category> = ArrayList<Category>()
        while (!c.isAfterLast()) {
            cats.add(
                Category(
                    c.getString(1),
                    c.getString(2)
                )
            )
            c.moveToNext()
        }
        c.close()
        // The cursor and database are closed before the list is used, so the adapter works only on
        // the copied strings.
        myDB.close()
        val recyclerView: RecyclerView =
            findViewById(R.id.recyclerview)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = CategoryAdapter(this, cats)

        val sh: SharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        // The flag is saved only when the subscription task succeeds, so a failed attempt is
        // retried on the next launch.
        val subscribed = sh.getBoolean("subscribed", false)
        if (!subscribed) {
            FirebaseMessaging.getInstance().subscribeToTopic("oxirat_kuniga_tayyorgarlik")
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        sh.edit().putBoolean("subscribed", true).apply()
                    }
                }
        }
        val yandexBannerMain = resources.getString(R.string.yandex_ban_main_id)
        val frameLayout: ViewGroup = findViewById(R.id.frameLayout)

        AdBanner.load(this, yandexBannerMain, frameLayout)

        val yandexAdID = resources.getString(R.string.yandex_native_id)

        // The callback only keeps the loaded ad. Nothing is shown until the user presses back.
        val nativeListener =
            { nativeAd: NativeAd ->
                this.nativeAd = nativeAd
            }

        val nativeAdLoader = NativeAdLoader(this)

        val adRequestConfiguration: NativeAdRequestConfiguration.Builder =
            NativeAdRequestConfiguration.Builder(yandexAdID)
        nativeAdLoader.setNativeAdLoadListener(NativeAdLoadedListener(nativeListener))
        nativeAdLoader.loadAd(adRequestConfiguration.build())

        var msg = ""
        if (msg.isBlank()) {
            msg = "Вам нужно включить уведомления вручную. Разрешите доступ к уведомлениям чтобы быть в курсе событий. Нажмите кнопку \"Настройки\" и дайте разрешение на Уведомления"
        }
        val prefs = getSharedPreferences("theme_prefs_key", MODE_PRIVATE)
        // The launcher is registered during onCreate, before the activity starts. Each denial
        // records the current time and raises the denial count, and these two values gate later
        // prompts.
        val notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                if (!isGranted) {
                    prefs.edit()
                        .putLong("notify_not_allowed_time", System.currentTimeMillis())
                        .putInt("notify_not_allowed_count", prefs.getInt("notify_not_allowed_count", 0) + 1)
                        .apply()
                }
            }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that
        // level, or when notifications are already enabled, none of the prompt logic runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            // If the user has already said NO then ask again after a while, but not too often
            val lastNotificationsDeniedTime = prefs.getLong("notify_not_allowed_time", 172810000L)
            // If no denial time was ever stored, the fixed default stored in the code is
            // subtracted instead of a real timestamp.
            val lastNotificationsDeniedAgo = System.currentTimeMillis() - lastNotificationsDeniedTime
            val previousTimesNotificationsDenied = prefs.getInt("notify_not_allowed_count", 0)
            // Two days is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. For example, a denial one day
            // ago is 86,400,000 ms old, which is below the limit, so nothing is shown.
            if (lastNotificationsDeniedAgo < 2 /*days*/ * 24 * 60 * 60 * 1000) {
                // Do not ask again. The user has previously declined less than 2 days ago.
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Do not ask again. The permission is already granted.
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {


                // The dialog appears only when this app has recorded at least one denial through
                // the launcher callback. With a count of 0, nothing happens in this branch.
                if (previousTimesNotificationsDenied > 0) {

                    val builder = AlertDialog.Builder(this)
                    doNotifyAlertDialog(msg, this).invoke(builder)
                    // The isFinishing check prevents showing a dialog on an activity that is
                    // already closing.
                    if (!isFinishing) builder.create().show()
                }
            } else {
                // This path is reached when there is no recent denial, the permission is not
                // granted and no rationale is requested. The system prompt's result goes to the
                // launcher callback above.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_settings) {
            startActivity(Intent(this, InfoActivity::class.java))
        }
        // The settings item still falls through to the superclass, which returns false for items
        // it does not handle itself.
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Only the share branch fills this variable, so the chooser launches after the when block.
        // The other branches start their activities directly.
        var intent: Intent? = null
        when (item.itemId) {
            R.id.tavsiya -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                val packageName: String = this@MainActivity.packageName
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(
                    Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.app_name)
                )
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName"
                )
                intent = Intent.createChooser(sharingIntent, "Share via")
            }
            R.id.baho -> {
                val appPackageName: String =
                    this.packageName
                // The market: scheme needs a store app to handle it. When none exists,
                // ActivityNotFoundException makes the code fall back to a web address for the same
                // package.
                try {
                    this.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                    )
                } catch (e: ActivityNotFoundException) {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
            R.id.other -> {
                // Same store-app-first, browser-fallback pattern as the rating item, but for a
                // developer page instead of this package.
                try {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://dev?id=YOUR_DEVELOPER_ID")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")
                        )
                    )
                }
            }
            R.id.infodastur -> {
                val inte = Intent(this, InfoActivity::class.java)
                this.startActivity(inte)
            }
            R.id.dark_mode -> {
                val dialog = BottomSheetDialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                if (dialog.window != null) {
                    // The transparent window background lets the rounded shape in the layout show
                    // without the default dialog frame behind it.
                    dialog.window!!
                        .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                dialog.setContentView(R.layout.bottom_sheet_dark_mode)

                // A null or missing preference becomes an empty string. Any value other than
                // "Dark" or "Light" therefore checks the system-mode button.
                val mode: String = getSharedPreferences("theme_prefs_key", MODE_PRIVATE).getString(
                    "ui_mode", ""
                ) ?: ""
                if (mode == "Dark")
                {

                    dialog.findViewById<MaterialRadioButton>(R.id.rbtnDarkMode)?.isChecked = true
                    val tintTypedValue = TypedValue()
                    // The orange600 attribute is resolved against the current theme, so the tint
                    // of the checked button follows the active light or dark palette.
                    theme.resolveAttribute(R.attr.orange600, tintTypedValue, true )
                    dialog.findViewById<MaterialRadioButton>(R.id.rbtnDarkMode)?.buttonTintList =  ColorStateList.valueOf(tintTypedValue.data)
                }
                else if (mode == "Light")
                {
                    dialog.findViewById<MaterialRadioButton>(R.id.rbtnLightMode)?.isChecked = true
                    val tintTypedValue = TypedValue()
                    theme.resolveAttribute(R.attr.orange600, tintTypedValue, true )
                    dialog.findViewById<MaterialRadioButton>(R.id.rbtnLightMode)?.buttonTintList =  ColorStateList.valueOf(tintTypedValue.data)
                }
                else
                {
                    dialog.findViewById<MaterialRadioButton>(R.id.rbtnSystemMode)?.isChecked = true
                    val tintTypedValue = TypedValue()
                    theme.resolveAttribute(R.attr.orange600, tintTypedValue, true )
                    dialog.findViewById<MaterialRadioButton>(R.id.rbtnSystemMode)?.buttonTintList =  ColorStateList.valueOf(tintTypedValue.data)
                }

                // One listener instance serves all three rows. It receives the dialog and the
                // activity, so the clicked view decides which mode is chosen.
                val mode_listener = ThemeModeClickListener(dialog, this)

                dialog.findViewById<View>(R.id.llSystemMode)?.setOnClickListener( mode_listener)
                dialog.findViewById<View>(R.id.llDarkMode)?.setOnClickListener( mode_listener)
                dialog.findViewById<View>(R.id.llDayMode)?.setOnClickListener( mode_listener)



                dialog.show()
            }
        }
        if (intent != null) startActivity(intent)
        val drawer: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawers()
        // Returning false tells NavigationView not to mark the tapped item as selected. The drawer
        // is closed explicitly just before.
        return false
    }

    override fun onBackPressed() {
        val drawer: DrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
        } else {
            val sp_app: SharedPreferences = getSharedPreferences("app", MODE_PRIVATE)
            val title: String? = sp_app.getString("title", "")
            // getString falls back to an empty string when "title" was never stored, so an empty
            // title selects the ad or plain exit path.
            if (title!!.length > 0) {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                if (dialog.window != null) {
                    dialog.window!!
                        .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                dialog.setContentView(R.layout.exit_dialog)
                val txtTitle =
                    dialog.findViewById<TextView>(R.id.tvAppNameExitDialog)
                // Title, message and footer all come from the same "app" preferences file, and
                // missing keys show as empty text.
                txtTitle.text = sp_app.getString("title", "")
                val txtMessage =
                    dialog.findViewById<TextView>(R.id.tvAppDescExitDialog)
                txtMessage.text = sp_app.getString("message", "")
                val bottomTitle = dialog.findViewById<TextView>(R.id.bottom_title)
                bottomTitle.text = sp_app.getString("bottom_title", "")
                val btnOk = dialog.findViewById<ImageView>(R.id.btnOK)
                btnOk.setOnClickListener(ExitOkClickListener(this, dialog, sp_app))
                val btnCancel = dialog.findViewById<ImageView>(R.id.btnCancel)
                btnCancel.setOnClickListener(ExitCancelClickListener(this, dialog))
                dialog.show()
            } else {
                // When the native ad has not loaded, or failed to load, back behaves as the
                // default back action with no dialog.
                if (nativeAd != null) {
                    val nativeAdView =
                        layoutInflater.inflate(R.layout.yandex_native_adview_main, null)

                    // The inflated root is cast to NativeAdView. Each ad asset is mapped to a
                    // child view by ID, so the layout must contain the root type and these IDs.
                    val nativeAdViewBinder = NativeAdViewBinder.Builder(nativeAdView as NativeAdView)
                            .setAgeView(nativeAdView.findViewById(R.id.age))
                            .setBodyView(nativeAdView.findViewById(R.id.body))
                            .setCallToActionView(nativeAdView.findViewById(R.id.call_to_action))
                            .setDomainView(nativeAdView.findViewById(R.id.domain))
                            .setFaviconView(nativeAdView.findViewById(R.id.favicon))
                            .setFeedbackView(nativeAdView.findViewById(R.id.feedback))
                            .setIconView(nativeAdView.findViewById(R.id.icon))
                            .setMediaView(nativeAdView.findViewById(R.id.media))
                            .setPriceView(nativeAdView.findViewById(R.id.price))
                            .setRatingView(nativeAdView.findViewById(R.id.rating))
                            .setReviewCountView(nativeAdView.findViewById(R.id.review_count))
                            .setSponsoredView(nativeAdView.findViewById(R.id.sponsored))
                            .setTitleView(nativeAdView.findViewById(R.id.title))
                            .setWarningView(nativeAdView.findViewById(R.id.warning))
                            .build()

                    try {
                        // Binding can throw NativeAdException. In that case the catch below only
                        // logs it, and no dialog is shown and the activity does not exit on this
                        // press.
                        nativeAd?.bindNativeAd(nativeAdViewBinder)
                        nativeAdView.visibility = View.VISIBLE

                        val dialog = Dialog(this)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        if (dialog.window != null) {
                            dialog
                                .window!!
                                .setBackgroundDrawable(
                                    ColorDrawable(Color.TRANSPARENT)
                                )
                        }
                        dialog.setContentView(R.layout.exit_ad_dialog)

                        val tvExit = dialog.findViewById<View>(R.id.tvExit)
                        tvExit.setOnClickListener(
                            ExitAdClickListener(dialog)
                            {
                                // Exit from the ad dialog goes through invokeSuper, so this
                                // override is not re-entered and the ad dialog does not open
                                // again.
                                this@MainActivity.invokeSuper()
                            }

                        )
                        val tvCancel = dialog.findViewById<View>(R.id.tvCancel)
                        tvCancel.setOnClickListener(
                            ExitAdCancelClickListener(dialog)
                        )

                        val cardAd = dialog.findViewById<CardView>(R.id.cardAd)
                        // The bound ad view is added to the dialog's card only after binding
                        // succeeds, so a failed bind never adds an empty ad to the dialog.
                        cardAd.addView(nativeAdView)

                        dialog.show()
                    } catch (e: NativeAdException) {
                        Log.d(TAG, "exception: " + e.message)
                    }
                } else {
                    // This is reached only with the drawer closed, an empty exit title and no
                    // loaded native ad.
                    super.onBackPressed()
                }
            }
        }
    }
}
