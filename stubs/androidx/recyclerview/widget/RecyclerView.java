// Stand-in for AndroidX RecyclerView: a scrolling ViewGroup holding one child view per adapter
// item (a vertical or horizontal list, or a grid of rows); no view recycling.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    // holders.get(i).itemView is always getChildAt(i)
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private boolean dirty, syncPosted;
    private int pendingScrollPosition = -1;
    // extent of all rows along the scroll axis, padding included
    private int contentSize;

    private final OverScroller scroller;
    private final int touchSlop, minFlingVelocity, maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    // Rows follow the adapter at the next measure, as in AndroidX; if no layout pass comes
    // (e.g. the window is not shown) this brings them in line from the message queue.
    private final Runnable sync = new Runnable() {
        @Override
        public void run() {
            syncPosted = false;
            if (dirty) {
                syncRows();
                requestLayout();
                invalidate();
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) adapter.views.remove(this);
        removeAllViews();
        holders.clear();
        adapter = newAdapter;
        if (adapter != null) adapter.views.add(this);
        dataChanged();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    // Scrolls just enough to show the row, once the rows are laid out.
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    void dataChanged() {
        dirty = true;
        requestLayout();
        if (!syncPosted) {
            syncPosted = true;
            post(sync);
        }
    }

    // Creates the missing rows, drops the extra ones and binds every row to its position.
    private void syncRows() {
        dirty = false;
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) removeViewInLayout(holders.remove(holders.size() - 1).itemView);
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // The view type is always 0 because this Adapter has no getItemViewType; AndroidX
                // passes getItemViewType(position), so one adapter can have several kinds of row.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                View view = holder.itemView;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                addViewInLayout(view, i, lp != null ? lp : generateDefaultLayoutParams(), true);
                holders.add(holder);
            }
            adapter.bind(holders.get(i), i);
        }
    }

    private boolean isVertical() {
        // With no layout manager this stub lays rows out as a one-column vertical list; AndroidX
        // skips layout then and shows no rows.
        return layoutManager == null || layoutManager.vertical;
    }

    private int spanCount() {
        return layoutManager == null ? 1 : layoutManager.spanCount;
    }

    private static MarginLayoutParams margins(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(lp);
    }

    // Along the scroll axis: a fixed size is exact, match_parent takes the list's own size if it
    // has one, wrap_content is unbounded.
    private static int scrollAxisSpec(int parentSpec, int padding, int size) {
        if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        int mode = MeasureSpec.getMode(parentSpec);
        if (size == LayoutParams.MATCH_PARENT && mode != MeasureSpec.UNSPECIFIED)
            return MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentSpec) - padding), mode);
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (dirty) syncRows();
        boolean vertical = isVertical();
        int span = spanCount();
        int mainSpec = vertical ? heightSpec : widthSpec;
        int crossSpec = vertical ? widthSpec : heightSpec;
        int mainPad = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossPad = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int crossMode = MeasureSpec.getMode(crossSpec);
        int cell = Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad) / span;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell,
                span > 1 && crossMode != MeasureSpec.UNSPECIFIED ? MeasureSpec.EXACTLY : crossMode);
        int main = 0, cross = 0;
        for (int row = 0; row * span < getChildCount(); row++) {
            int rowMain = 0, rowCross = 0;
            for (int i = row * span; i < Math.min(getChildCount(), (row + 1) * span); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = margins(child);
                int mainMargin = vertical ? lp.topMargin + lp.bottomMargin : lp.leftMargin + lp.rightMargin;
                int crossMargin = vertical ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
                int cs = getChildMeasureSpec(cellSpec, crossMargin, vertical ? lp.width : lp.height);
                int ms = scrollAxisSpec(mainSpec, mainPad + mainMargin, vertical ? lp.height : lp.width);
                if (vertical) child.measure(cs, ms);
                else child.measure(ms, cs);
                rowMain = Math.max(rowMain, (vertical ? child.getMeasuredHeight() : child.getMeasuredWidth()) + mainMargin);
                rowCross += (vertical ? child.getMeasuredWidth() : child.getMeasuredHeight()) + crossMargin;
            }
            main += rowMain;
            cross = Math.max(cross, rowCross);
        }
        contentSize = main + mainPad;
        int mainSize = resolveSize(contentSize, mainSpec);
        int crossSize = resolveSize(cross + crossPad, crossSpec);
        if (vertical) setMeasuredDimension(crossSize, mainSize);
        else setMeasuredDimension(mainSize, crossSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = isVertical();
        int span = spanCount();
        int cell = (vertical ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom()) / span;
        int main = vertical ? getPaddingTop() : getPaddingLeft();
        for (int row = 0; row * span < getChildCount(); row++) {
            int rowMain = 0;
            for (int i = row * span; i < Math.min(getChildCount(), (row + 1) * span); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = margins(child);
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int c = (i - row * span) * cell + (vertical ? getPaddingLeft() + lp.leftMargin : getPaddingTop() + lp.topMargin);
                int m = main + (vertical ? lp.topMargin : lp.leftMargin);
                if (vertical) child.layout(c, m, c + w, m + h);
                else child.layout(m, c, m + w, c + h);
                rowMain = Math.max(rowMain, vertical ? h + lp.topMargin + lp.bottomMargin : w + lp.leftMargin + lp.rightMargin);
            }
            main += rowMain;
        }
        int offset = vertical ? getScrollY() : getScrollX();
        if (pendingScrollPosition >= 0 && pendingScrollPosition < getChildCount()) {
            View child = getChildAt(pendingScrollPosition);
            int start = vertical ? child.getTop() - getPaddingTop() : child.getLeft() - getPaddingLeft();
            int end = vertical ? child.getBottom() + getPaddingBottom() - (b - t) : child.getRight() + getPaddingRight() - (r - l);
            if (start < offset) offset = start;
            else if (end > offset) offset = end;
        }
        pendingScrollPosition = -1;
        // keeps the offset inside the (maybe shorter) content
        scrollTo(offset, offset);
    }

    private int maxScroll() {
        return Math.max(0, contentSize - (isVertical() ? getHeight() : getWidth()));
    }

    // Only the scroll axis moves, within the content.
    @Override
    public void scrollTo(int x, int y) {
        // AndroidX's scrollTo only logs that absolute scrolling is unsupported, and its scroll
        // offsets stay 0 because it moves the children instead; this stub scrolls the view itself,
        // clamped to 0..maxScroll, e.g. contentSize 1500 in a 600 high list allows 0 to 900.
        int offset = Math.max(0, Math.min(isVertical() ? y : x, maxScroll()));
        if (isVertical()) super.scrollTo(0, offset);
        else super.scrollTo(offset, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, l - oldl, t - oldt);
    }

    // canScrollVertically/Horizontally read these
    @Override
    protected int computeVerticalScrollRange() {
        return isVertical() ? contentSize : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return isVertical() ? super.computeHorizontalScrollRange() : contentSize;
    }

    private void startDragIfMoved(MotionEvent e) {
        if (dragging) return;
        float along = isVertical() ? e.getY() - downY : e.getX() - downX;
        float across = isVertical() ? e.getX() - downX : e.getY() - downY;
        if (Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across)) {
            lastX = e.getX();
            lastY = e.getY();
            dragging = true;
            // AndroidX also shares drags and flings with a parent through nested scrolling; this
            // stub only stops the parent from intercepting.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = e.getX();
            downY = lastY = e.getY();
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
                dragging = true;
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfMoved(e);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(e);
                if (dragging) {
                    scrollBy((int) (lastX - e.getX()), (int) (lastY - e.getY()));
                    lastX = e.getX();
                    lastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int v = (int) -(isVertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
                boolean fling = e.getActionMasked() == MotionEvent.ACTION_UP
                        && dragging && Math.abs(v) > minFlingVelocity;
                if (fling) {
                    int max = maxScroll();
                    if (isVertical()) scroller.fling(0, getScrollY(), 0, v, 0, 0, 0, max);
                    else scroller.fling(getScrollX(), 0, v, 0, 0, max, 0, 0);
                    postInvalidateOnAnimation();
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // A row without layout params fills the list across and wraps its content along it.
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // AndroidX's LinearLayoutManager defaults to WRAP_CONTENT on both axes; this stub uses
        // GridLayoutManager's choice for every list, so a row without params stretches across a
        // linear list too.
        return isVertical() ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        // the lists showing this adapter
        final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @SuppressWarnings("unchecked")
        void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }

        // Every notification rebinds all rows of the lists showing this adapter.
        public final void notifyDataSetChanged() {
            for (RecyclerView view : views) view.dataChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    /**
     * AndroidX's ViewHolder also reports its position, e.g. getLayoutPosition; this one only holds
     * itemView, whose child index equals its adapter position.
     */
    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // Says how rows are arranged; RecyclerView itself measures and places them.
    public abstract static class LayoutManager {
        /**
         * Only these two fields are read; AndroidX layout managers measure and place the children
         * themselves, but here a subclass that sets neither field is laid out as one vertical
         * column.
         */
        boolean vertical = true;
        int spanCount = 1;
    }

    /**
     * AndroidX's listener also has onScrollStateChanged; here only onScrolled is called, from
     * onScrollChanged with the pixel deltas of each view scroll.
     */
    public abstract static class OnScrollListener {

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
