/*
 * A RecyclerView holder with a name-to-view map. Callers put child views under names, then fetch
 * them typed.
 */
package com.welvaria.widget.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * ViewHolder whose child views are stored and looked up by name.
 */
public class HxViewHolder extends RecyclerView.ViewHolder {

    private HashMap<String, View> views = new HashMap<>();

    public HxViewHolder(View itemView) {
        super(itemView);
    }

    public View getRootView() {
        return itemView;
    }

    public HxViewHolder put(String name, View view) {
        views.put(name, view);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V get(String name) {
        // An unchecked cast: a wrong V fails at the caller, and a name never put gives null.
        return (V) views.get(name);
    }
}
