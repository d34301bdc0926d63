// Stand-in for AndroidX LinearLayoutManager: a RecyclerView list, one row after another,
// vertical or horizontal.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    // reverseLayout is not supported (callers pass false)
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        vertical = orientation == VERTICAL;
    }
}
