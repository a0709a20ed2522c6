/*
 * Only inflates activity_info; the drawer's info item and the options menu's settings item start
 * it.
 */
package smart.books.oxiratkuni

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
    }
}
