// Stand-in for AndroidX ViewPager: shows the adapter's current page, which the adapter adds in
// instantiateItem; pages change through setCurrentItem (and linked tabs), not by swiping.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    private PagerAdapter adapter;
    private int current;
    // key object and position of the page on show
    private Object item;
    private int itemPosition = -1;
    // as in AndroidX, the first page is made by the first measure, not by setAdapter
    private boolean measured;
    private final List<OnPageChangeListener> pageListeners = new ArrayList<>();
    private final List<OnAdapterChangeListener> adapterListeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (measured) populate();
            requestLayout();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        PagerAdapter old = adapter;
        if (old != null) {
            old.unregisterDataSetObserver(observer);
            if (item != null) old.destroyItem(this, itemPosition, item);
            item = null;
        }
        adapter = newAdapter;
        current = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            if (measured) populate();
        }
        requestLayout();
        for (OnAdapterChangeListener l : new ArrayList<>(adapterListeners)) l.onAdapterChanged(this, old, newAdapter);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int position) {
        if (adapter == null || adapter.getCount() <= 0) return;
        position = Math.max(0, Math.min(position, adapter.getCount() - 1));
        boolean changed = position != current;
        current = position;
        if (measured) populate();
        requestLayout();
        if (changed) for (OnPageChangeListener l : new ArrayList<>(pageListeners)) l.onPageSelected(position);
    }

    public int getCurrentItem() {
        return current;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageListeners.add(listener);
    }

    public void addOnAdapterChangeListener(OnAdapterChangeListener listener) {
        adapterListeners.add(listener);
    }

    // Destroys the page on show if it is no longer the current one, then makes the current one.
    private void populate() {
        if (adapter == null) return;
        int count = adapter.getCount();
        current = Math.max(0, Math.min(current, count - 1));
        if (item != null && (itemPosition != current || itemPosition >= count)) {
            adapter.destroyItem(this, itemPosition, item);
            item = null;
        }
        if (item == null && current < count) {
            item = adapter.instantiateItem(this, current);
            itemPosition = current;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        measured = true;
        populate();
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (item != null && adapter.isViewFromObject(child, item))
                child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            else
                child.layout(0, 0, 0, 0);
        }
    }

    public interface OnPageChangeListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface OnAdapterChangeListener {

        void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter);
    }
}
