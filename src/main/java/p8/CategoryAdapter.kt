/*
 * Shows each Category title as a row; a tap starts Main2Activity with that row's title and text
 * plus the app name, two ad unit ids and the copy notice, all read from this app's string
 * resources at click time. The list is fixed at construction; nothing here changes or refreshes
 * it.
 */
package p8

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import smart.books.oxiratkuni.R
import tj.yoqub.test_library.Main2Activity

class CategoryAdapter(private val activity: Activity, private val list: List<Category>) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvCategory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_category, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = list[position]
        holder.title.text = category.title
        // A listener is set on every bind because a recycled holder would otherwise keep the
        // previous row's; it captures this row's category, not the position.
        holder.itemView.setOnClickListener {
            val intent = Intent(activity, Main2Activity::class.java)
            intent.putExtra("toolbar_title", activity.getString(R.string.app_name))
            intent.putExtra("title", category.title)
            intent.putExtra("text", category.text)
            intent.putExtra("app_name", activity.getString(R.string.app_name))
            intent.putExtra("banner_2_id", activity.getString(R.string.yandex_ban_2_id))
            intent.putExtra("mezh_id", activity.getString(R.string.yandex_mezh_id))
            intent.putExtra("text_is_copied", activity.getString(R.string.text_is_copied))
            activity.startActivity(intent)
        }
    }
}
