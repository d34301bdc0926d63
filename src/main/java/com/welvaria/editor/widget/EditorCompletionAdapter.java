package com.welvaria.editor.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvaria.editor.data.CompletionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the editor's completion list. The editor fills it with the items matching the typed
 * prefix; subclasses build each row.
 */
public abstract class EditorCompletionAdapter extends BaseAdapter {

    private List<CompletionItem> items = new ArrayList<>();
    private String prefix = "";
    /** the row a hardware Enter would commit */
    int current;

    /**
     * Height of one row in pixels; the list shows up to five rows.
     */
    public abstract int getItemHeight();

    /**
     * @param isCurrentCursorPosition whether this row is the one Enter would commit
     */
    protected abstract View getView(int position, View view, ViewGroup parent, boolean isCurrentCursorPosition);

    void setItems(String prefix, List<CompletionItem> items) {
        this.prefix = prefix;
        this.items = items;
        current = 0;
        notifyDataSetChanged();
    }

    /**
     * The word typed before the caret that the items match.
     */
    public String getPrefix() {
        return prefix;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CompletionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, position == current);
    }
}
