/*
 * Tests view parts under Robolectric with an AppCompat-themed context. DecorFrameLayout must close
 * an open panel on touches just outside it and let the WindowDelegate key handler take keys first.
 * MenuDropDownListView's hover and D-pad handling is checked over a three-row menu. checkDpad runs
 * one scenario for both layout directions by swapping the open and close arrows.
 */
package unnamed

import android.app.Activity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.R
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val context = ThemeContextWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light)

    /**
     * Fixes each view at 200 by 200 px, so touch coordinates can be picked relative to that edge.
     */
    private fun layOut(view: View) {
        val spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, 200, 200)
    }

    private fun motion(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun decorFrameDefersKeysAndClosesPanelOnOutsideTouch() {
        val delegate = WindowDelegate()
        val frame = DecorFrameLayout(delegate, context)
        layOut(frame)
        delegate.getPanel(0).isOpen = true
        // x 204 is 4 px past the 200 px edge and still counts as inside, while 206 is outside, so
        // the outside margin here lies between 4 and 6 px.
        assertFalse(frame.onInterceptTouchEvent(motion(MotionEvent.ACTION_DOWN, 204f, 100f)))
        assertTrue(delegate.getPanel(0).isOpen)
        // An outside touch is intercepted and closes panel 0.
        assertTrue(frame.onInterceptTouchEvent(motion(MotionEvent.ACTION_DOWN, 206f, 100f)))
        assertFalse(delegate.getPanel(0).isOpen)

        var reached = 0
        frame.isFocusableInTouchMode = true
        frame.requestFocus()
        frame.setOnKeyListener { _, _, _ -> reached++; true }
        // The delegate's handler consumes Back, so the view's key listener never sees it; A is not
        // consumed by the handler and falls through to the listener.
        delegate.keyHandler = { it.keyCode == KeyEvent.KEYCODE_BACK }
        assertTrue(frame.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(0, reached)
        assertTrue(frame.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertEquals(1, reached)
    }

    /** A laid-out list, out of touch mode, of rows a, b (with a submenu) and c; clicks go to [clicked]. */
    private fun menuList(clicked: MutableList<Int>): MenuDropDownListView {
        // Out of touch mode, setSelection keeps a selected row for the D-pad keys to act on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val builder = MenuBuilder(context)
        val items = listOf(builder.add("a"), builder.addSubMenu("b").item, builder.add("c"))
        val list = MenuDropDownListView(context, true)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(list)
        // Row b is the submenu item, so position 1 is the only row an open key clicks.
        list.adapter = MenuItemAdapter(MenuModel(items.map { MenuEntry(it as MenuItemImpl) }))
        list.setOnItemClickListener { _, _, position, _ -> clicked += position }
        layOut(list)
        return list
    }

    @Test
    fun menuListReportsHoverExitBeforeEnter() {
        val list = menuList(ArrayList())
        val events = ArrayList<String>()
        list.setHoverListener(object : MenuHoverListener {
            override fun onItemHoverEnter(menu: MenuModel, item: MenuEntry) { events += "enter ${item.item.title}" }

            override fun onItemHoverExit(menu: MenuModel, item: MenuEntry) { events += "exit ${item.item.title}" }
        })
        // Hovers 1 px below the top of rows 0 and then 1; moving from a to b must report exit a
        // before enter b, and leaving the list reports exit b.
        for (row in 0..1) list.onHoverEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 10f, list.getChildAt(row).top + 1f))
        list.onHoverEvent(motion(MotionEvent.ACTION_HOVER_EXIT, 10f, 1f))
        assertEquals(listOf("enter a", "exit a", "enter b", "exit b"), events)
    }

    /** [open] clicks only a selected row with a submenu, consuming the key either way; [close] clears and closes. */
    private fun checkDpad(open: Int, close: Int) {
        val clicked = ArrayList<Int>()
        val list = menuList(clicked)
        // Selects a and then b; the open key is consumed both times, yet only b, the submenu row,
        // is clicked.
        for (row in 0..1) {
            list.setSelection(row)
            layOut(list)
            assertTrue(list.onKeyDown(open, KeyEvent(KeyEvent.ACTION_DOWN, open)))
        }
        assertEquals(listOf(1), clicked)
        assertTrue(list.onKeyDown(close, KeyEvent(KeyEvent.ACTION_DOWN, close)))
        // The close key clears the selection to -1 and closes the menu.
        assertEquals(-1, list.selectedItemPosition)
        assertFalse((list.adapter as MenuItemAdapter).menu.isOpen)
    }

    @Test
    fun menuListDpadLeftToRight() = checkDpad(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT)

    @Test
    @Config(qualifiers = "ar-ldrtl")
    fun menuListDpadRightToLeft() = checkDpad(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)
}
