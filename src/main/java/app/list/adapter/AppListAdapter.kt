/*
 * Shows a list of AppInfo records in a RecyclerView, one row per app with its icon, name and a
 * safe or virus status. When a row's AppInfo has no icon yet, binding starts an IconLoadTask. The
 * task loads the package icon off the main thread, halves it, stores it back on that AppInfo and
 * asks for the row to be rebound, so the next bind finds the icon and shows it directly. The
 * adapter and its tasks share the appInfos list. Tapping a row opens a detail dialog whose only
 * button dismisses it.
 */
package app.list.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorlebex.antiviruslite.R
import com.lorlebex.antiviruslite.data.AppInfo
import com.lorlebex.antiviruslite.view.AppDetailDialog
import java.util.concurrent.CopyOnWriteArrayList

class AppListAdapter(protected val context: Context) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {
    /**
     * Starts empty so getItemCount returns 0 until setAppInfos is called.
     */
    private var appInfos: List<AppInfo> = CopyOnWriteArrayList()


    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView
        val title: TextView
        private val size: TextView
        val status: TextView

        init {
            icon = itemView.findViewById(R.id.app_icon) as ImageView
            title = itemView.findViewById(R.id.app_title) as TextView
            size = itemView.findViewById(R.id.app_size) as TextView
            status = itemView.findViewById(R.id.app_status) as TextView
        }
    }

    /**
     * Keeps the caller's list reference and does not notify the view, so a list set after the
     * adapter is attached appears only after a later refresh.
     */
    fun setAppInfos(infos: List<AppInfo>) {
        this.appInfos = infos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppListAdapter.AppViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder?, position: Int) {
        // Positions beyond the current list leave the holder untouched rather than throwing.
        if (appInfos.size > position) {
            val item = appInfos[position]
            item?.let {
                val drawable: Drawable? = it.icon
                drawable?.let {
                    // Icons stored by IconLoadTask are always BitmapDrawable, so this cast holds
                    // for them.
                    holder!!.icon.setImageBitmap((it as BitmapDrawable).bitmap)
                } ?: run {
                    // Every bind that finds no icon starts its own task; the result returns
                    // through notifyItemChanged in onPostExecute.
                    IconLoadTask(position).execute()
                }
                holder!!.title.text = it.appName
                // if malware, show virus name, else show safe
                it.virusName?.let { vname ->
                    val related = "benign"
                    // The match ignores case. For example, "Benign.Tool" is shown as safe, while
                    // "Trojan.X" is shown in the virus color with that name.
                    if (vname.toLowerCase().contains(related)) {
                        holder.status.setTextColor(context.resources.getColor(R.color.app_safe))
                        holder.status.text = " safe"
                    } else {
                        holder.status.setTextColor(context.resources.getColor(R.color.app_virus))
                        holder.status.text = it.virusName
                    }
                } ?: {
                    holder.status.setTextColor(context.resources.getColor(R.color.app_safe))
                    holder.status.text = " safe"
                }()
                holder.itemView.setOnClickListener({
                    // Reads the list when the click happens, using the position captured at bind
                    // time.
                    val info: AppInfo = appInfos[position]

                    showOptionsDialog(info)
                })
            }
        }
    }

    override fun getItemCount() = appInfos.size

    /**
     * Only the first listener is set, and the left button is labelled cancel and dismisses the
     * dialog.
     */
    private fun showOptionsDialog(info: AppInfo) {
        val dialog = AppDetailDialog(context, info)
        dialog.setButtonListeners(View.OnClickListener {
            dialog.dismiss()
        }, null, null)
        dialog.setLeftText(context.getString(R.string.cancel))
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Captures the row position when it is created, so the result is tied to that index and not to
     * a particular AppInfo.
     */
    inner class IconLoadTask(private val position: Int) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void?): String {
            try {
                // Checks the bounds again because the list can be replaced between bind and run.
                if (appInfos.size > position) {
                    val icon = context.packageManager.getApplicationIcon(appInfos[position].packageName)
                    val bitmap = (icon as BitmapDrawable).bitmap
                    // Halves each side with integer division, for example 96x96 becomes 48x48. An
                    // icon that is not a BitmapDrawable, or a side of 1 that becomes 0, throws,
                    // and the general catch absorbs it, so the icon stays null.
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 1 / 2, bitmap.height * 1 / 2, false)
                    val drawable = BitmapDrawable(context.resources, scaledBitmap)
                    appInfos[position].icon = drawable
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Only onPostExecute receives this value, and it does not check it.
            return "END"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Runs on the main thread and rebinds only this row, once its icon has been stored. A
            // failed load leaves the row without an icon instead of starting another load.
            if (appInfos.size > position && appInfos[position].icon != null) notifyItemChanged(position)
        }
    }

    private val tag = "AppListAdapter"
}
