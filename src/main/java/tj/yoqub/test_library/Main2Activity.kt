/*
 * Shows a title and text passed in through the launching intent, lets the reader share or copy
 * them, and changes their font size from the options menu. The font size is kept in the
 * "theme_prefs_key" preferences, so the next opening starts at the last size. An interstitial ad
 * is loaded only if the time stored under "mezh2" is more than five minutes old. Closing the
 * screen goes through the overridden finish, which shows a loaded ad instead of closing.
 */
package tj.yoqub.test_library

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import ads.AdBanner
import ads.InterstitialListener

import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.interstitial.InterstitialAd

import smart.books.oxiratkuni.R

class Main2Activity : AppCompatActivity() {
    /**
     * Both text views may stay null if the layout lacks the ids, which is why every use goes
     * through a safe call.
     */
    private var titleView: TextView? = null
    private var descView: TextView? = null
    /**
     * Stays null when the five-minute check fails, so finish then closes the screen directly.
     */
    private var interstitialAd: InterstitialAd? = null

    private lateinit var prefs: SharedPreferences
    /**
     * Read from preferences in onCreate. The zoom items move it one sp at a time and stop at 12
     * and 24.
     */
    private var fontSize = 18f
    private var title = ""
    private var text = ""
    private var appName = ""
    private var copiedMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        titleView = findViewById(R.id.tv_text)
        descView = findViewById(R.id.tv_desc)

        // A missing extra becomes an empty string, so the views and the share and copy templates
        // never receive null.
        val toolbarTitle = intent.getStringExtra("toolbar_title") ?: ""
        title = intent.getStringExtra("title") ?: ""
        text = intent.getStringExtra("text") ?: ""
        appName = intent.getStringExtra("app_name") ?: ""
        val bannerId2 = intent.getStringExtra("banner_2_id") ?: ""
        val mezhId = intent.getStringExtra("mezh_id") ?: ""
        copiedMessage = intent.getStringExtra("text_is_copied") ?: ""



        toolbar.title = toolbarTitle
        titleView?.text = title
        descView?.text = text

        prefs = getSharedPreferences("theme_prefs_key", Context.MODE_PRIVATE)
        fontSize = prefs.getFloat("text_font_size", 18f)

        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        descView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

        // Given to the ad listener as its click callback, so clicking the ad closes this screen
        // through the overridden finish.
        val finishOnAdClick: (() -> Unit) = { finish() }
        // With no stored time the default 0 always passes the check. If the stored time is four
        // minutes ago, 240000 is not above 300000 and no ad is created.
        val lastShownTime = prefs.getLong("mezh2", 0)
        // The interstitial is loaded at most once every five minutes
        val showFiveMinutesLater = System.currentTimeMillis() - lastShownTime > 5 * 60 * 1000
        if (showFiveMinutesLater) {
            interstitialAd = InterstitialAd(this).also {
                it.adUnitId = mezhId
                it.setInterstitialAdEventListener(
                    InterstitialListener(
                        prefs,
                        onClick = finishOnAdClick
                    )
                )
                val adRequest: AdRequest =
                    AdRequest.Builder().build()
                it.loadAd(adRequest)
            }

        }

        // The banner loads on every opening, whatever the interstitial timer says.
        AdBanner.load(this, bannerId2, findViewById(R.id.frameLayout))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share2 -> {
                val i = Intent(Intent.ACTION_SEND)
                val appPackageName = packageName
                // The package name is put in by string templating before format runs, so only the
                // title and text fill the two %s slots.
                val toShare = """
                    %s
                    
                    %s
                    
                    https://play.google.com/store/apps/details?id=$appPackageName
            """.trimIndent().format(title, text)
                i.type = "text/plain"
                i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    appName
                )
                i.putExtra(Intent.EXTRA_TEXT, toShare)
                startActivity(Intent.createChooser(i, "Share via"))
            }
            R.id.copy -> {
                val clipboard: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                // The template is trimmed before the title and text go in, so lines of their own
                // leave its indentation as it is, and the text starts at the title's margin.
                val copiedText = """
                    %s
                     
                    %s
            """.trimIndent().format(title, text)
                val clip: ClipData = ClipData.newPlainText("copied text", copiedText)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(this, copiedMessage, Toast.LENGTH_SHORT).show()
            }
            R.id.zoomIncrease -> {
                if (fontSize < 24f) {
                    // The new size is saved before the views change, so the next opening starts at
                    // it. For example, 23 becomes 24, and a further press does nothing.
                    fontSize++
                    prefs.edit().putFloat("text_font_size", fontSize).apply()
                    titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                    descView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                }
            }
            R.id.zoomDecrease -> {
                if (fontSize > 12f) {
                    fontSize--
                    prefs.edit().putFloat("text_font_size", fontSize).apply()
                    titleView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                    descView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                }
            }
        }
        // Every item falls through to the superclass result, including the ones handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * While a loaded ad exists, the back arrow and the ad's click callback show the ad instead of
     * closing the screen.
     */
    override fun finish() {
        if (interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd?.show()
        } else {
            super.finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu2, menu)
        return true
    }

    companion object {
        const val defaultFlag = 0
    }
}
