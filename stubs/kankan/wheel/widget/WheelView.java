/*
 * Stand-in for the kankan wheel widget, which no package registry serves. A small working wheel:
 * it shows the visible items around the current one (the current one on wheel_val), a vertical
 * drag or fling of one item's height scrolls by one item, a cyclic wheel wraps around its ends,
 * and every change of the current item is told to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private AbstractWheelTextAdapter adapter;
    private int visibleItems = 1;
    private int currentItem;
    private boolean cyclic;
    private float dragStartY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.wheel_bg);
        }
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        rebuild();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        adapter = viewAdapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }
        });
        rebuild();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range items wrap on a cyclic wheel and are ignored otherwise. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            rebuild();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The library's wheel animates scrolling and lets a fling carry on by its speed.
                // This stub moves only by the distance dragged, one item per item height, with no
                // animation.
                float itemHeight = Math.max(1, getHeight() / (float) visibleItems);
                int steps = (int) ((dragStartY - event.getY()) / itemHeight);
                if (steps != 0) {
                    dragStartY -= steps * itemHeight;
                    setCurrentItem(currentItem + steps);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void rebuild() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        for (int i = -visibleItems / 2; i <= (visibleItems - 1) / 2 && count > 0; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // A new TextView is created on every rebuild. The library's adapter is passed a view
            // to reuse and a parent, which this stub's getItem does not take.
            TextView item = adapter.getItem(index);
            if (i == 0) {
                item.setBackgroundResource(R.drawable.wheel_val);
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
