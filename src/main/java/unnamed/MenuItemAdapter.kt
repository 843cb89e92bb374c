package unnamed

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import androidx.appcompat.R
import androidx.appcompat.view.menu.ListMenuItemView
import androidx.appcompat.view.menu.MenuItemImpl

/** A list that, with [hijackFocus], acts focused though its popup never takes focus, so its selection shows. */
open class DropDownListView(context: Context, private val hijackFocus: Boolean) : ListView(context) {
    override fun hasWindowFocus() = hijackFocus || super.hasWindowFocus()

    override fun isFocused() = hijackFocus || super.isFocused()

    override fun hasFocus() = hijackFocus || super.hasFocus()

    /** A negative position clears the selection, which ListView alone ignores. */
    override fun setSelection(position: Int) = if (position < 0) onTouchModeChanged(true) else super.setSelection(position)
}

/** One row of a menu: its appcompat item (from a MenuBuilder), which knows whether it has a submenu. */
class MenuEntry(@JvmField val item: MenuItemImpl)

class MenuModel(@JvmField val entries: List<MenuEntry>) {
    @JvmField
    var isOpen = true

    fun close(closeAllMenus: Boolean) {
        isOpen = false
    }
}

interface MenuHoverListener {
    fun onItemHoverEnter(menu: MenuModel, item: MenuEntry)

    fun onItemHoverExit(menu: MenuModel, item: MenuEntry)
}

/** Shows a menu's entries as appcompat ListMenuItemViews. */
class MenuItemAdapter(@JvmField val menu: MenuModel) : BaseAdapter() {
    override fun getCount() = menu.entries.size

    override fun getItem(position: Int) = menu.entries[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = (convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.abc_list_menu_item_layout, parent, false)) as ListMenuItemView
        row.initialize(getItem(position).item, 0)
        return row
    }
}

object ConfigHelper {
    /** 0 left-to-right, 1 right-to-left. */
    @JvmStatic
    fun getLayoutDirection(config: Configuration) = config.layoutDirection
}
