// Stand-in for the Android support library's ViewPager: shows the adapter's current page, a horizontal swipe turns it.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private int current = -1;
    private Object page;
    private float downX;

    /**
     * Only onPageSelected exists here; the library's listener also has onPageScrolled and
     * onPageScrollStateChanged.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        }
    }

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && page != null) {
            this.adapter.destroyItem(this, current, page);
        }
        this.adapter = adapter;
        page = null;
        current = -1;
        show(0);
    }

    /** Pages change at once here; smoothScroll only asks for an animation. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        show(item);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private void show(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current) {
            return;
        }
        int previous = current;
        if (page != null) {
            adapter.destroyItem(this, current, page);
        }
        current = item;
        // Only the current page exists at a time; the library's ViewPager also keeps one page on
        // each side instantiated by default.
        page = adapter.instantiateItem(this, item);
        if (previous >= 0) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > touchSlop) {
                show(current + (dx < 0 ? 1 : -1));
            }
        }
        return true;
    }
}
