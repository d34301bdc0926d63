/*
 * Runs a multi-tab text and code editor page whose whole view tree is built in code. The three
 * lists editors, files and languages are parallel: index i is one tab in each, and every add or
 * remove touches all three so that the tag bar adapter, which counts files, stays in line with the
 * others. When no tab exists, a single untitled editor is shown, and temp_lang and open describe
 * it in place of the lists. Every change of language key calls initLanguage, initTheme and
 * initSymbolBar together, so the highlighter, colours and symbol row always match. Files come in
 * through picker results in onActivityResult, and onSaveData and onRestoreData persist either the
 * tab paths with their languages or the untitled text.
 */
package com.welvaria.pack.page;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import com.welvaria.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.editor.data.CompletionItem;
import com.welvaria.editor.interfaces.EditorLanguage;
import com.welvaria.editor.langs.html.HTMLLanguage;
import com.welvaria.editor.langs.java.JavaLanguage;
import com.welvaria.editor.langs.xml.XmlLanguage;
import com.welvaria.editor.text.Content;
import com.welvaria.editor.text.Cursor;
import com.welvaria.editor.widget.CodeEditor;
import com.welvaria.editor.widget.EditorColorScheme;
import com.welvaria.editor.widget.EditorCompletionAdapter;
import com.welvaria.editor.widget.schemes.SchemeDarcula;
import com.welvaria.editor.widget.schemes.XmlScheme;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.time.TimeUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.menu.HxMenuItem;
import com.welvaria.widget.menu.HxPopupMenu;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TextEditorPage extends HxPage {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * an open result from a save result and from a save-as result.
     */
    public static final int CODE_OPEN_FILE = 1;
    public static final int CODE_SAVE_FILE = 2;
    public static final int CODE_SAVE_FILE_AS = 3;

    /**
     * The editor now attached to layout_editor. It can be the untitled editor, which is not in
     * editors, and then currentIndex returns -1.
     */
    public CodeEditor current_editor;
    public TextView button_file, button_language, button_undo, button_redo;
    public LinearLayout symbol_list, layout_editor;
    public RecyclerView tag_bar;
    public RecyclerView.Adapter<HxViewHolder> adp_tag_bar;
    public LinearLayout layout_search, layout_replace;
    public EditText edit_replace, edit_search;
    public TextView button_replace, button_replace_all, button_next, button_last, button_more;
    public View line2;
    /**
     * Language key per tab, indexed like editors and files. Only the keys text, xml, html and java
     * are written here.
     */
    public List<String> languages = new ArrayList<>();
    public List<CodeEditor> editors = new ArrayList<>();
    public List<File> files = new ArrayList<>();
    /**
     * Language key of the untitled editor, used only while the tab lists are empty and persisted
     * by onSaveData in that case.
     */
    public String temp_lang = "text";
    /**
     * Tag view drawn as selected. Click handlers compare it by identity to decide between opening
     * the tag menu and switching tabs.
     */
    public TextView current_select_tag;
    /**
     * File that the untitled buffer was written to through CODE_SAVE_FILE. It is null until that
     * happens and is reset whenever all tabs close.
     */
    public File open;

    @Override
    public void onCreate() {
        // The root column stacks, from top to bottom, the button bar, the tag bar, the editor area
        // and the bottom panel with the symbol, search and replace rows.
        super.onCreate();
        setTitle(App.langs.get("text_editor"));
        LinearLayout root = new LinearLayout(getContext());

        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top_bar = new LinearLayout(getContext());
        // A fixed 30dp bar, so its four buttons share that height.
        root.addView(top_bar, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(30));
        top_bar.setGravity(Gravity.CENTER_VERTICAL);
        button_file = new TextView(getContext());
        // MATCH_PARENT width with weight 1 on all four buttons gives each a quarter of the bar.
        LinearLayout.LayoutParams params_file = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        top_bar.addView(button_file);
        button_file.setLayoutParams(params_file);
        button_language = new TextView(getContext());
        LinearLayout.LayoutParams params_language = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        top_bar.addView(button_language);
        button_language.setLayoutParams(params_language);
        TextView undo_button = new TextView(getContext());
        LinearLayout.LayoutParams params_undo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        top_bar.addView(undo_button);
        undo_button.setLayoutParams(params_undo);
        button_redo = new TextView(getContext());
        LinearLayout.LayoutParams params_redo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        top_bar.addView(button_redo);
        button_redo.setLayoutParams(params_redo);

        // The horizontal strip of open-file tags, 42dp high, with a translucent grey background.
        root.addView(tag_bar = new RecyclerView(getContext()), ViewGroup.LayoutParams.MATCH_PARENT, dip2px(42));
        tag_bar.setBackgroundColor(0x20909090);

        layout_editor = new LinearLayout(getContext());
        // Weight 1 lets the editor area take all height left after the fixed bars and the
        // wrap-content bottom panel.
        LinearLayout.LayoutParams params_editor = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        root.addView(layout_editor);
        layout_editor.setLayoutParams(params_editor);

        LinearLayout bottom_panel = new LinearLayout(getContext());
        root.addView(bottom_panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottom_panel.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView symbol_scroll = new HorizontalScrollView(getContext());
        bottom_panel.addView(symbol_scroll, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(46));
        // Fill viewport stretches the symbol row to at least the scroll width when its symbols are
        // fewer than fit.
        symbol_scroll.setFillViewport(true);
        symbol_scroll.addView(symbol_list = new LinearLayout(getContext()), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View divider = new View(getContext());
        // A 1-pixel divider between the symbol row and the search row.
        bottom_panel.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divider.setBackgroundColor(0x40808080);

        // The search row and the replace row below it are 46dp each. Both are hidden again near
        // the end of onCreate.
        bottom_panel.addView(layout_search = new LinearLayout(getContext()), ViewGroup.LayoutParams.MATCH_PARENT, dip2px(46));
        edit_search = new EditText(getContext());
        LinearLayout.LayoutParams params_search = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        edit_search.setPadding(dip2px(16), 0, dip2px(16), 0);
        layout_search.addView(edit_search);
        edit_search.setBackgroundColor(Color.TRANSPARENT);
        edit_search.setLayoutParams(params_search);
        button_last = new TextView(getContext());
        layout_search.addView(button_last, dip2px(46), ViewGroup.LayoutParams.MATCH_PARENT);
        button_next = new TextView(getContext());
        layout_search.addView(button_next, dip2px(46), ViewGroup.LayoutParams.MATCH_PARENT);
        button_more = new TextView(getContext());
        layout_search.addView(button_more, dip2px(46), ViewGroup.LayoutParams.MATCH_PARENT);
        bottom_panel.addView(line2 = new View(getContext()), ViewGroup.LayoutParams.MATCH_PARENT, 1);
        line2.setBackgroundColor(0x40808080);
        bottom_panel.addView(layout_replace = new LinearLayout(getContext()), ViewGroup.LayoutParams.MATCH_PARENT, dip2px(46));
        edit_replace = new EditText(getContext());
        LinearLayout.LayoutParams params_replace = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        edit_replace.setPadding(dip2px(16), 0, dip2px(16), 0);
        layout_replace.addView(edit_replace);
        edit_replace.setBackgroundColor(Color.TRANSPARENT);
        edit_replace.setLayoutParams(params_replace);
        button_replace = new TextView(getContext());
        layout_replace.addView(button_replace, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        button_replace.setPadding(dip2px(16), 0, dip2px(16), 0);
        button_replace_all = new TextView(getContext());
        layout_replace.addView(button_replace_all, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        button_replace_all.setPadding(dip2px(16), 0, dip2px(16), 0);

        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Tags are laid out left to right in one scrolling line.
        tag_bar.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tag_bar.setAdapter(adp_tag_bar = new RecyclerView.Adapter<HxViewHolder>() {

            @Override
            public int getItemCount() {
                // Counting files means editors and languages must have at least as many entries,
                // since onBindViewHolder reads editors at the same position.
                return files.size();
            }

            @Override
            public void onBindViewHolder(HxViewHolder holder, int position) {
                // Fetches the TextView that onCreateViewHolder stored under the key "view".
                TextView tag_view = holder.get("view");
                File file = files.get(position);
                tag_view.setText(file.getName());
                CodeEditor editor = editors.get(position);
                // A tag is highlighted when its editor is the shown one, compared by identity.
                // current_select_tag is updated so that later clicks can find it.
                if (editor == current_editor) {
                    current_select_tag = tag_view;
                    tag_view.setBackgroundColor(ColorUtils.getColorPrimary(getContext()));
                    tag_view.setTextColor(Color.WHITE);
                } else {
                    tag_view.setBackgroundColor(Color.TRANSPARENT);
                    tag_view.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
                }
                // The listener captures position and editor as they were at bind time. The close
                // items pass that position on, while the handlers themselves work from
                // currentIndex.
                holder.getRootView().setOnClickListener(v -> {
                    // a click on the already selected tag opens its menu
                    if (current_select_tag == tag_view) {
                        // A click on the tag that is already selected opens a menu to save it,
                        // close it, close the others or close all.
                        new HxPopupMenu(getContext(), v)
                                .addItem(HxMenuItem.from("保存").click(menu -> {
                                            try {
                                                // The menu only opens for the selected tag, so
                                                // current_editor is this tag's editor and its text
                                                // goes to this tag's file. Any failure is logged and
                                                // shown as a toast.
                                                FileUtils.writeString(file, current_editor.getText().toString());
                                                postText("保存成功");
                                            } catch (Throwable e) {
                                                Log.write(e);
                                                postText("保存失败：" + e.toString());
                                            }
                                        }),
                                        HxMenuItem.from("关闭").click(menu -> closeCurrent(position)),
                                        HxMenuItem.from("关闭其他").click(menu -> closeOther(position)),
                                        HxMenuItem.from("关闭全部").click(menu -> closeAll()))
                                .show();
                        return;
                    }
                    // The old highlight is cleared only when a tag is already marked.
                    if (current_select_tag != null) {
                        current_select_tag.setBackgroundColor(Color.TRANSPARENT);
                        current_select_tag.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
                        current_select_tag = tag_view;
                    }
                    tag_view.setBackgroundColor(ColorUtils.getColorPrimary(getContext()));
                    tag_view.setTextColor(Color.WHITE);
                    // After replaceEditor makes this editor current, currentIndex finds it, so the
                    // symbol row is rebuilt for this tab's language.
                    replaceEditor(editor);
                    initSymbolBar(languages.get(currentIndex()));
                });
            }

            @NonNull
            @Override
            public HxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The FrameLayout wrapper carries the ripple foreground, and the whole tag area
                // receives the click listener.
                FrameLayout root = new FrameLayout(getContext());
                TextView tag_text = new TextView(getContext());
                root.addView(tag_text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                new ViewAttrTool(root).waterRippleForeground(true);

                // A minimum width of a quarter of the screen makes every tag at least that wide,
                // so about four fit before the strip scrolls.
                new TextViewAttrTool(tag_text)//
                        .textSize(15)//
                        .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                        .gravity(Gravity.CENTER)//
                        .singleLine(true)//
                        .paddingDP(16, 0, 16, 0)//
                        .minimumWidth(ViewUtils.getScreenWidth(getContext()) / 4)//
                ;
                HxViewHolder holder = new HxViewHolder(root);
                holder.put("view", tag_text);
                // RecyclerView children need RecyclerView.LayoutParams, and the width wraps the
                // tag text.
                root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return holder;
            }
        });

        new TextViewAttrTool(edit_search)//
                .hint("搜索内容")//
                .textSize(15)//
                .gravity(Gravity.CENTER_VERTICAL)//
        ;

        new TextViewAttrTool(edit_replace)//
                .hint("替换内容")//
                .textSize(15)//
                .gravity(Gravity.CENTER_VERTICAL)//
        ;
        // The file button opens a menu with open, save and save-as items.
        new TextViewAttrTool(button_file)//
                .text("文件")//
                .click(() -> {
                    new HxPopupMenu(getContext(), button_file)
                            .addItem(HxMenuItem.from("打开").click(menu -> FileUtils.selectFile(getActivity(), CODE_OPEN_FILE)),
                                    HxMenuItem.from("保存").click(menu -> {
                                        // When tabs exist, save writes every tab to its own file
                                        // and returns, leaving the untitled path unused.
                                        if (files.size() > 0) {
                                            saveAll();
                                            return;
                                        }
                                        // If the untitled buffer has no file yet, the system
                                        // create-document UI is launched with a suggested name
                                        // built from the date as yyyyMMdd plus ".txt". The write
                                        // happens in onActivityResult under CODE_SAVE_FILE.
                                        if (open == null) {
                                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                            intent.setType("*/*");
                                            intent.putExtra(Intent.EXTRA_TITLE, TimeUtils.formatTime("yyyyMMdd", System.currentTimeMillis()) + ".txt");
                                            getActivity().startActivityForResult(intent, CODE_SAVE_FILE);
                                            return;
                                        }
                                        // An untitled buffer that was saved once before is written
                                        // straight to open, without a chooser.
                                        String text = current_editor.getText().toString();
                                        FileUtils.writeString(open, text);
                                        postText("保存成功");
                                    }),
                                    HxMenuItem.from("另存为").click(menu -> {
                                        // The suggested name is the current tab's file name, else
                                        // the untitled buffer's file, else the dated name. The
                                        // result comes back under CODE_SAVE_FILE_AS and only
                                        // writes a copy.
                                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                        intent.setType("*/*");
                                        String title = TimeUtils.formatTime("yyyyMMdd", System.currentTimeMillis()) + ".txt";
                                        if (files.size() > 0) {
                                            title = files.get(currentIndex()).getName();
                                        } else if (open != null) {
                                            title = open.getName();
                                        }
                                        intent.putExtra(Intent.EXTRA_TITLE, title);
                                        getActivity().startActivityForResult(intent, CODE_SAVE_FILE_AS);
                                    }))
                            .show();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_language)//
                .text("语言")//
                .click(() -> {
                    // Each language item runs the same steps and differs only in the key it
                    // applies.
                    List<HxMenuItem> items = new ArrayList<>();
                    items.add(HxMenuItem.from("Text")//
                            .click(menu -> {
                                // With tabs, the key is stored in the current tab's slot. Without
                                // tabs it goes to temp_lang, so onSaveData records the choice
                                // either way.
                                if (languages.size() > 0) {
                                    languages.set(currentIndex(), "text");
                                } else {
                                    temp_lang = "text";
                                }
                                // Highlighter, colours and symbol row are all switched to the same
                                // key so that they stay consistent.
                                initLanguage("text", current_editor);
                                initTheme("text", current_editor);
                                initSymbolBar("text");
                            }));
                    items.add(HxMenuItem.from("Xml")//
                            .click(menu -> {
                                if (languages.size() > 0) {
                                    languages.set(currentIndex(), "xml");
                                } else {
                                    temp_lang = "xml";
                                }
                                initLanguage("xml", current_editor);
                                initTheme("xml", current_editor);
                                initSymbolBar("xml");
                            }));
                    items.add(HxMenuItem.from("Html")//
                            .click(menu -> {
                                if (languages.size() > 0) {
                                    languages.set(currentIndex(), "html");
                                } else {
                                    temp_lang = "html";
                                }
                                initLanguage("html", current_editor);
                                initTheme("html", current_editor);
                                initSymbolBar("html");
                            }));
                    items.add(HxMenuItem.from("Java")//
                            .click(menu -> {
                                if (languages.size() > 0) {
                                    languages.set(currentIndex(), "java");
                                } else {
                                    temp_lang = "java";
                                }
                                initLanguage("java", current_editor);
                                initTheme("java", current_editor);
                                initSymbolBar("java");
                            }));

                    new HxPopupMenu(getContext(), button_language)
                            .addItem(items.toArray(new HxMenuItem[0]))
                            .show();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(undo_button)//
                .text("撤销")//
                .click(() -> {
                    // Undo and redo act on whichever editor is current when the button is pressed,
                    // because the field is read at click time.
                    current_editor.undo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_redo)//
                .text("重做")//
                .click(() -> {
                    current_editor.redo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_last)//
                .text("↑")//
                .click(() -> {
                    current_editor.redo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_next)//
                .text("↓")//
                .click(() -> {
                    current_editor.redo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_more)//
                .text("...")//
                .click(() -> {
                    current_editor.redo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_replace)//
                .text("替换")//
                .click(() -> {
                    current_editor.redo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;
        new TextViewAttrTool(button_replace_all)//
                .text("全部")//
                .click(() -> {
                    current_editor.redo();
                })//
                .textSize(15)//
                .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                .waterRippleBackground(true)//
                .gravity(Gravity.CENTER)//
        ;

        // GONE removes the search row, the replace row and the divider between them from layout,
        // so they take no space.
        layout_search.setVisibility(View.GONE);
        layout_replace.setVisibility(View.GONE);
        line2.setVisibility(View.GONE);

        // The first editor is the untitled buffer. It is not added to editors, so currentIndex
        // stays -1 until a file becomes a tab.
        layout_editor.addView(current_editor = buildEditor(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content view is set before language and theme are applied to the attached editor.
        setContentView(root);
        initLanguage(temp_lang, current_editor);
        initSymbolBar(temp_lang);
        initTheme(temp_lang, current_editor);
    }

    /**
     * Writes each editor's text to the file at the same index and shows one toast at the end. An
     * empty list returns early with no toast.
     */
    public void saveAll() {
        if (editors.size() == 0) return;
        for (int i = 0; i < editors.size(); i++) {
            String text = editors.get(i).getText().toString();
            File file = files.get(i);
            FileUtils.writeString(file, text);
        }
        postText("保存成功");
    }

    /**
     * Removes the current tab from all three lists, then shows a neighbour. With three tabs,
     * closing index 2 clamps index to 1, the new last tab, while closing index 0 keeps index 0,
     * which is now the former second tab.
     */
    public void closeCurrent(int position) {
        int index = currentIndex();

        editors.remove(index);
        files.remove(index);
        languages.remove(index);
        // The adapter is told about the removal after the lists shrink, so its count already
        // matches.
        adp_tag_bar.notifyItemRemoved(index);

        String lang = "text";
        CodeEditor editor;

        if (editors.size() > 0) {
            if (index >= editors.size()) {
                index = editors.size() - 1;
            }
            lang = languages.get(index);
            editor = editors.get(index);
            // The rebind runs on a later layout pass, after replaceEditor has made this editor
            // current, so the neighbour tag draws highlighted.
            adp_tag_bar.notifyItemChanged(index);
        } else {
            // Closing the last tab leaves a fresh plain-text untitled editor with no file yet.
            open = null;
            // temp_lang is reset to "text" in the same call that applies the language, so the
            // untitled state persists as plain text.
            editor = buildEditor();
            initLanguage(temp_lang = "text", editor);
            initTheme("text", editor);
        }
        // replaceEditor detaches the closed editor, which is no longer in any list.
        replaceEditor(editor);
        initSymbolBar(lang);
    }

    /**
     * Keeps only the current tab. The shown editor stays the same, so no swap is needed.
     */
    public void closeOther(int position) {
        int index = currentIndex();

        int itemCount = adp_tag_bar.getItemCount();
        // With one tag there is nothing else to close.
        if (itemCount == 1) return;
        // Removing the head index times shifts the kept tab to position 0.
        for (int i = 0; i < index; i++) {
            editors.remove(0);
            files.remove(0);
            languages.remove(0);
        }
        // Everything after position 0 is then dropped until only the kept tab remains.
        while (editors.size() > 1) {
            editors.remove(1);
            files.remove(1);
            languages.remove(1);
        }
        // The first range takes the tags before the kept one; the second takes the rest after it.
        // E.g. five tags, kept at index 2: two are removed from 0, then two from 1.
        if (index > 0) {
            adp_tag_bar.notifyItemRangeRemoved(0, index);
            adp_tag_bar.notifyItemRangeRemoved(1, itemCount - index - 1);
        } else {
            adp_tag_bar.notifyItemRangeRemoved(1, itemCount - 1);
        }
    }

    /**
     * Empties every tab and goes back to a single plain-text untitled editor.
     */
    public void closeAll() {
        // The count is read before the lists are cleared, because the notification needs the old
        // size.
        int itemCount = adp_tag_bar.getItemCount();
        editors.clear();
        files.clear();
        languages.clear();
        adp_tag_bar.notifyItemRangeRemoved(0, itemCount);
        open = null;
        // replaceEditor sets current_editor to the new editor, so the following calls configure
        // that editor.
        replaceEditor(buildEditor());
        initLanguage(temp_lang = "text", current_editor);
        initTheme("text", current_editor);
        initSymbolBar("text");
    }

    /**
     * Creates one editor at text size 18, pinch-scalable between 14sp and 40sp converted to
     * pixels, with a completion list adapter. Its language and theme are applied later by the
     * caller.
     */
    private CodeEditor buildEditor() {
        CodeEditor editor = new CodeEditor(getContext());
        editor.setTextSize(18);
        editor.setScaleTextSizes(spTopx(14), spTopx(40));
        editor.setAutoCompletionItemAdapter(new EditorCompletionAdapter() {
            @Override
            public int getItemHeight() {
                // Each completion row is 44dp tall.
                return dip2px(44);
            }

            @Override
            protected View getView(int position, View view, ViewGroup parent, boolean isCurrentCursorPosition) {
                // A recycled row view is reused, and the layout is inflated only when there is
                // none.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.default_completion_result_item, parent, false);
                }
                CompletionItem item = getItem(position);
                TextView label = view.findViewById(R.id.result_item_label);
                label.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(item.label);
                String prefix = getPrefix();
                // Finds the typed prefix in the label regardless of case and colours that run. For
                // the label "ArrayList" and the prefix "list", start is 5 and the span covers 5 to
                // 9.
                int start = TextUtils.indexOf(item.label.toLowerCase(Locale.ROOT), prefix.toLowerCase(Locale.ROOT));
                if (start != -1) {
                    spannable.setSpan(new ForegroundColorSpan(ColorUtils.getColorPrimary(getContext())), start, start + prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                label.setText(spannable);
                TextView desc = view.findViewById(R.id.result_item_desc);
                desc.setText(item.desc);
                // The row is tagged with its position in the list.
                view.setTag(position);
                if (isCurrentCursorPosition) {
                    // The row under the completion cursor gets a faint dark tint, and the others
                    // are cleared because views are recycled.
                    view.setBackgroundColor(0x20000000);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                // The icon is taken from the item and may differ per row.
                ImageView image = view.findViewById(R.id.result_item_image);
                image.setImageDrawable(item.icon);
                return view;
            }
        });
        return editor;
    }

    /**
     * Maps a language key to an EditorLanguage. Both "text" and any key not listed pass null to
     * the editor.
     */
    public void initLanguage(String lang, CodeEditor editor) {
        EditorLanguage language = null;
        // This switch has no default, so language stays null for unknown keys.
        switch (lang) {
            case "text":
                language = null;
                break;
            case "java":
                language = new JavaLanguage();
                break;
            case "xml":
                language = new XmlLanguage();
                break;
            case "html":
                language = new HTMLLanguage();
                break;
        }
        editor.setEditorLanguage(language);
    }

    /**
     * Unknown keys fall to the plain scheme. All three branches set the same base slots from the
     * app theme; the java scheme adds LITERAL,
     * IDENTIFIER and KEYWORD.
     */
    public void initTheme(String lang, CodeEditor editor) {
        EditorColorScheme scheme = null;
        switch (lang) {
            case "text":
            // Default shares the plain branch, so any key other than java, xml or html gets this
            // scheme.
            default:
                scheme = new EditorColorScheme();
                scheme.setColor(EditorColorScheme.LINE_NUMBER_CURRENT, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LINE_NUMBER, ColorUtils.getTextColorHint(getContext()));
                scheme.setColor(EditorColorScheme.LINE_DIVIDER, ColorUtils.getTextColorHint(getContext()));
                scheme.setColor(EditorColorScheme.COMPOSING_UNDERLINE, Color.TRANSPARENT);
                // A faint white tint marks the current line in dark mode and a faint black one in
                // light mode.
                scheme.setColor(EditorColorScheme.CURRENT_LINE, ViewUtils.isDarkMode(getContext()) ? 0x10ffffff : 0x10000000);
                scheme.setColor(EditorColorScheme.SELECTION_HANDLE, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.SELECTION_INSERT, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, Color.TRANSPARENT);
                scheme.setColor(EditorColorScheme.OPERATOR, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.WHOLE_BACKGROUND, ColorUtils.getWindowBackgroundColor(getContext()));
                scheme.setColor(EditorColorScheme.TEXT_NORMAL, ColorUtils.getTextColorPrimary(getContext()));
                break;
            case "java":
                // Starts from SchemeDarcula and overrides its base slots with colours from the app
                // theme.
                scheme = new SchemeDarcula();
                scheme.setColor(EditorColorScheme.LINE_NUMBER_CURRENT, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LINE_NUMBER, ColorUtils.getTextColorHint(getContext()));
                scheme.setColor(EditorColorScheme.LINE_DIVIDER, ColorUtils.getTextColorHint(getContext()));
                scheme.setColor(EditorColorScheme.COMPOSING_UNDERLINE, Color.TRANSPARENT);
                scheme.setColor(EditorColorScheme.CURRENT_LINE, ViewUtils.isDarkMode(getContext()) ? 0x10ffffff : 0x10000000);
                scheme.setColor(EditorColorScheme.SELECTION_HANDLE, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.SELECTION_INSERT, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, Color.TRANSPARENT);
                // KEYWORD and LITERAL take a dark-mode or light-mode colour.
                scheme.setColor(EditorColorScheme.KEYWORD, ViewUtils.isDarkMode(getContext()) ? 0xff5690ff : 0xff263e6c);
                scheme.setColor(EditorColorScheme.IDENTIFIER, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LITERAL, ViewUtils.isDarkMode(getContext()) ? 0xff587d35 : 0xff4f6e30);
                scheme.setColor(EditorColorScheme.OPERATOR, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.WHOLE_BACKGROUND, ColorUtils.getWindowBackgroundColor(getContext()));
                scheme.setColor(EditorColorScheme.TEXT_NORMAL, ColorUtils.getTextColorPrimary(getContext()));
                break;
            case "xml":
            case "html":
                // Xml and html share XmlScheme with the same base overrides.
                scheme = new XmlScheme();
                scheme.setColor(EditorColorScheme.LINE_NUMBER_CURRENT, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LINE_NUMBER, ColorUtils.getTextColorHint(getContext()));
                scheme.setColor(EditorColorScheme.LINE_DIVIDER, ColorUtils.getTextColorHint(getContext()));
                scheme.setColor(EditorColorScheme.COMPOSING_UNDERLINE, Color.TRANSPARENT);
                scheme.setColor(EditorColorScheme.CURRENT_LINE, ViewUtils.isDarkMode(getContext()) ? 0x10ffffff : 0x10000000);
                scheme.setColor(EditorColorScheme.SELECTION_HANDLE, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.SELECTION_INSERT, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND, ColorUtils.getColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, Color.TRANSPARENT);
                scheme.setColor(EditorColorScheme.OPERATOR, ColorUtils.getTextColorPrimary(getContext()));
                scheme.setColor(EditorColorScheme.WHOLE_BACKGROUND, ColorUtils.getWindowBackgroundColor(getContext()));
                scheme.setColor(EditorColorScheme.TEXT_NORMAL, ColorUtils.getTextColorPrimary(getContext()));
                break;
        }
        // The scheme is built fresh for each call and handed to the given editor.
        editor.setColorScheme(scheme);
    }

    /**
     * Rebuilds the symbol row. symbols holds what is inserted and symbols_text holds what is
     * shown, paired by index, so the first entry inserts four spaces but shows an arrow.
     */
    public void initSymbolBar(String lang) {
        symbol_list.removeAllViews();

        String[] symbols = null;
        String[] symbols_text = null;
        switch (lang) {
            // Default covers text and java. Xml and html put markup characters first.
            default:
                symbols = new String[]{//
                        "    ", "(", ")", ".", ",", "=", ";", "\"", "\\", "{", "}", "[", "]", ":",//
                        "+", "-", "*", "/", "@", "'", "<", ">", "!", "|", "&", "?", "%", "^"//
                };
                symbols_text = new String[]{//
                        "→", "(", ")", ".", ",", "=", ";", "\"", "\\", "{", "}", "[", "]", ":",//
                        "+", "-", "*", "/", "@", "'", "<", ">", "!", "|", "&", "?", "%", "^"//
                };
                break;
            case "xml":
            case "html":
                symbols = new String[]{//
                        "    ", "<", ">", "/", "=", "\"", "?", "!", "(", ")", ".", ",", ";", "\\", "{", "}", "[",//
                        "]", ":", "+", "-", "*", "@", "'", "|", "&", "%", "^"//
                };
                symbols_text = new String[]{//
                        "→", "<", ">", "/", "=", "\"", "?", "!", "(", ")", ".", ",", ";", "\\", "{", "}",//
                        "[", "]", ":", "+", "-", "*", "@", "'", "|", "&", "%", "^"//
                };
                break;
        }

        // i walks symbols_text in step with the loop over symbols. Both arrays must keep equal
        // length.
        int i = 0;
        for (String symbol : symbols) {
            TextView symbol_view = new TextView(getContext());
            new TextViewAttrTool(symbol_view)//
                    .text(symbols_text[i++])//
                    .paddingDP(18, 0, 18, 0)//
                    .gravity(Gravity.CENTER)//
                    .singleLine(true)//
                    .textSize(15)//
                    .textColor(ColorUtils.getTextColorPrimary(getContext()))//
                    .waterRippleBackground(true)//
                    .click(() -> {
                        // Reads current_editor when clicked, not when built, so the row types into
                        // whichever tab is shown at that moment.
                        Content text = current_editor.getText();
                        Cursor cursor = current_editor.getCursor();
                        // The selection range is replaced by the symbol. With an empty selection
                        // the left and right ends coincide, so this is a plain insert.
                        text.replace(//
                                cursor.getLeftLine(), cursor.getLeftColumn(),  //
                                cursor.getRightLine(), cursor.getRightColumn(), //
                                symbol //输入的符号
                        );
                        // brackets and quotes get their closing partner, the cursor stays between them
                        String symbol_right = null;
                        switch (symbol) {
                            case "{":
                                symbol_right = "}";
                                break;
                            case "[":
                                symbol_right = "]";
                                break;
                            case "(":
                                symbol_right = ")";
                                break;
                            case "<":
                                symbol_right = ">";
                                break;
                            case "\"":
                                symbol_right = "\"";
                                break;
                            case "'":
                                symbol_right = "'";
                                break;
                        }
                        // For brackets and quotes, the partner is inserted at the cursor and both
                        // cursor ends are set one column left of where the left column then reads.
                        // If it reads 6 after the insert, both ends go to 5.
                        if (symbol_right != null) {
                            text.insert(//
                                    cursor.getLeftLine(), cursor.getLeftColumn(), //
                                    symbol_right //
                            );
                            int col = cursor.getLeftColumn() - 1;
                            cursor.setLeft(cursor.getLeftLine(), col);
                            cursor.setRight(cursor.getLeftLine(), col);
                        }
                    });
            symbol_list.addView(symbol_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Adds a tab for an existing regular file and makes it current. A path that is missing or not
     * a plain file does nothing.
     */
    public void openFile(String file_path) {
        File file = new File(file_path);
        if (file.exists() && file.isFile()) {
            files.add(file);
            // The language comes from the file suffix and is stored in the same slot index as the
            // file.
            String lang = getLanguageForFile(file);
            languages.add(lang);
            CodeEditor editor = buildEditor();
            editors.add(editor);
            editor.setText(FileUtils.readString(file));
            // The outgoing editor hides the keyboard and collapses its selection to the left end
            // before it is detached.
            current_editor.hideSoftInput();
            current_editor.setSelection(current_editor.getCursor().getLeftLine(), current_editor.getCursor().getLeftColumn());
            // When the outgoing editor is the untitled one, detaching it drops it, because it is
            // in no list.
            layout_editor.removeView(current_editor);
            current_editor = editor;
            layout_editor.addView(editor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            initLanguage(lang, editor);
            initTheme(lang, editor);
            initSymbolBar(lang);
            // Only the old highlight is cleared here. The new tag highlights when it binds, since
            // its editor is already current.
            if (current_select_tag != null) {
                current_select_tag.setBackgroundColor(Color.TRANSPARENT);
                current_select_tag.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
            }
            // The new tab is always appended, so its position is the last index.
            adp_tag_bar.notifyItemInserted(files.size() - 1);
        }
    }

    /**
     * Swaps the shown editor. Both the old and the new editor are detached from any parent first,
     * because Android throws when adding a view that already has a parent.
     */
    public void replaceEditor(CodeEditor new_editor) {
        layout_editor.removeAllViews();
        if (current_editor != null) {
            // The outgoing editor hides the keyboard and collapses its selection so that it does
            // not keep a visible range or focus.
            current_editor.hideSoftInput();
            current_editor.setSelection(current_editor.getCursor().getLeftLine(), current_editor.getCursor().getLeftColumn());
            if (current_editor.getParent() != null) {
                ((ViewGroup) current_editor.getParent()).removeView(current_editor);
            }
        }
        current_editor = new_editor;
        if (new_editor.getParent() != null) {
            ((ViewGroup) new_editor.getParent()).removeView(new_editor);
        }
        layout_editor.addView(new_editor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns -1 when the current editor is the untitled buffer, which is not in editors.
     */
    private int currentIndex() {
        return editors.indexOf(current_editor);
    }

    @Override
    public void onSaveData(Map<String, Object> data) {
        saveAll();
        int index = currentIndex();
        if (index != -1) {
            List<String> file_paths = new ArrayList<>();
            List<String> file_langs = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                file_paths.add(files.get(i).getAbsolutePath());
                file_langs.add(languages.get(i));
            }
            data.put("langs", file_langs);
            data.put("files", file_paths);
        } else {
            data.put("text", current_editor.getText().toString());
            data.put("lang", temp_lang);
        }
        data.put("current", index);
        super.onSaveData(data);
    }

    @Override
    public void onRestoreData(Map<String, Object> data) {
        // The stored "current" value chooses which set of keys to read back.
        int current_index = (Integer) data.get("current");
        // The lists are cleared before rebuilding. The adapter is refreshed after they are filled
        // again.
        editors.clear();
        files.clear();
        languages.clear();
        if (current_index != -1) {
            List<String> file_langs = (List<String>) data.get("langs");
            List<String> file_paths = (List<String>) data.get("files");
            for (int i = 0; i < file_paths.size(); i++) {
                // Each tab gets a fresh editor with its file re-read from disk and its saved
                // language applied.
                CodeEditor editor = buildEditor();
                File file = new File(file_paths.get(i));
                files.add(file);
                editor.setText(FileUtils.readString(file));
                String lang = file_langs.get(i);
                languages.add(lang);
                editors.add(editor);
                initLanguage(lang, editor);
                initTheme(lang, editor);
            }
            // Clamps current_index in case fewer paths were restored than the saved index expects.
            if (current_index >= editors.size()) {
                current_index = editors.size() - 1;
            }
            // file_langs holds the same keys that were just copied into languages, so this matches
            // the chosen tab.
            initSymbolBar(file_langs.get(current_index));
            replaceEditor(editors.get(current_index));
            // Rebinds every tag so the highlight follows the newly current editor.
            adp_tag_bar.notifyItemRangeChanged(0, adp_tag_bar.getItemCount());
        } else {
            // The untitled case writes into the editor created in onCreate, which must therefore
            // have run first.
            current_editor.setText((String) data.get("text"));
            initLanguage(temp_lang = (String) data.get("lang"), current_editor);
            initTheme(temp_lang, current_editor);
            initSymbolBar(temp_lang);
        }
        super.onRestoreData(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker delivers no intent, so there is nothing to handle.
        if (data == null) return;
        if (requestCode == CODE_OPEN_FILE) {
            // A document with no resolvable path is ignored like a missing file.
            String file_path = FileUtils.getFilePathForIntent(getContext(), data);
            if (file_path != null) openFile(file_path);
        } else if (requestCode == CODE_SAVE_FILE) {
            // The untitled text is written through the ContentResolver to the chosen document, and
            // try-with-resources closes the stream.
            Uri uri = data.getData();
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                String text = current_editor.getText().toString();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                writer.write(text);
                writer.flush();
                writer.close();
                out.close();
                postText("保存成功");
            } catch (Throwable e) {
                postText("保存失败：" + e.toString());
            }
            // The untitled editor is then registered as a tab for the saved document. If its path
            // cannot be resolved, new File with null throws, and open is reset to null.
            try {
                open = new File(FileUtils.getFilePathForIntent(getContext(), data));
                files.add(open);
                String lang = getLanguageForFile(open);
                languages.add(lang);
                // The same editor object already on screen joins the list, so no view swap is
                // needed.
                editors.add(current_editor);
                initLanguage(lang, current_editor);
                initTheme(lang, current_editor);
                initSymbolBar(lang);
                adp_tag_bar.notifyItemInserted(files.size() - 1);
            } catch (Throwable e) {
                open = null;
            }
        } else if (requestCode == CODE_SAVE_FILE_AS) {
            // Save-as writes a copy of the current text to the chosen document and does not add a
            // tab or change open.
            Uri uri = data.getData();
            try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
                String text = current_editor.getText().toString();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                writer.write(text);
                writer.flush();
                writer.close();
                out.close();
                postText("保存成功");
            } catch (Throwable e) {
                postText("保存失败：" + e.toString());
            }
        }
    }

    /**
     * Maps a suffix to a language key. Both html and htm map to html, and anything unlisted
     * becomes text.
     */
    private String getLanguageForFile(File file) {
        switch (FileUtils.getFileSuffix(file)) {
            case "xml":
                return "xml";
            case "html":
            case "htm":
                return "html";
            case "java":
                return "java";
            default:
                return "text";
        }
    }

}
