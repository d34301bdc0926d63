package com.welvaria.widget.menu;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of HxPopupMenu or HxWindowMenu. An item with child items opens them as a submenu.
 */
public class HxMenuItem {

    private CharSequence title;
    private List<HxMenuItem> items = new ArrayList<>();
    /**
     * Called by the menus before their own item listener.
     */
    public OnClickListener onClickListener;

    public HxMenuItem(CharSequence title) {
        this.title = title;
    }

    public static HxMenuItem from(CharSequence title) {
        return new HxMenuItem(title);
    }

    public HxMenuItem click(OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }

    public HxMenuItem add(HxMenuItem... children) {
        for (HxMenuItem item : children) {
            items.add(item);
        }
        return this;
    }

    public CharSequence title() {
        return title;
    }

    /**
     * Items have no icon; the menus show text only.
     */
    public Drawable icon() {
        return null;
    }

    public int length() {
        return items.size();
    }

    public HxMenuItem[] getItems() {
        return items.toArray(new HxMenuItem[0]);
    }

    public interface OnClickListener {
        public void onClick(HxMenuItem item);
    }
}
