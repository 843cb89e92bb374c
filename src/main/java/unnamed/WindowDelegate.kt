package unnamed

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.KeyEvent

/** The window's side of the decor frame: it sees keys first and keeps a panel per feature id. */
class WindowDelegate {
    /** Answers whether a key is consumed. */
    @JvmField
    var keyHandler: (KeyEvent) -> Boolean = { false }
    private val panels = HashMap<Int, Panel>()

    fun dispatchKeyEvent(event: KeyEvent) = keyHandler(event)

    fun getPanel(featureId: Int) = panels.getOrPut(featureId) { Panel() }

    fun closePanel(panel: Panel, callback: Boolean) {
        panel.isOpen = false
    }
}

class Panel {
    @JvmField
    var isOpen = false
}

class ThemeContextWrapper(base: Context, themeResId: Int) : ContextThemeWrapper(base, themeResId)
