/*
 * Page with a built-in top bar holding back, title, window and menu buttons above a FrameLayout
 * content area. Both onCreate overloads build this frame, so its view fields are null until
 * onCreate has run. setContentView is overridden so that subclass content goes into slot 0 of the
 * content area, while only the frame layout itself reaches the Activity. The menu button stays
 * hidden until addMenu adds items, and items are then reported through onMenuItemClick.
 */
package com.welvaria.page.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.welvaria.R;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.menu.HxMenuItem;
import com.welvaria.widget.menu.HxPopupMenu;

public class HxPage extends BasePage {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both onCreate overloads build the frame, so a host calling either one gets the full
		// layout.
		create();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		create();
	}
	
// ================= UI布局 ================
	
	private void create() {
		// Vertical stack: a 56dp top bar, then contentLayout filling the rest.
		layout = new LinearLayout(getContext());
		CardView layout_top = new CardView(getContext());
		LinearLayout layout_top_layer2 = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout_top.setCardElevation(0);
		layout_top.setRadius(0);
		layout_top.setCardBackgroundColor(ColorUtils.getColorPrimary(getContext()));
		layout_top_layer2.setGravity(Gravity.CENTER_VERTICAL);
		
		// 14dp of padding on each side of a 56dp square button leaves a 28dp icon area (56 -
		// 2*14).
		int dip14 = ViewUtils.dip2px(getContext(), 14);
		back = new ImageView(getContext());
		back.setImageDrawable(getApplication().getDrawable(R.drawable.back));
		back.setColorFilter(Color.WHITE);
		back.setPadding(dip14, dip14, dip14, dip14);
		
		// A tap goes to the overridable onBackClick, while the long press below calls endPage
		// directly and skips onBack.
		new ViewAttrTool(back).circleWaterRippleBackground(true).click( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackClick(v);
					}
				});
				
		back.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						endPage();
						return true;
					}
				
				});
				
				
				
		title = new TextView(getContext());
		// Default title until setTitle is called.
		pageTitle = "页面";
		title.setText(pageTitle);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(15);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		
		menu = new ImageView(getContext());
		menu.setImageDrawable(getApplication().getDrawable(R.drawable.menu));
		menu.setColorFilter(Color.WHITE);
		menu.setPadding(dip14, dip14, dip14, dip14);
		// INVISIBLE rather than GONE keeps the 56dp slot, so the title's position does not change.
		menu.setVisibility(View.INVISIBLE);

		new ViewAttrTool(menu).circleWaterRippleBackground(true).click(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The popup is shown before the onMenuClick hook runs.
						menu_window.show();
						onMenuClick(v);
					}

				});

		window = new ImageView(getContext());
		window.setImageDrawable(getApplication().getDrawable(R.drawable.window));
		window.setColorFilter(Color.WHITE);
		window.setPadding(dip14, dip14, dip14, dip14);
		// Reads the static flag once, when the page is built.
		window.setVisibility(multi_window_mode ? View.VISIBLE : View.INVISIBLE);

		new ViewAttrTool(window).circleWaterRippleBackground(true).click(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new PageManager(getContext()).show(v);
					}

				});
				
				
		layout_top_layer2.addView(back, new LinearLayout.LayoutParams(ViewUtils.dip2px(getContext(), 56), ViewUtils.dip2px(getContext(), 56)));
		layout_top_layer2.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout_top_layer2.addView(window, new LinearLayout.LayoutParams(ViewUtils.dip2px(getContext(), 56), ViewUtils.dip2px(getContext(), 56)));
		layout_top_layer2.addView(menu, new LinearLayout.LayoutParams(ViewUtils.dip2px(getContext(), 56), ViewUtils.dip2px(getContext(), 56)));
		layout_top.addView(layout_top_layer2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		layout.addView(layout_top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(getContext(), 56)));
		contentLayout = new FrameLayout(getContext());
		layout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The title has weight 1 between back (56dp) on the left and window plus menu (56 + 56 =
		// 112dp) on the right. The 56dp left margin makes the left side 112dp too, so the centered
		// text sits mid-bar.
		new ViewAttrTool(title).marginLeftDP(56);
		setStatusBarColor(ColorUtils.getColorPrimary(getContext()));
		// Passing the root layout itself takes the super branch of the override below, which
		// installs it on the Activity.
		setContentView(layout);
		new ViewAttrTool(layout).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.MATCH_PARENT);

		// Popup anchored on the menu button; a tapped item dismisses the popup and then reaches
		// onMenuItemClick.
		menu_window = new HxPopupMenu(getContext(), menu);
		menu_window.setOnItemClickListener(new HxPopupMenu.OnItemClickListener() {

					@Override
					public void onClick(HxPopupMenu menu, HxMenuItem item) {
						menu_window.dismiss();
						onMenuItemClick(item);
					}

				});
	}
	
	@Override
	public void onReattach(Context context) {
		super.onReattach(context);
		// A newly attached Activity has its own window, so the status bar colour is applied again.
		setStatusBarColor(ColorUtils.getColorPrimary(getContext()));
	}
	
	public void setTitle(String text){
		pageTitle = text;
		// Valid only after onCreate, because title is created there.
		title.setText(text);
	}
	
	public String getTitle(){
		return pageTitle;
	}
	
	public void onBackClick(View view){
		onBack();
	}
 
	public void addMenu(HxMenuItem...items) {
		// The first call reveals the menu button.
		menu.setVisibility(View.VISIBLE);
		for(HxMenuItem item : items){
			menu_window.addItem(item);
		}
	}

	@Override
	public void setCanMultiWindow(boolean canMultiWindow) {
		super.setCanMultiWindow(canMultiWindow);
		// GONE, unlike the initial INVISIBLE, frees the 56dp slot, so the title widens.
		window.setVisibility(canMultiWindow ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setContentView(View view) {
		// Only the root layout is handed to BasePage; any other view becomes page content.
		if(view != layout){
			// Content always sits at index 0, so that index is replaced. If addLayout ran before
			// any content was set, the view at index 0 is the one it added, and that view is
			// removed.
			if(contentLayout.getChildCount() > 0){
				contentLayout.removeViewAt(0);
			}
			contentLayout.addView(view, 0);
			new ViewAttrTool(view).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.MATCH_PARENT);
		}else{
			super.setContentView(view);
		}
	}
	
	public void addLayout(View view){
		// A FrameLayout draws later children on top, so these views overlay the content at index
		// 0.
		contentLayout.addView(view);
		new ViewAttrTool(view).width(ViewGroup.LayoutParams.WRAP_CONTENT).height(ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public void addLayout(View view,FrameLayout.LayoutParams params){
		contentLayout.addView(view,params);
	}
	
	public void removeLayout(View view){
		contentLayout.removeView(view);
	}
	
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent and not attached, then routed through setContentView(View) into
		// contentLayout.
		setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null,false));
	}

	public HxPopupMenu getMenu() {
		return menu_window;
	}
	
	public LinearLayout getPageLayout(){
		return layout;
	}
	
	public FrameLayout getPageContentLayout(){
		return contentLayout;
	}
	
	@Override
	public View getContentView(){
		// Returns whatever is at index 0 of the content area. If that is empty, it falls back to
		// the stored view, which create sets to the whole page layout.
		if(contentLayout.getChildCount() > 0){
			return contentLayout.getChildAt(0);
		}
		return super.getContentView();
	}
	
	
	public void onMenuClick(View v){}
	
	public void onMenuItemClick(HxMenuItem item){}

	/**
	 * Root of the page: the top bar card followed by contentLayout.
	 */
	private LinearLayout layout;
	private ImageView back;
	private TextView title;
	/**
	 * Holds the content view at index 0 and any overlays added by addLayout.
	 */
	private FrameLayout contentLayout;
	private ImageView menu;
	private ImageView window;
	private HxPopupMenu menu_window;
	private String pageTitle;

}
