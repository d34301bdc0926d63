/*
 * Implements a regex tester page with two tabs: an edit tab for the source text and a match tab
 * that lists each match with its capture groups. Any edit to the text or to the expression calls
 * match(). match() recompiles the pattern, rebuilds results, highlights the matches in place and
 * refreshes the list through the items snapshot. The navigation and replace buttons work from the
 * offsets stored by the last match() call, and select() turns an offset range into a selection
 * scrolled into view. The DOTALL choice is a static flag toggled from the overflow menu and read
 * by both match() and replace-all.
 */
package com.welvaria.pack.page;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.layout.HxItemLayout;
import com.welvaria.widget.menu.HxMenuItem;
import com.welvaria.widget.menu.HxPopupMenu;
import com.welvaria.widget.text.HxEditText;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExpressionPage extends HxPage {
    /**
     * Tab captions, indexed like pages; the pager adapter reads both arrays by position, so they
     * must stay the same length.
     */
    public String[] titles = new String[2];
    /**
     * Filled by build(): index 0 is the padded text editor, index 1 the match list.
     */
    public View[] pages = new View[2];
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public HxEditText edit_content;
    public HxEditText edit_match;
    public HxEditText edit_replace;
    public TextView button_back;
    public TextView button_next;
    public TextView button_replace;
    public TextView button_replace_all;
    public TextView button_setting;
    /**
     * Matcher from the most recent successful compile in match(); it is kept after the find loop,
     * so it has already run past the last match.
     */
    public Matcher matcher;
    /**
     * Matches in text order, rebuilt from scratch on each match() call; the back, next and replace
     * buttons search it by offset and depend on its ascending start order.
     */
    public List<MatchItem> results = new ArrayList<>();
    /**
     * Array copy of results handed to the list adapter. It is replaced only after a pattern
     * compiles, so an expression that fails to compile leaves the old list on screen while results
     * is already empty.
     */
    public MatchItem[] items;
    public RecyclerView.Adapter<HxViewHolder> adapter;
    /**
     * Static, so the DOTALL choice is shared by every instance of this page for as long as the
     * class stays loaded; onSaveData does not store it.
     */
    public static boolean multiline_matching_enabled = false;
    public RecyclerView recyclerView;

    public LinearLayout rootLayout;

    @Override
    public void onCreate() {
        super.onCreate();
        setTitle(App.langs.get("regex"));

        titles[0] = "编辑";
        titles[1] = "匹配";
        rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new TabLayout(getContext());
        rootLayout.addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewPager = new ViewPager(getContext());
        // Weight 1 lets the pager take whatever height the tab bar and the bottom menu leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        rootLayout.addView(viewPager);
        viewPager.setLayoutParams(params);

        // Bottom panel, from top to bottom: divider, 48dp button bar, divider, single-line
        // expression field, divider, replacement field.
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View line_buttons = new View(getContext());
        line_buttons.setBackgroundColor(HxItemLayout.COLOR_BORDER);
        menu.addView(line_buttons, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout button_bar = new LinearLayout(getContext());
        menu.addView(button_bar, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(48));
        button_back = new TextView(getContext());
        // Each of the five buttons gets weight 1, so they split the bar width evenly.
        LinearLayout.LayoutParams button_back_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        button_bar.addView(button_back);
        button_back.setLayoutParams(button_back_params);
        button_next = new TextView(getContext());
        LinearLayout.LayoutParams button_next_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        button_bar.addView(button_next);
        button_next.setLayoutParams(button_next_params);
        button_replace = new TextView(getContext());
        LinearLayout.LayoutParams button_replace_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        button_bar.addView(button_replace);
        button_replace.setLayoutParams(button_replace_params);
        button_replace_all = new TextView(getContext());
        LinearLayout.LayoutParams button_replace_all_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        button_bar.addView(button_replace_all);
        button_replace_all.setLayoutParams(button_replace_all_params);
        button_setting = new TextView(getContext());
        LinearLayout.LayoutParams button_setting_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        button_bar.addView(button_setting);
        button_setting.setLayoutParams(button_setting_params);
        View line_match = new View(getContext());
        line_match.setBackgroundColor(HxItemLayout.COLOR_BORDER);
        menu.addView(line_match, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        edit_match = new HxEditText(getContext());
        edit_match.setBackground(new ColorDrawable(Color.TRANSPARENT));
        // The expression field is single-line; the replacement field below is not, so a
        // replacement may contain line breaks.
        edit_match.setSingleLine(true);
        menu.addView(edit_match, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44));
        View line_replace = new View(getContext());
        line_replace.setBackgroundColor(HxItemLayout.COLOR_BORDER);
        menu.addView(line_replace, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        edit_replace = new HxEditText(getContext());
        edit_replace.setBackground(new ColorDrawable(Color.TRANSPARENT));
        menu.addView(edit_replace, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44));

        edit_match.setHint("输入表达式");
        edit_replace.setHint("输入替换内容");
        tabLayout.setSelectedTabIndicatorColor(ColorUtils.getColorPrimary(getContext()));
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]));
        }
        new TextViewAttrTool(button_back)
            .text("↑")
            .textSize(15)
            .textColor(ColorUtils.getTextColorPrimary(getContext()))
            .waterRippleBackground(true)
            .gravity(Gravity.CENTER)
            .click(this::onClickButtonBack);
        new TextViewAttrTool(button_next)
            .text("↓")
            .textSize(15)
            .textColor(ColorUtils.getTextColorPrimary(getContext()))
            .waterRippleBackground(true)
            .gravity(Gravity.CENTER)
            .click(this::onClickButtonNext);
        new TextViewAttrTool(button_replace)
            .text("替换")
            .textSize(15)
            .textColor(ColorUtils.getTextColorPrimary(getContext()))
            .waterRippleBackground(true)
            .gravity(Gravity.CENTER)
            .click(this::onClickButtonReplace);
        new TextViewAttrTool(button_replace_all)
            .text("全部")
            .textSize(15)
        .textColor(ColorUtils.getTextColorPrimary(getContext()))
            .waterRippleBackground(true)
            .gravity(Gravity.CENTER)
            .click(() -> {
                String replace = edit_replace.getText().toString();
                // Unlike the single Replace button, replaceAll treats $n in the replacement as a
                // reference to capture group n. A literal $ or \ has to be escaped. The pattern is
                // compiled with the same flags as in match(). An invalid expression or replacement
                // leaves the text as it was and shows why.
                try {
                    Pattern pattern = Pattern.compile(edit_match.getText().toString(), multiline_matching_enabled ? Pattern.DOTALL : 0);
                    edit_content.setText(pattern.matcher(edit_content.getText().toString()).replaceAll(replace));
                } catch (Throwable e) {
                    postText(e.getMessage());
                }
            });
        new TextViewAttrTool(button_setting)
            .text("...")
            .textSize(15)
            .textColor(ColorUtils.getTextColorPrimary(getContext()))
            .waterRippleBackground(true)
            .gravity(Gravity.CENTER)
            .click((view) -> {
                HxPopupMenu setting_menu = new HxPopupMenu(getContext(), view);
                setting_menu.addItem(HxMenuItem.from("多行匹配").click((item) -> {
                    // Flips the shared flag, reports the new state, then reruns match() so the
                    // highlights and the list follow the new flag at once.
                    multiline_matching_enabled = !multiline_matching_enabled;
                    postText(multiline_matching_enabled ? "启用" : "关闭");
                    match();
                }));
                // Dismisses the popup after any item click, including the toggle above.
                setting_menu.setOnItemClickListener(new HxPopupMenu.OnItemClickListener() {
                    @Override
                    public void onClick(HxPopupMenu menu, HxMenuItem item) {
                        menu.dismiss();
                    }
                });
                setting_menu.show();
            });

        // Must run before the adapter is set and before match() can be reached: build() creates
        // edit_content and fills pages, which instantiateItem reads.
        build();
        // Pager over the two views built in advance; pages are never recreated, only attached to
        // and detached from the container.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same View instance is added each time, and destroyItem removes it again, so
                // each page has at most one parent at a time.
                container.addView(pages[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        setContentView(rootLayout);

        // Every edit of the expression reruns the whole match; build() gives the content field the
        // same listener.
        edit_match.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String content) {
                match();
            }
        });
    }

    @Override
    public void onSaveData(Map<String, Object> data) {
        // Keys must match those read in onRestoreData. Only the selection end is saved, so a
        // selected range comes back as a caret at its end.
        data.put("content", edit_content.getText().toString());
        data.put("content_position", edit_content.getSelectionEnd());
        data.put("regex", edit_match.getText().toString());
        data.put("regex_position", edit_match.getSelectionEnd());
        data.put("replace", edit_replace.getText().toString());
        data.put("replace_position", edit_replace.getSelectionEnd());
    }

    @Override
    public void onRestoreData(Map<String, Object> data) {
        edit_content.setText((String) data.get("content"));
        // Expects a map written by onSaveData: each position is cast and unboxed from Integer, so
        // every key has to be present.
        edit_content.setSelection((int) data.get("content_position"));
        edit_match.setText((String) data.get("regex"));
        edit_match.setSelection((int) data.get("regex_position"));
        edit_replace.setText((String) data.get("replace"));
        edit_replace.setSelection((int) data.get("replace_position"));
    }

    /**
     * Builds both pager pages: a padded editor for the source text, and a list of cards. Each card
     * shows the match text, its position and a horizontal strip of its capture groups.
     */
    private void build() {
        LinearLayout layout = new LinearLayout(getContext());
        edit_content = new HxEditText(getContext());
        layout.addView(edit_content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = dip2px(8);
        layout.setPadding(margin, margin, margin, margin);
        edit_content.setHint("输入文本");
        // Typing in the text reruns match(), so the highlights and the match list follow every
        // edit.
        edit_content.setOnTextChangedListener(new HxEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxEditText view, String content) {
                match();
            }
        });
        pages[0] = layout;

        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<HxViewHolder>() {
            @Override
            public int getItemCount() {
                // items is null until the first match() call finishes, so the list starts empty.
                return items == null ? 0 : items.length;
            }

            @NonNull
            @Override
            public HxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Sets the list's own width to MATCH_PARENT each time a card is created.
                new ViewAttrTool(parent).width(ViewGroup.LayoutParams.MATCH_PARENT);
                LinearLayout layout = new LinearLayout(getContext());
                LinearLayout frame = new LinearLayout(getContext());
                TextView textView = new TextView(getContext());
                TextView locationView = new TextView(getContext());
                RecyclerView groupList = new RecyclerView(getContext());
                frame.setOrientation(LinearLayout.VERTICAL);
                frame.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frame.addView(locationView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The group strip has a fixed 44dp height; the 120dp-wide group cards inside it
                // fill that height.
                frame.addView(groupList, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44));
                frame.setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
                int margin = dip2px(8);
                layout.setPadding(margin, margin, margin, margin);
                // One pixel of padding lets the bordered background show as a thin outline around
                // the children.
                frame.setPadding(1, 1, 1, 1);
                layout.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                new ViewAttrTool(layout)
                        .waterRippleBackground(true);
                new TextViewAttrTool(textView)
                        .textSize(20)
                        .textColor(ColorUtils.getTextColorPrimary(getContext()))
                        .singleLine(true)
                        .waterRippleBackground(true)
                        .marginsDP(8, 8, 8, 0);
                new TextViewAttrTool(locationView)
                        .textSize(14)
                        .textColor(ColorUtils.getTextColorHint(getContext()))
                        .singleLine(true)
                        .waterRippleBackground(true)
                        .marginsDP(8, 2, 8, 2);
                layout.setClickable(true);
                groupList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                HxViewHolder holder = new HxViewHolder(layout);
                holder.put("title", textView);
                holder.put("location", locationView);
                holder.put("listView", groupList);
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull HxViewHolder holder, int position) {
                TextView textView = holder.get("title");
                TextView locationView = holder.get("location");
                RecyclerView groupList = holder.get("listView");
                MatchItem matchItem = items[position];
                int[] coord = getLineRow(matchItem.start);
                textView.setText(matchItem.content);
                locationView.setText("位于" + (coord[0] + 1) + "行" + (coord[1] + 1) + "列" + "(" + matchItem.start + ", " + (matchItem.end) + ")");
                // A new adapter is made on each bind and captures this matchItem, so a recycled
                // card always shows the groups of its current match.
                groupList.setAdapter(new RecyclerView.Adapter<HxViewHolder>() {
                    @Override
                    public int getItemCount() {
                        return matchItem.items.size();
                    }

                    @NonNull
                    @Override
                    public HxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        LinearLayout layout = new LinearLayout(getContext());
                        LinearLayout frame = new LinearLayout(getContext());
                        TextView textView = new TextView(getContext());
                        TextView locationView = new TextView(getContext());
                        frame.setOrientation(LinearLayout.VERTICAL);
                        frame.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        frame.addView(locationView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        frame.setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
                        int margin = dip2px(4);
                        layout.setPadding(margin, margin, margin, margin);
                        frame.setPadding(1, 1, 1, 1);
                        frame.setGravity(Gravity.CENTER_VERTICAL);
                        layout.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout.setLayoutParams(new ViewGroup.LayoutParams(dip2px(120), ViewGroup.LayoutParams.MATCH_PARENT));
                        new ViewAttrTool(layout)
                                .waterRippleBackground(true);
                        new TextViewAttrTool(textView)
                                .textSize(13)
                                .textColor(ColorUtils.getTextColorPrimary(getContext()))
                                .singleLine(true)
                                .marginsDP(4, 0, 4, 0);
                        new TextViewAttrTool(locationView)
                                .textSize(10)
                                .textColor(ColorUtils.getTextColorHint(getContext()))
                                .singleLine(true)
                                .marginsDP(4, 2, 4, 0);
                        layout.setClickable(true);
                        HxViewHolder holder = new HxViewHolder(layout);
                        holder.put("title", textView);
                        holder.put("location", locationView);
                        return holder;
                    }

                    @Override
                    public void onBindViewHolder(@NonNull HxViewHolder holder, int position) {
                        TextView textView = holder.get("title");
                        TextView locationView = holder.get("location");
                        // Groups appear in group-number order, because match() adds them for i = 1
                        // up to groupCount().
                        MatchItem groupItem = matchItem.items.get(position);
                        int[] coord = getLineRow(groupItem.start);
                        textView.setText(groupItem.content);
                        locationView.setText("位于" + (coord[0] + 1) + "行" + (coord[1] + 1) + "列" + "(" + groupItem.start + ", " + (groupItem.end) + ")");
                        // Tapping a group card switches to the edit tab and selects that group's
                        // range. A group with a negative start fails the check in select(), so
                        // nothing is selected.
                        holder.getRootView().setOnClickListener((view) -> {
                            try {
                                viewPager.setCurrentItem(0);
                                select(groupItem.start, groupItem.end);
                            } catch (Throwable e) {
                                Log.write(e);
                            }
                        });
                    }
                });
                textView.setOnClickListener((view) -> {
                });
                // The location line is the tap target for the whole match: it switches to the edit
                // tab, then selects the match and scrolls to it.
                locationView.setOnClickListener((view) -> {
                    try {
                        viewPager.setCurrentItem(0);
                        select(matchItem.start, matchItem.end);
                    } catch (Throwable e) {
                        Log.write(e);
                    }
                });
            }
        });
        pages[1] = recyclerView;
    }

    /**
     * Scans from the end for the last match that ends strictly before the selection end. When a
     * match is already selected, the cursor sits at its end, so the button steps to the match
     * before it. If no match qualifies, nothing happens.
     */
    private void onClickButtonBack() {
        for (int i = results.size() - 1; i >= 0; i--) {
            MatchItem item = results.get(i);
            if (item.end >= edit_content.getSelectionEnd()) {
                continue;
            }
            try {
                select(item.start, item.end);
            } catch (Throwable ignored) {
            }
            break;
        }
    }

    /**
     * Selects the first match that starts at or after the selection end. A match beginning
     * exactly at the cursor is chosen. If there is none, nothing happens.
     */
    private void onClickButtonNext() {
        for (int i = 0; i < results.size(); i++) {
            MatchItem item = results.get(i);
            if (item.start < edit_content.getSelectionEnd()) {
                continue;
            }
            try {
                select(item.start, item.end);
            } catch (Throwable ignored) {

            }
            break;
        }
    }

    /**
     * Replaces the match that starts at the selection start (else the first one after the cursor)
     * with the literal replacement text, with no group references. The offsets come from the last
     * match() call and must still fit the current text. For example, "foo bar" with match (4,7)
     * and replacement "x" becomes "foo x", and (4,5) is selected.
     */
    private void onClickButtonReplace() {
        for (int i = 0; i < results.size(); i++) {
            MatchItem item = results.get(i);
            if (item.start < edit_content.getSelectionStart()) {
                continue;
            }
            try {
                String content = edit_content.getText().toString();
                String replace = edit_replace.getText().toString();
                // Only literal text is spliced in. select() then marks the inserted span, so an
                // empty replacement leaves a caret at the old match start.
                edit_content.setText(content.substring(0, item.start) + replace + content.substring(item.end));
                select(item.start, item.start + replace.length());
            } catch (Throwable ignored) {

            }
            break;
        }
    }

    /**
     * Recomputes every match of the current expression over the current text. An expression that
     * fails to compile is swallowed by the outer catch, which leaves the old highlights and list
     * in place.
     */
    public void match() {
        String content = edit_content.getText().toString();
        String regex = edit_match.getText().toString();
        try {
            results.clear();
            if (!regex.isEmpty()) {
                // Writing the text back resets the selection, so the caret is saved here and
                // restored afterwards.
                int pos = edit_content.getSelectionEnd();
                Pattern pattern = multiline_matching_enabled ? Pattern.compile(regex, Pattern.DOTALL) : Pattern.compile(regex);
                matcher = pattern.matcher(content);
                SpannableString string = new SpannableString(content);
                // find() walks the text left to right without overlapping matches, so results ends
                // up sorted by start.
                while (matcher.find()) {
                    try {
                        MatchItem item = new MatchItem();
                        item.start = matcher.start();
                        item.end = matcher.end();
                        item.content = matcher.group();
                        results.add(item);
                        // Whole matches get a half-transparent background with black text. Groups
                        // get a different half-transparent background laid over the match, so a
                        // group stands out inside it.
                        string.setSpan(new BackgroundColorSpan(0x800084FF), matcher.start(), matcher.end(), 0);
                        string.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), 0);
                        // A group that took no part in the match reports -1 offsets and null text.
                        // It is still added to item.items; setSpan then throws on the negative
                        // offset, and the inner catch swallows that, so later groups are still
                        // handled.
                        if (matcher.groupCount() > 0) {
                            for (int i = 1; i < matcher.groupCount() + 1; i++) {
                                try {
                                    MatchItem groupItem = new MatchItem();
                                    groupItem.start = matcher.start(i);
                                    groupItem.end = matcher.end(i);
                                    groupItem.content = matcher.group(i);
                                    item.items.add(groupItem);
                                    string.setSpan(new BackgroundColorSpan(0x8000BBFF), matcher.start(i), matcher.end(i), 0);
                                } catch (Throwable ignored) {

                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // The SpannableString was built from a plain String copy, so the spans of the
                // previous run are gone and only this run's highlights appear.
                edit_content.setTextNoEvent(string);
                edit_content.setSelection(pos);
            } else {
                // Plain text drops the highlights of the last expression.
                int pos = edit_content.getSelectionEnd();
                edit_content.setTextNoEvent(content);
                edit_content.setSelection(pos);
            }
            // Refreshed after both branches, so an empty expression also empties the match tab.
            items = results.toArray(new MatchItem[0]);
            adapter.notifyDataSetChanged();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Selects [start, end) in the editor and scrolls its line into view; a range outside the text
     * is ignored and nothing is selected.
     */
    public void select(int start, int end) {
        if (start >= 0 && end <= edit_content.getText().length()) {
            edit_content.setSelection(start, end);
            // The top of the line one past the last is the full height of the laid-out text.
            int bottom = edit_content.getLayout().getLineTop(edit_content.getLineCount());
            int top = edit_content.getLayout().getLineTop(edit_content.getLayout().getLineForOffset(start));
            // The line holding the start goes to the top of the view, but the view scrolls no
            // further than the text bottom. For example, with text bottom 2000 and view height 800
            // a match on a line at 300 scrolls to 300, one at 1500 to 1200. Text shorter than the
            // view scrolls to the top.
            int down = Math.min(top, bottom - edit_content.getHeight());
            if (down > 0) {
                edit_content.scrollTo(0, down);
            } else {
                edit_content.scrollTo(0, 0);
            }
        }
    }

    /**
     * Returns {line, column}, both zero-based, for a char offset by counting newlines before it;
     * the column restarts at 0 after each newline. For "ab\ncd" and pos 4, a and b move the column
     * to 2, the newline gives {1, 0}, and c gives {1, 1}. pos must not exceed the text length.
     */
    private int[] getLineRow(int pos) {
        int[] coord = new int[2];
        String str = edit_content.getText().toString();
        for (int i = 0; i < pos; i++) {
            char c = str.charAt(i);
            if (c == '\n') {
                coord[0]++;
                coord[1] = 0;
            } else {
                coord[1]++;
            }
        }
        return coord;
    }

    /**
     * One whole match or one capture group: start is inclusive and end exclusive, as Matcher
     * reports them, and content is the matched text. items holds the capture groups of a whole
     * match and stays empty for a group entry.
     */
    public static class MatchItem {
        public int start;
        public int end;
        public String content;
        public List<MatchItem> items = new ArrayList<>();
    }
}
