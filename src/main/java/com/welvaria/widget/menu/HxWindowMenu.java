/*
 * Shows menu items as a two-column grid of icon-and-title cells inside the HxPopupWindow base,
 * centered over withView. The items are kept in a list that backs the grid adapter. A tap fires
 * the item's own listener and then the menu-level listener, and leaves the window open. show()
 * opens the menu with a short scale-in animation.
 */
package com.welvaria.widget.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.window.HxPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HxWindowMenu extends HxPopupWindow
{
	private View withView;
	private RecyclerView rv;
	private GridLayoutManager glm;
	private List<HxMenuItem> list;
	private RecyclerView.Adapter adapter;
	private OnItemClickListener onItemClickListener;
	private ScaleAnimation scaleAnim;

	public HxWindowMenu(final Context context, View withView)
	{
		super(context, withView);
		this.withView = withView;
		rv = new RecyclerView(context);
		// Two columns, each cell 144dp wide and 44dp high, as set in onCreateViewHolder.
		glm = new GridLayoutManager(context, 2);
		list = new ArrayList<HxMenuItem>();
		
		adapter = new RecyclerView.Adapter() {
			@Override
			public int getItemCount() {
				return list.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
				final MenuViewHolder holder = (MenuViewHolder)viewHolder;
				final LinearLayout r = holder.get("r");
				final ImageView img = holder.get("img");
				final TextView tv = holder.get("tv");
				final HxMenuItem item = list.get(position);
				tv.setText(item.title());
				// An item without an icon clears the image a reused row may still hold.
				if (item.icon() != null) {
					img.setImageDrawable(item.icon());
				} else {
					img.setImageDrawable(null);
				}
				// Tapping does not dismiss the window; only the two listeners run.
				r.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (item.onClickListener != null) {
							item.onClickListener.onClick(item);
						}
						
						if (onItemClickListener != null) {
							onItemClickListener.onClick(item);
						}
					}
				});
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				HashMap<String, View> map = new HashMap<>();
				LinearLayout r = new LinearLayout(context);
				ImageView img = new ImageView(context);
				TextView tv = new TextView(context);
				int hei = ViewUtils.dip2px(context, 44);
				int wid = ViewUtils.dip2px(context, 144);
				r.addView(img);
				r.addView(tv);
				new ViewAttrTool(r).width(wid).height(hei).waterRippleBackground(true);
				new ViewAttrTool(img).width(hei).height(hei);
				r.setGravity(Gravity.CENTER_VERTICAL);
				
				int dp = ViewUtils.dip2px(context, 12);
				img.setPadding(dp, dp, dp, dp);
				tv.setTextColor(ColorUtils.getTextColorPrimary(context));
				
				map.put("r", r);
				map.put("img", img);
				map.put("tv", tv);
				
				return new MenuViewHolder(map);
			}
			
		};
		rv.setLayoutManager(glm);
		rv.setAdapter(adapter);
		setView(rv);

	}

	@Override
	public void show(boolean hasAnim) {
		// Cancels an animation still running from an earlier show. On the first call no animation
		// exists yet, and the exception that follows is swallowed.
		try {
			scaleAnim.cancel();
		} catch (Throwable e) {
			
		}
		showAtLocation(withView,Gravity.CENTER,0,0);
		if (hasAnim) {
			// Measured so the scale pivot is the layout's center. The scale grows from 0 to 1 over
			// 100ms, and fill-after keeps it at full size once done.
			getLayout().measure(getWidth(), getHeight());
			scaleAnim = new ScaleAnimation(0, 1, 0, 1, getLayout().getMeasuredWidth() / 2, getLayout().getMeasuredHeight() / 2);
			scaleAnim.setDuration(100);
			scaleAnim.setFillAfter(true);
			getLayout().startAnimation(scaleAnim);
		}
	}

	@Override
	public void show() {
		// The no-argument form always animates.
		show(true);
	}
	
	public void addItem(HxMenuItem item) {
		// Appends without notifying the adapter, unlike remove.
		list.add(item);
	}
	
	public void remove(int itemindex) {
		// Removes the item and animates its row away. A bad index throws before the adapter is
		// told.
		list.remove(itemindex);
		adapter.notifyItemRemoved(itemindex);
	}
	
	public int length() {
		return list.size();
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}
	
	public interface OnItemClickListener {
		public void onClick(HxMenuItem item);
	}
	
	/**
	 * Same key-to-view holder as in HxPopupMenu, here with the keys r, img and tv.
	 */
	public static class MenuViewHolder extends RecyclerView.ViewHolder
	{
		public HashMap<String, View> map;

		public MenuViewHolder(HashMap<String, View> map)
		{
			super(map.get("r"));
			this.map = map;
		}

		@SuppressWarnings("unchecked")
		public <Obj extends View> Obj get(String name)
		{
			return (Obj)map.get(name);
		}
	}
}
