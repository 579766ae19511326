// Stand-in for the support library's SwipeRefreshLayout (not served): a layout that holds its child; it draws no
// spinner and reads no pull gesture, so its listener is never called and its refreshing state shows nothing.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dropped; the support layout calls it on pull.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
    }

    public void setColorSchemeResources(int... colorResIds) {
    }

    public void setRefreshing(boolean refreshing) {
    }
}
