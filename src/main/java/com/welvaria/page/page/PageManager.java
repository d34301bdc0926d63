/*
 * Shows a full-screen popup that lists every open page in BasePage.PAGES as a two-column grid of
 * cards, each with a screenshot of the page's content view, its title and a close button. The
 * constructor builds the view tree and the adapter once, and show() rebuilds the items snapshot on
 * each call. The items field is the state shared by all of these: the adapter reads it for count
 * and binding, a card's close button swaps it for a shorter copy, and tapping a card dismisses the
 * popup and asks the current page to start the chosen one.
 */
package com.welvaria.page.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.R;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.layout.HxItemLayout;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.util.Map;

import net.center.blurview.ShapeBlurView;

public class PageManager {

    public PopupWindow window;
    public FrameLayout layout;
    public ShapeBlurView shapeBlurView;
    public LinearLayout linearLayout;
    public TextView textView;
    public RecyclerView recyclerView;

    /**
     * Each row holds the PAGES key at index 0, the BasePage at index 1 and its screenshot Drawable
     * at index 2; it stays null until the first show(), which getItemCount reports as zero rows.
     */
    public Object[][] items;

    /**
     * Kept in a field so the close-button listener can notify the grid of a removal.
     */
    public RecyclerView.Adapter<HxViewHolder> adapter;

    public Context context;

    public PageManager(Context context) {
        this.context = context;
        this.window = new PopupWindow(context);
        layout = new FrameLayout(context);
        shapeBlurView = new ShapeBlurView(context);
        linearLayout = new LinearLayout(context);

        textView = new TextView(context);
        recyclerView = new RecyclerView(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The blur view is added first so it is drawn beneath the title and grid column.
        layout.addView(shapeBlurView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        new TextViewAttrTool(textView)
                .text("页面管理")
                .textSize(30)
                .textColor(Color.WHITE)
                .marginsDP(16, 16, 16, 0);

        new ViewAttrTool(recyclerView)
                .marginsDP(8, 8, 8, 8);

        this.window.setBackgroundDrawable(new ColorDrawable(0x40000000));
        this.window.setWidth(ViewUtils.getScreenWidth(context));
        // The height leaves out the status bar, so the popup fills the rest of the screen from the
        // top-left corner.
        this.window.setHeight(ViewUtils.getScreenHeight(context) - ViewUtils.getStatusBarHeight(context));
        this.window.setTouchable(true);
        // Being focusable with a background drawable set lets PopupWindow dismiss on the back key.
        this.window.setFocusable(true);
        this.window.setContentView(layout);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<HxViewHolder>() {

            @Override
            public int getItemCount() {
                return items == null ? 0 : items.length;
            }

            @NonNull
            @Override
            public HxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                new ViewAttrTool(parent)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT);

                int screenWidth = ViewUtils.getScreenWidth(context);

                // Card keeps the aspect ratio of the usable screen area
                final int widgetWidth = (int) ((screenWidth / 2) * 0.9);
                // Worked example on a 1080x2340 screen with a 60px status bar: 1080 / 2 = 540 by
                // integer division, times 0.9 gives a width of 486, and 2280 / 1080 * 486 gives a
                // height of 1026.
                final int widgetHeight = (int) (((ViewUtils.getScreenHeight(context) - ViewUtils.getStatusBarHeight(context)) * 1.0) / (ViewUtils.getScreenWidth(context) * 1.0) * widgetWidth);

                FrameLayout root = new FrameLayout(context);
                final FrameLayout frameLayout = new FrameLayout(context);
                final ImageView background = new ImageView(context);
                final LinearLayout bottom = new LinearLayout(context);
                final ImageView button_close = new ImageView(context);
                final TextView title = new TextView(context);

                // The root gets a fixed card size, and its 4dp padding below shrinks the visible
                // card inside it.
                root.setLayoutParams(new FrameLayout.LayoutParams(widgetWidth, widgetHeight));
                frameLayout.addView(background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                int bottomHeight = ViewUtils.dip2px(context, 48);
                FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
                bottomParams.gravity = Gravity.BOTTOM;
                // Weight 1 lets the title take the width left over beside the square close button,
                // which is bottomHeight on each side.
                bottom.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                bottom.addView(button_close, bottomHeight, bottomHeight);
                frameLayout.addView(bottom, bottomParams);

                root.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                final int padding = ViewUtils.dip2px(context, 4);
                root.setPadding(padding, padding, padding, padding);

                bottom.setGravity(Gravity.CENTER_VERTICAL);

                background.setScaleType(ImageView.ScaleType.FIT_XY);
                new ViewAttrTool(background)
                        .waterRippleBackground(true);

                new TextViewAttrTool(title)
                        .textSize(16)
                        .textColor(ColorUtils.getTextColorPrimary(context))
                        .singleLine(true)
                        .marginsDP(8, 0, 8, 0);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(ColorUtils.getWindowBackgroundColor(context));
                gradientDrawable.setStroke(1, HxItemLayout.COLOR_BORDER);
                frameLayout.setBackground(gradientDrawable);
                // The 1px padding keeps the screenshot inside the 1px stroke of the border
                // drawable.
                frameLayout.setPadding(1, 1, 1, 1);
                // An alpha of 200 out of 255 lets the screenshot show faintly through the title
                // bar.
                bottom.setBackgroundColor(ColorUtils.setAlpha(ColorUtils.getColorBackground(context), 200));
                new ViewAttrTool(button_close)
                        .circleWaterRippleBackground(true)
                        .paddingDP(12, 12, 12, 12);

                button_close.setImageDrawable(context.getDrawable(R.drawable.close));
                button_close.setColorFilter(0x80808080);

                // Views are stored under string keys, and onBindViewHolder fetches them back with
                // the same keys.
                HxViewHolder viewHolder = new HxViewHolder(root);
                viewHolder.put("frameLayout", frameLayout);
                viewHolder.put("background", background);
                viewHolder.put("title", title);
                viewHolder.put("button_close", button_close);

                return viewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull HxViewHolder holder, int position) {
                final ImageView background = holder.get("background");
                final TextView title = holder.get("title");
                final ImageView button_close = holder.get("button_close");

                // These casts rely on the row layout built in show(); the key at index 0 is not
                // read here.
                final Drawable drawable = (Drawable) items[position][2];
                final BasePage basePage = (BasePage) items[position][1];

                // HxPage supplies its own title, and any other page falls back to its class's
                // simple name.
                final String name = (basePage instanceof HxPage ? ((HxPage) basePage).getTitle() : basePage.getClass().getSimpleName());

                background.setImageDrawable(drawable);
                title.setText(name);

                // The listener captures the page rather than the position, so the row is found by
                // identity at click time even after earlier removals have shifted positions.
                button_close.setOnClickListener(view -> {
                    basePage.endPage();

                    // Traced with three rows and the closed page in row 1: rows 0 and 2 are copied
                    // into newData[0] and newData[1], and removeItemPos ends as 1.
                    Object[][] newData = new Object[items.length - 1][3];
                    int newData_idx = 0;
                    int removeItemPos = 0;
                    for (int i = 0; i < items.length; i++) {
                        final Object[] item = items[i];

                        if (item[1] == basePage) {
                            removeItemPos = i;
                        } else {
                            newData[newData_idx] = items[i];
                            newData_idx += 1;
                        }
                    }

                    items = newData;
                    // A single-item removal lets the remaining cards shift without being rebound,
                    // which works because their listeners look pages up by identity.
                    adapter.notifyItemRemoved(removeItemPos);
                });

                background.setOnClickListener(view -> {
                    // The popup closes first, whether or not a page switch follows.
                    dismiss();

                    // Tapping the card of the page already current only closes the popup.
                    if (BasePage.CURRENT_PAGE != basePage) {
                        if (basePage.isCanMultiWindow()) {
                            BasePage.CURRENT_PAGE.startPage(basePage, new Intent());
                        }
                        else {
                            BasePage.CURRENT_PAGE.postText("该页面不支持多窗口模式");
                        }
                    }
                });
            }
        });
    }

    public void show(View view) {
        // The window is shown before items is rebuilt, and the notifyDataSetChanged call at the
        // end fills the grid.
        window.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);

        // Rows follow the iteration order of PAGES, with idx giving each entry the next row.
        items = new Object[BasePage.PAGES.size()][3];

        int idx = 0;
        for (Map.Entry<String, BasePage> entry : BasePage.PAGES.entrySet()) {
            items[idx][0] = entry.getKey();
            items[idx][1] = entry.getValue();
            // The screenshot is taken when the popup opens, so each card shows its page as it was
            // at that moment.
            items[idx][2] = ViewUtils.screenshotView(entry.getValue().getContentView());

            idx += 1;
        }

        adapter.notifyDataSetChanged();
    }

    public void dismiss() {
        // Items is left as it is here, because the next show() rebuilds it anyway.
        window.dismiss();
    }
}
