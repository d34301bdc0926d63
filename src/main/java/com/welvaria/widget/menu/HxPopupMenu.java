/*
 * Builds a dropdown menu in a PopupWindow: a card holding a RecyclerView whose adapter draws the
 * shared list of HxMenuItem rows. Callers add items, then call show() to open below the anchor
 * view or show(lx, ly) to open at a given point. Width and position are computed at show time and
 * clamped to the screen. Tapping a row dismisses the menu. A leaf item then fires its own listener
 * and the menu-level listener. An item with children instead opens a new HxPopupMenu for them in
 * the same place, and that submenu forwards its selections to this menu's listener.
 */
package com.welvaria.widget.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.R;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.drawable.DrawableUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HxPopupMenu
{

	private List<HxMenuItem> list;
	private PopupWindow window;
	private LinearLayout root_layout;
	private Context context;
	private RecyclerView rv;
	private View toView;
	private FrameLayout frameLayout;
	private LinearLayoutManager layoutManager;
	private RecyclerView.Adapter adapter;
	private Context attachContext;
	/**
	 * Last point passed to show(int, int). Both -1 means the menu was last opened under toView by
	 * show(), and submenus repeat whichever way was used.
	 */
	private int lx = -1, ly = -1;
	private OnItemClickListener onItemClickListener;


	public HxPopupMenu(final Context context, View toView)
	{
		this.toView = toView;
		this.context = context;
		// Defaults to the construction context and can be replaced by setAttachContext. It is only
		// used to load the row arrow drawable.
		this.attachContext = context;
		window = new PopupWindow(context);
		rv = new RecyclerView(context);
		root_layout = new LinearLayout(context);
		// CardView is a FrameLayout, so it fits this field, and it draws the elevation shadow set
		// at the end of the constructor.
		frameLayout = new CardView(context);
		layoutManager = new LinearLayoutManager(context);
		list = new ArrayList<HxMenuItem>();
		adapter = new RecyclerView.Adapter() {
			@Override
			public int getItemCount() {
				return list.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
				final MenuViewHolder holder = (MenuViewHolder) viewHolder;
				final LinearLayout r = holder.get("r");
				final ImageView img = holder.get("img");
				final ImageView img2 = holder.get("img2");
				final TextView tv = holder.get("tv");
				final HxMenuItem item = list.get(position);
				tv.setText(item.title());
				Drawable draw = item.icon();
				img.setImageDrawable(draw);
				// Rows without an icon hide the image entirely and give the text a 12dp left
				// margin instead, so the text does not touch the card edge.
				img.setVisibility(draw == null ? View.GONE : View.VISIBLE);
				img2.setVisibility(item.length() > 0 ? View.VISIBLE : View.GONE);
				new ViewAttrTool(tv).marginLeftDP(draw == null ? 12 : 0);
				// Only rows with children get a long-press, which picks the parent item itself and
				// fires both listeners, because a plain tap on such a row opens the submenu
				// instead. Other rows clear it, since a recycled holder may still carry one.
				if (item.length() > 0) {
					r.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								dismiss();
								if (item.onClickListener != null) {
									item.onClickListener.onClick(item);
								}
								if (onItemClickListener != null) {
									onItemClickListener.onClick(HxPopupMenu.this, item);
								}
								return true;
							}
						});
				} else {
					r.setOnLongClickListener(null);
				}
				r.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismisses first, so this menu is gone before a submenu opens or a
							// listener runs.
							dismiss();
							if (item.length() > 0) {
								//有子菜单
								HxPopupMenu subMenu = new HxPopupMenu(context, toView);
								subMenu.addItem(item.getItems());
								subMenu.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onClick(HxPopupMenu parent, HxMenuItem item) {
											if (onItemClickListener != null) {
												onItemClickListener.onClick(parent, item);
											}
										}
									});
								// Opens the submenu the way this menu was last opened: below
								// toView, or at the stored point.
								if (lx == -1 && ly == -1)
									subMenu.show();
								else {
									subMenu.show(lx, ly);
								}
							} else {
								//无子菜单
								if (item.onClickListener != null) {
									item.onClickListener.onClick(item);
								}
								if (onItemClickListener != null) {
									onItemClickListener.onClick(HxPopupMenu.this, item);
								}
							}
						}
					});
				// Posted so it runs after layout, when rv has a width. Each row is then pinned to
				// the list's full width so ripples and taps span the whole card.
				r.post(new Runnable() {
						@Override
						public void run() {
							new ViewAttrTool(r).width(rv.getWidth()).height(ViewGroup.LayoutParams.WRAP_CONTENT);
						}
					});
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				HashMap<String, View> map = new HashMap<>();
				LinearLayout r = new LinearLayout(context);
				ImageView img = new ImageView(context);
				ImageView img2 = new ImageView(context);
				TextView tv = new TextView(context);
				// The row and both image boxes are 44dp high. The text is kept between 120dp and
				// 260dp wide, on a single line, and cut with an ellipsis.
				int hei = ViewUtils.dip2px(context, 44);
				r.addView(img);
				r.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				r.addView(img2);
				r.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hei));
				new ViewAttrTool(r).waterRippleForeground(true);
				new ViewAttrTool(img).width(hei).height(hei);
				new ViewAttrTool(img2).width(hei).height(hei);
				new TextViewAttrTool(tv).width(ViewGroup.LayoutParams.WRAP_CONTENT).height(hei).marginRightDP(12).minimumWidthDP(120).maxWidthDP(260).singleLine(true).textColor(ColorUtils.getTextColorPrimary(context)).gravity(Gravity.CENTER_VERTICAL);
				r.setGravity(Gravity.CENTER_VERTICAL);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				int dp = ViewUtils.dip2px(context, 8);
				img.setPadding(dp, dp, dp, dp);
				dp = ViewUtils.dip2px(context, 14);
				img2.setPadding(dp, dp, dp, dp);
				// The arrow is tinted to the primary text color. It stays hidden unless the bound
				// item has children.
				img2.setImageDrawable(DrawableUtils.setColorFilter(getAttachContext().getDrawable(R.drawable.right), ColorUtils.getTextColorPrimary(context)));

				map.put("r", r);
				map.put("img", img);
				map.put("img2", img2);
				map.put("tv", tv);

				return new MenuViewHolder(map);
			}
		};

		rv.setLayoutManager(layoutManager);
		rv.setAdapter(adapter);
		root_layout.addView(frameLayout);
		frameLayout.addView(rv);
		// Focusable and outside-touchable, so a touch outside the window closes it. The
		// transparent window background leaves only the card's rounded, stroked shape visible.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root_layout);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		root_layout.setMinimumHeight(ViewUtils.dip2px(context, 32));
		rv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		frameLayout.setElevation(ViewUtils.dip2px(context, 8));
		GradientDrawable draw = new GradientDrawable();
		draw.setColor(ColorUtils.getColorBackground(context));
		draw.setStroke(1, ColorUtils.getTextColorHint(context));
		draw.setCornerRadius(5);
		frameLayout.setBackground(draw);
		// The 4dp margins leave space around the card inside root_layout for its elevation shadow.
		new ViewAttrTool(frameLayout).marginsDP(4, 4, 4, 4).minimumHeightDP(44);
	}

	public PopupWindow getWindow() {
		return window;
	}

	public Context getContext() {
		return context;
	}

	public void setToView(View v) {
		this.toView = v;
	}

	public View getToView() {
		return toView;
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	/**
	 * Does nothing when the window is not showing, so rows can call it unconditionally.
	 */
	public void dismiss() {
		if (isShowing()) {
			window.dismiss();
		}
	}

	/**
	 * Resets the stored point so that submenus also open under toView. Width is 40% of the screen
	 * width, plus 32dp when any item has an icon. For example, a 1080px screen at 2x density gives
	 * 432+64=496px. An anchor at x=800 would overflow (1296>1080), so x is clamped to 584.
	 * Vertically, a menu that would pass the screen bottom is pushed up to end there: an anchor at
	 * y=1800 that is 100px tall, with a 300px menu on a 2000px screen, gives y=1700.
	 */
	public void show() {
		lx = -1;
		ly = -1;
		// Measured unconstrained before the window lays anything out, because the height is needed
		// for the bottom-edge check.
		root_layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int h = root_layout.getMeasuredHeight();//获得root_layout高度
		int[] xy = {0, 0};
		toView.getLocationInWindow(xy);

		int wid = (int)(0.4f * ViewUtils.getScreenWidth(toView.getContext()));
		boolean hasicon = false;
		for (int x=0;x < list.size();x++) {
			if (list.get(x).icon() != null) {
				hasicon = true;
				break;
			}
		}
		if (hasicon) {
			wid += ViewUtils.dip2px(context, 32);
		}
		int x = xy[0];
		if (x + wid > ViewUtils.getScreenWidth(toView.getContext())) {
			x = ViewUtils.getScreenWidth(toView.getContext()) - wid;
		}
		
		int y;
		
		if (xy[1] + toView.getHeight() + h > ViewUtils.getScreenHeight(toView.getContext())) {
			y = ViewUtils.getScreenHeight(toView.getContext()) - h;
		} else {
			y = xy[1] + toView.getHeight();
		}
		window.setWidth(wid);
		// Rebinds every row so that items added since the last show are displayed.
		adapter.notifyDataSetChanged();
		window.showAtLocation(toView, Gravity.TOP | Gravity.LEFT, x, y);
	}
	
	/**
	 * Same sizing and clamping as show(), but starting from the given window point. The point is
	 * stored so submenus open at it too.
	 */
	public void show(int lx, int ly) {
		this.lx = lx;
		this.ly = ly;
		root_layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int h = root_layout.getMeasuredHeight();//获得root_layout高度
		int wid = (int)(0.4f * ViewUtils.getScreenWidth(toView.getContext()));
		boolean hasicon = false;
		for (int x=0;x < list.size();x++) {
			if (list.get(x).icon() != null) {
				hasicon = true;
				break;
			}
		}
		if (hasicon) {
			wid += ViewUtils.dip2px(context, 32);
		}
		int x = this.lx;
		if (x + wid > ViewUtils.getScreenWidth(toView.getContext())) {
			x = ViewUtils.getScreenWidth(toView.getContext()) - wid;
		}
		int y;
		if (this.ly + toView.getHeight() + h > ViewUtils.getScreenHeight(toView.getContext())) {
			y = ViewUtils.getScreenHeight(toView.getContext()) - h;
		} else {
			y = this.ly + toView.getHeight();
		}
		window.setWidth(wid);
		adapter.notifyDataSetChanged();
		window.showAtLocation(toView, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * Appends in order without notifying the adapter; the next show() rebinds everything.
	 */
	public HxPopupMenu addItem(HxMenuItem... items) {
		for (HxMenuItem item:items) {
			list.add(item);
		}
		return this;
	}

	/**
	 * An index outside the list throws IndexOutOfBoundsException, as ArrayList.remove does.
	 */
	public HxPopupMenu remove(int index) {
		list.remove(index);
		return this;
	}

	public int length() {
		return list.size();
	}
	
	public HxPopupMenu setAttachContext(Context ctx) {
		this.attachContext = ctx;
		return this;
	}
	
	public Context getAttachContext() {
		return attachContext;
	}
	
	public HxPopupMenu setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		return this;
	}
	
	public interface OnItemClickListener {
		public void onClick(HxPopupMenu parent, HxMenuItem item);
	}



	/**
	 * Holds a row's views under the keys used in onCreateViewHolder, with "r" as the item view.
	 * get casts to whatever type the caller assigns, so an unknown key yields null and a wrong
	 * type fails with ClassCastException at the call site.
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
