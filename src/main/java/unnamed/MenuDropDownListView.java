package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

/**
 * Drop-down list for menus that reports hover changes and maps horizontal D-pad keys to opening
 * and closing submenus.
 */
public final class MenuDropDownListView extends DropDownListView {
    public final int downKeyCode;
    public MenuHoverListener hoverListener;
    public MenuEntry hoveredItem;
    public final int upKeyCode;

    /**
     * In right-to-left layouts upKeyCode is DPAD_LEFT and downKeyCode is DPAD_RIGHT. Left-to-right
     * layouts swap them, so the key pointing into the submenu always opens it.
     */
    public MenuDropDownListView(Context context, boolean hijackFocus) {
        super(context, hijackFocus);
        if (View.LAYOUT_DIRECTION_RTL == ConfigHelper.getLayoutDirection(context.getResources().getConfiguration())) {
            this.upKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            this.downKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            return;
        }
        this.upKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        this.downKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
    }

    @Override
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        int pointToPosition;
        MenuItemAdapter menuAdapter;
        MenuEntry hovered;
        int headersCount;
        if (this.hoverListener != null) {
            ListAdapter adapter = getAdapter();
            // Header rows shift list positions. The wrapped MenuItemAdapter is unwrapped so
            // positions can be mapped back to menu items.
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
                int count = headerViewListAdapter.getHeadersCount();
                menuAdapter = (MenuItemAdapter) headerViewListAdapter.getWrappedAdapter();
                headersCount = count;
            } else {
                menuAdapter = (MenuItemAdapter) adapter;
                headersCount = 0;
            }
            // ACTION_HOVER_EXIT, or no row under the pointer, clears the hover.
            if (motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT || (pointToPosition = pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY())) == INVALID_POSITION) {
                hovered = null;
            } else {
                // pointToPosition counts header rows. For example, with 1 header, row 3 maps to
                // adapter item 2.
                int position = pointToPosition - headersCount;
                // Positions landing on headers or footers give no item.
                if (position < 0 || position >= menuAdapter.getCount()) {
                    hovered = null;
                } else {
                    hovered = menuAdapter.getItem(position);
                }
            }
            MenuEntry previous = this.hoveredItem;
            // Listeners fire only on a change. The exit for the old item always comes before the
            // enter for the new one.
            if (previous != hovered) {
                MenuModel menu = menuAdapter.menu;
                if (previous != null) {
                    this.hoverListener.onItemHoverExit(menu, previous);
                }
                this.hoveredItem = hovered;
                if (hovered != null) {
                    this.hoverListener.onItemHoverEnter(menu, hovered);
                }
            }
        }
        return super.onHoverEvent(motionEvent);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        MenuItemAdapter menuAdapter;
        ListMenuItemView listMenuItemView = (ListMenuItemView) getSelectedView();
        // upKeyCode is consumed even when the selected item is disabled or has no submenu. The
        // click runs only when both checks pass.
        if (listMenuItemView != null && keyCode == this.upKeyCode) {
            if (listMenuItemView.isEnabled() && listMenuItemView.getItemData().hasSubMenu()) {
                performItemClick(listMenuItemView, getSelectedItemPosition(), getSelectedItemId());
            }
            return true;
        } else if (listMenuItemView == null || keyCode != this.downKeyCode) {
            return super.onKeyDown(keyCode, keyEvent);
        } else {
            // downKeyCode clears the selection and closes the menu through its model, consuming
            // the key.
            setSelection(INVALID_POSITION);
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                menuAdapter = (MenuItemAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            } else {
                menuAdapter = (MenuItemAdapter) adapter;
            }
            menuAdapter.menu.close(false);
            return true;
        }
    }

    public void setHoverListener(MenuHoverListener listener) {
        this.hoverListener = listener;
    }
}
