package unnamed;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

/**
 * Frame whose key and touch handling defers to the WindowDelegate before the standard
 * ContentFrameLayout behaviour.
 */
public final class DecorFrameLayout extends ContentFrameLayout {
    public final WindowDelegate delegate;

    public DecorFrameLayout(WindowDelegate windowDelegate, ThemeContextWrapper context) {
        super(context);
        this.delegate = windowDelegate;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent ev) {
        // The delegate sees each key first; super only receives keys the delegate did not consume.
        return delegate.dispatchKeyEvent(ev) || super.dispatchKeyEvent(ev);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. The 5-pixel slop keeps touches just past the edge
        // inside. Returning true intercepts the gesture, so children never see it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // A touch outside the bounds closes the panel.
            if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
                WindowDelegate delegate = this.delegate;
                delegate.closePanel(delegate.getPanel(0), true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final void setBackgroundResource(int resourceId) {
        setBackgroundDrawable(CompatUtils.getDrawable(getContext(), resourceId));
    }
}
