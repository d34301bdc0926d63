/*
 * Shows a scrolling list of random UUID strings that grows by a hundred entries each time the user
 * reaches the bottom, and copies an entry to the clipboard when it is tapped. items is the one
 * list shared by the adapter and the scroll listener: the listener appends to it and reports the
 * inserted range to the adapter.
 */
package com.welvaria.pack.page;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.app.App;
import com.welvaria.box.api.AppRes;
import com.welvaria.box.api.PackManager;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.text.TextUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UuidGeneratorPage extends HxPage {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter<HxViewHolder> adapter;
    /**
     * Only ever appended to, so rows already on screen never change position.
     */
    public List<String> items;

    @Override
    public void onCreate() {
        super.onCreate();

        setTitle(App.langs.get("uuid_generator"));

        items = new ArrayList<>();
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<HxViewHolder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @NonNull
            @Override
            public HxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView textView = new TextView(getContext());
                new TextViewAttrTool(textView)
                        .textSize(15)
                        .textColor(ColorUtils.getTextColorPrimary(getContext()))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .paddingDP(1, 1, 1, 1)
                        .waterRippleBackground(true)
                        .gravity(Gravity.CENTER);
                new ViewAttrTool(parent)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .height(ViewGroup.LayoutParams.WRAP_CONTENT);
                // The monospaced font is loaded from the pack's assets for each new holder, so
                // every UUID is drawn with the same character width.
                textView.setTypeface(Typeface.createFromAsset(PackManager.getAssetManager(this), "JetBrainsMono-Regular.ttf"));
                return new HxViewHolder(textView);
            }

            @Override
            public void onBindViewHolder(@NonNull HxViewHolder holder, int position) {
                TextView textView = (TextView) holder.getRootView();
                String item = items.get(position);
                textView.setText(item);
                // item is captured on each bind, so a recycled row copies the text it currently
                // shows.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextUtils.setCopyText(getContext(), item);
                        postText(AppRes.getString("copy_succeeded"));
                    }
                });
            }
        });
        // The first batch of 100 is added before the list is shown.
        for (int i = 0; i < 100; i++) {
            items.add(uuid());
        }
        setContentView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // at the bottom: append another batch
                if (!recyclerView.canScrollVertically(1)) {
                    // n is read before appending, so the notification covers exactly the new rows:
                    // with 100 items it reports 100 inserted from position 100, that is, positions
                    // 100 to 199.
                    int n = items.size();
                    for (int i = 0; i < 100; i++) {
                        items.add(uuid());
                    }
                    adapter.notifyItemRangeInserted(n, 100);
                    postText("新增100项");
                }
            }
        });
    }

    /**
     * A random (version 4) UUID in its 36-character hyphenated hex form, grouped 8-4-4-4-12.
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
