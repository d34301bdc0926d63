/*
 * An HxDialog whose content is one vertical LinearLayout of rows, filled in one of two ways.
 * setContentItems builds a styled TextView per string and reports clicks by index. update(count)
 * asks an OnItemLoadListener to create and bind a holder for each position. Both clear the list
 * first, so whichever runs last decides the rows.
 */
package com.welvaria.widget.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.viewholder.HxViewHolder;

/**
 * HxDialog whose content is a list: either plain text items, or rows built by an
 * OnItemLoadListener, as many as the last update(count) asked for.
 */
public class HxListDialog extends HxDialog {

    private LinearLayout list;
    private OnItemLoadListener onItemLoadListener;

    public HxListDialog(Context context) {
        super(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        setContent(list);
    }

    public static HxListDialog from(Context context) {
        return new HxListDialog(context);
    }

    /**
     * Shows the items as rows. A click on a row passes its index; the dialog stays open.
     */
    public HxListDialog setContentItems(CharSequence[] items, final OnItemClickListener listener) {
        // Clearing first makes a second call replace the rows, including ones made by update,
        // rather than append to them.
        list.removeAllViews();
        Context context = list.getContext();
        for (int i = 0; i < items.length; i++) {
            // A final copy per pass lets each click listener report its own row's index.
            final int index = i;
            TextView row = new TextView(context);
            row.setText(items[i]);
            row.setTextSize(15);
            row.setTextColor(ColorUtils.getTextColorPrimary(context));
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The same 8dp padding goes on every side, and the 44dp minimum height keeps short
            // rows tall enough to tap.
            int dp = ViewUtils.dip2px(context, 8);
            row.setPadding(dp, dp, dp, dp);
            row.setMinHeight(ViewUtils.dip2px(context, 44));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            new ViewAttrTool(row).waterRippleBackground(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must not be null, and nothing here dismisses the dialog.
                    listener.onItemClick(HxListDialog.this, index);
                }
            });
        }
        return this;
    }

    public HxListDialog setOnItemLoadListener(OnItemLoadListener listener) {
        this.onItemLoadListener = listener;
        return this;
    }

    /**
     * Rebuilds the list with count rows from the OnItemLoadListener.
     */
    public HxListDialog update(int count) {
        // A count of zero or less leaves the list empty.
        list.removeAllViews();
        for (int i = 0; i < count; i++) {
            // setOnItemLoadListener must run first. A fresh holder is created for every row with
            // view type 0, and nothing is reused between rows or calls.
            HxViewHolder holder = onItemLoadListener.onCreate(list, 0);
            onItemLoadListener.onBind(holder, i);
            // The root view is added with the list's default layout params.
            list.addView(holder.getRootView());
        }
        return this;
    }

    public interface OnItemClickListener {
        public void onItemClick(HxListDialog dialog, int index);
    }

    public interface OnItemLoadListener {
        public HxViewHolder onCreate(ViewGroup parent, int viewType);

        public void onBind(HxViewHolder holder, int position);
    }
}
