/*
 * A screen for composing an HTTP GET or POST request and inspecting what comes back, built as a
 * two-page root pager: a request form and a response area. The form edits a URL, an optional
 * request body and two lists of name/value rows, which are sent as headers and as URL query
 * parameters. startGet and startPost read that shared state, build an OkHttp call and enqueue it.
 * Each successful callback goes through respond, which stores the body bytes in respond_data and
 * fills the text, HTML and image views on the UI thread. buildPage must run before onRestoreData,
 * because it creates the views and adapters that restore touches.
 */
package com.welvaria.pack.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvaria.R;
import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.api.AppRes;
import com.welvaria.box.pages.BrowserPage;
import com.welvaria.editor.widget.CodeEditor;
import com.welvaria.editor.widget.EditorColorScheme;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.button.HxButton;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.dialog.HxInputDialog;
import com.welvaria.widget.dialog.HxListDialog;
import com.welvaria.widget.layout.HxItemLayout;
import com.welvaria.widget.text.HxTextInputItemView;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkRequestPage extends HxPage 
{
	/**
	 * Slot 0 holds the request form and slot 1 the response area; the root pager adapter hands out
	 * these exact view objects, so both slots must be filled before the pager asks for a page.
	 */
	public String[] root_titles = new String[2];
	public View[] root_views = new View[2];

	public ViewPager pager_root;
	public TabLayout tab_root;
	
	public TabLayout tab_request;
	public ViewPager pager_request;
	public HxButton button_get;
	public HxButton button_post;
	public HxTextInputItemView edit_url;
	public TextView post_data;
	/**
	 * Each row is a two-element array of name then value; rows are shown as "name: value" and sent
	 * in list order, and the adapters find rows by identity, so entries are edited in place rather
	 * than replaced.
	 */
	public List<String[]> headers;
	/**
	 * Same row shape as headers, but each pair is appended to the request URL as a query parameter
	 * for both GET and POST.
	 */
	public List<String[]> parameters;
	public RecyclerView list_header;
	public RecyclerView list_parameter;
	public RecyclerView.Adapter<HxViewHolder> adp_header;
	public RecyclerView.Adapter<HxViewHolder> adp_parameter;

	public TabLayout tab_respond;
	public ViewPager pager_respond;
	public CodeEditor respond_text;

	public CodeEditor respond_html;
	public ImageView respond_image;
	public HxButton respond_file;
	
	/**
	 * URL text captured when a request starts; the HTML preview uses it as the page's base URL.
	 */
	public String request_url;
	/**
	 * Body of the most recent successful response; null until one arrives, and both the HTML
	 * preview and the Save button do nothing while it is null.
	 */
	public byte[] respond_data;

	/**
	 * Source of the POST body: a String from the text dialog, a File from the picker, or null for
	 * no body; startPost also accepts a byte array.
	 */
	public Object post_data_object;
	/**
	 * MIME type paired with post_data_object; the two are always set or cleared together, so a
	 * non-null body never lacks a type.
	 */
	public String post_data_type;
	
	/**
	 * Request code passed to FileUtils.selectFile and matched in onActivityResult to recognise the
	 * picked file.
	 */
	public static final int CODE_SELECT_FILE = 1;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		setTitle(App.langs.get("network_request"));
		LinearLayout layout = new LinearLayout(getContext());
		tab_root = new TabLayout(getContext());
		pager_root = new ViewPager(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tab_root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(pager_root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root_titles[0] = "请求";
		root_titles[1] = "响应";
		for (int i = 0; i < root_titles.length; i++)
			tab_root.addTab(tab_root.newTab().setText(root_titles[i]));
		setContentView(layout);

        tab_root.setupWithViewPager(pager_root);
        tab_root.setSelectedTabIndicatorColor(ColorUtils.getColorPrimary(getContext()));
		// The pages are built once and never inflated here: instantiateItem attaches the stored
		// view and returns it as its own key, destroyItem detaches it so it can be attached again
		// later, and isViewFromObject compares by identity.
		pager_root.setAdapter(new PagerAdapter() {
				@Override
				public Object instantiateItem(ViewGroup parent, int position)
				{
					parent.addView(root_views[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					return root_views[position];
				}

				@Override
				public void destroyItem(ViewGroup parent, int position, Object view)
				{
					parent.removeView((View) view);
				}

				@Override
				public int getCount()
				{
					return root_views.length;
				}

				@Override
				public CharSequence getPageTitle(int index)
				{
					return root_titles[index];
				}

				@Override
				public boolean isViewFromObject(View view, Object object)
				{
					return view == object;
				}

			});

		// Fills root_views; this runs before the pager is first laid out, so instantiateItem never
		// receives an empty slot.
		buildPage();
	}

	@Override
	public void onSaveData(Map<String, Object> data)
	{
		// Only the URL and the two row lists are saved; the chosen POST body and the last response
		// are not kept.
		data.put("url", edit_url.getText());
		data.put("headers", headers);
		data.put("parameters", parameters);
	}

	@Override
	public void onRestoreData(Map<String, Object> data)
	{
		// Expects the keys written by onSaveData; both adapters read the headers and parameters
		// fields on every call, so reassigning the lists and notifying is enough to redraw them.
		edit_url.setText((String) data.get("url"));
		headers = (List<String[]>) data.get("headers");
		parameters = (List<String[]>) data.get("parameters");
		adp_header.notifyDataSetChanged();
		adp_parameter.notifyDataSetChanged();
	}
	
	public void buildPage()
	{
		// 8dp converted to pixels once and reused for row padding and margins throughout the form.
		int margin = dip2px(8);
		String[] titles = new String[]{"请求头", "请求参数"};
		View[] views = new View[titles.length];
		LinearLayout layout;

		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		edit_url = new HxTextInputItemView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, margin, 0, 0);
		layout.addView(edit_url);
		edit_url.setLayoutParams(params);
		edit_url.setTitle("输入网址");
		edit_url.setHint("...url");

		// Tappable label that shows the current body choice: the entered text, the picked file's
		// name, or the placeholder prompt.
		post_data = new TextView(getContext());
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44));
		params.setMargins(margin, margin, margin, margin);
		post_data.setPadding(dip2px(4), dip2px(4), dip2px(4), dip2px(4));
		layout.addView(post_data);
		post_data.setLayoutParams(params);
		post_data.setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
		new TextViewAttrTool(post_data)
		    .gravity(Gravity.CENTER)
			.textSize(15)
			.textColor(ColorUtils.getColorPrimary(getContext()))
			.click(() -> {
						   HxListDialog listDialog = HxListDialog.from(getContext());
						   // Index 0 enters text, index 1 opens the file picker and index 2 clears
						   // the body; the list dialog is dismissed before acting on the choice.
						   listDialog.setContentItems(new String[]{"提交文本", "提交文件", "不提交数据"}, new HxListDialog.OnItemClickListener() {
											   @Override
											   public void onItemClick(HxListDialog dialog, int index)
											   {
												   listDialog.dismiss();
												   switch (index)
												   {
													   case 0:
														   HxInputDialog.from(getContext())
															   .setTitle("text")
															   .setInputTitle(" - text")
															   .setText(post_data_object != null && post_data_object instanceof String ? post_data_object.toString() : "")
															   .setButton1(AppRes.getString("ok"), (input, view) -> {
																   post_data_object = input.getText();
																   // The fake name "text.txt" goes through getMimeType
																   // and resolves to "text/plain" for any typed body.
																   post_data_type = getMimeType("text.txt");
																   post_data.setText(post_data_object.toString());
																   input.dismiss();
															   })
															   .setButton2(AppRes.getString("cancel"))
															   .show();
														   break;
													   case 1:
														   // The picked file does not arrive here; it comes
														   // back through onActivityResult with
														   // CODE_SELECT_FILE.
														   FileUtils.selectFile(getActivity(), CODE_SELECT_FILE);
														   break;
													   case 2:
														   // With both fields null, startPost finds no body and
														   // stops before any request is built.
														   post_data_object = null;
														   post_data_type = null;
														   post_data.setText("选择提交数据");
														   break;
												   }
											   }
										   });
						   listDialog.setTitle("选择提交数据").setButton2(AppRes.getString("cancel")).show();
						 }
			)
			.text("选择提交数据");
		
 		layout.addView((tab_request = new TabLayout(getContext())), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tab_request.setSelectedTabIndicatorColor(ColorUtils.getColorPrimary(getContext()));
		// Weight 1 lets the request pager take all the height left between the tab strip and the
		// button row.
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); 
		pager_request = new ViewPager(getContext());
		layout.addView(pager_request, params);

		LinearLayout line = new LinearLayout(getContext());
		layout.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		button_get = new HxButton(getContext());
		button_post = new HxButton(getContext());
		// Both buttons have weight 1 and so split the row evenly; their inner margins are 4dp
		// each, giving an 8dp gap that matches the 8dp outer edges.
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44), 1);
		params.setMargins(dip2px(8), dip2px(8), dip2px(4), dip2px(8));
		line.addView(button_get, params);
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44), 1);
		params.setMargins(dip2px(4), dip2px(8), dip2px(8), dip2px(8));
		line.addView(button_post, params);
		button_get.setText("GET调试");
		button_post.setText("POST调试");

		for (int i = 0; i < titles.length; i++)
			tab_request.addTab(tab_request.newTab().setText(titles[i]));
        tab_request.setupWithViewPager(pager_request);
		pager_request.setAdapter(new PagerAdapter() {
				@Override
				public Object instantiateItem(ViewGroup parent, int position)
				{
					parent.addView(views[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					return views[position];
				}

				@Override
				public void destroyItem(ViewGroup parent, int position, Object view)
				{
					parent.removeView((View) view);
				}

				@Override
				public int getCount()
				{
					return views.length;
				}

				@Override
				public CharSequence getPageTitle(int index)
				{
					return titles[index];
				}

				@Override
				public boolean isViewFromObject(View view, Object object)
				{
					return view == object;
				}

			});

		headers = new ArrayList<>();
		// The header list starts with a single browser-style User-Agent row, which the user can
		// edit or delete like any other row; the parameter list starts empty.
		headers.add(new String[]{"User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Mobile Safari/537.36"});
		LinearLayout header_page = new LinearLayout(getContext());
		TextView add_header = new TextView(getContext());
		header_page.setOrientation(LinearLayout.VERTICAL);
		list_header = new RecyclerView(getContext());
		adp_header = new RecyclerView.Adapter<HxViewHolder>() {
			@Override
			public int getItemCount()
			{
				return headers.size();
			}

			@Override
			public HxViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
			{
				// Sets the list's own width to MATCH_PARENT before building a row, so rows laid
				// out to MATCH_PARENT fill the full width.
				new ViewAttrTool(parent).width(ViewGroup.LayoutParams.MATCH_PARENT);
				
				LinearLayout line = new LinearLayout(getContext());
				HxViewHolder holder = new HxViewHolder(line);
				TextView text = new TextView(getContext());
				ImageView image = new ImageView(getContext());
				image.setImageDrawable(getDrawable(R.drawable.delete));
				image.setColorFilter(ColorUtils.getTextColorPrimary(getContext()));
				line.setGravity(Gravity.CENTER_VERTICAL);
				line.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				line.addView(image, dip2px(40), dip2px(40));
				line.setPadding(margin, margin, margin, margin);
				new TextViewAttrTool(text).singleLine(true).textSize(14).textColor(ColorUtils.getTextColorPrimary(getContext()));
				new ViewAttrTool(image).marginLeftDP(8).circleWaterRippleBackground(true);
				new ViewAttrTool(line).waterRippleBackground(true);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.put("text", text);
				holder.put("delete", image);
				return holder;
			}

			@Override
			public void onBindViewHolder(final HxViewHolder holder, int position)
			{
				TextView text = holder.get("text");
				ImageView image = holder.get("delete");
				// row is the list's own array, so the edit dialog below changes the stored entry in
				// place.
				final String[] row = headers.get(position);
				text.setText(row[0] + ": " + row[1]);
				// The index is looked up when the click happens, not taken from the bound
				// position, because earlier removals shift positions without rebinding this row;
				// indexOf on arrays compares identity, so it finds this exact row even when
				// another row has the same text.
				image.setOnClickListener((v) -> { 
						int index = headers.indexOf(row);
						headers.remove(index);
						adp_header.notifyItemRemoved(index);
					});
				
				// Tapping the row body opens a name/value form prefilled from the current array;
				// cancel leaves the row untouched.
				holder.getRootView().setOnClickListener((v) -> {
						LinearLayout form = new LinearLayout(getContext());
						HxTextInputItemView name_input = new HxTextInputItemView(getContext());
						HxTextInputItemView value_input = new HxTextInputItemView(getContext());
						form.setOrientation(LinearLayout.VERTICAL);
						form.addView(name_input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						form.addView(value_input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						name_input.setTitle("名称");
						value_input.setTitle("值");
						name_input.setText(row[0]);
						value_input.setText(row[1]);
						HxDialog dlg = HxDialog.from(getContext());
						dlg.setTitle("编辑请求头");
						dlg.setContent(form);
						dlg.setButton2(getString(android.R.string.cancel));
						dlg.setButton1(getString(android.R.string.ok), (dialog, which) -> { 
								row[0] = name_input.getText();
								row[1] = value_input.getText();
								// The row was already edited in place. The index is
								// looked up again to find which row to redraw.
								int index = headers.indexOf(row);
								headers.set(index, row);
								dialog.dismiss();
								adp_header.notifyItemChanged(index);
							});
						dlg.show();
					});
			}

		};

		header_page.addView(add_header, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44));
		header_page.addView(list_header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		add_header.setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
        new TextViewAttrTool(add_header)
		    .gravity(Gravity.CENTER)
			.textSize(15)
			.textColor(ColorUtils.getColorPrimary(getContext()))
			.click(() -> { headers.add(new String[]{"name", "value"});
						   adp_header.notifyItemInserted(headers.size() - 1);
						   list_header.scrollToPosition(headers.size() - 1);
						 }
			)
			.text("添加请求头");
		list_header.setLayoutManager(new LinearLayoutManager(getContext()));
		list_header.setAdapter(adp_header);
		views[0] = header_page;

		parameters = new ArrayList<>();
		LinearLayout parameter_page = new LinearLayout(getContext());
		TextView add_parameter = new TextView(getContext());
		parameter_page.setOrientation(LinearLayout.VERTICAL);
		list_parameter = new RecyclerView(getContext());
		// Same row layout and behaviour as the header adapter, but backed by the parameters list.
		adp_parameter = new RecyclerView.Adapter<HxViewHolder>() {
			@Override
			public int getItemCount()
			{
				return parameters.size();
			}

			@Override
			public HxViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
			{
				new ViewAttrTool(parent).width(ViewGroup.LayoutParams.MATCH_PARENT);
				
				LinearLayout line = new LinearLayout(getContext());
				HxViewHolder holder = new HxViewHolder(line);
				TextView text = new TextView(getContext());
				ImageView image = new ImageView(getContext());
				image.setImageDrawable(getDrawable(R.drawable.delete));
				image.setColorFilter(ColorUtils.getTextColorPrimary(getContext()));
				line.setGravity(Gravity.CENTER_VERTICAL);
				line.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				line.addView(image, dip2px(40), dip2px(40));
				line.setPadding(margin, margin, margin, margin);
				new TextViewAttrTool(text).singleLine(true).textSize(14).textColor(ColorUtils.getTextColorPrimary(getContext()));
				new ViewAttrTool(image).marginLeftDP(8).circleWaterRippleBackground(true);
				new ViewAttrTool(line).waterRippleBackground(true);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.put("text", text);
				holder.put("delete", image);
				return holder;
			}

			@Override
			public void onBindViewHolder(final HxViewHolder holder, int position)
			{
				TextView text = holder.get("text");
				ImageView image = holder.get("delete");
				final String[] row = parameters.get(position);
				text.setText(row[0] + ": " + row[1]);
				// Looked up by identity at click time for the same reason as in the header list.
				image.setOnClickListener((v) -> { int index = parameters.indexOf(row);
						parameters.remove(index);
						adp_parameter.notifyItemRemoved(index);
					});
				holder.getRootView().setOnClickListener((v) -> {
						LinearLayout form = new LinearLayout(getContext());
						HxTextInputItemView name_input = new HxTextInputItemView(getContext());
						HxTextInputItemView value_input = new HxTextInputItemView(getContext());
						form.setOrientation(LinearLayout.VERTICAL);
						form.addView(name_input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						form.addView(value_input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						name_input.setTitle("名称");
						value_input.setTitle("值");
						name_input.setText(row[0]);
						value_input.setText(row[1]);
						HxDialog dlg = HxDialog.from(getContext());
						dlg.setTitle("编辑请求参数");
						dlg.setContent(form);
						dlg.setButton2(getString(android.R.string.cancel));
						dlg.setButton1(getString(android.R.string.ok), (dialog, which) -> { 
								row[0] = name_input.getText();
								row[1] = value_input.getText();
								// row was edited in place, so the list already holds the new values;
								// index only picks the row to redraw.
								int index = parameters.indexOf(row);
								parameters.set(index, row);
								dialog.dismiss();
								adp_parameter.notifyItemChanged(index);
							});
						dlg.show();
					});
			}

		};

		parameter_page.addView(add_parameter, ViewGroup.LayoutParams.MATCH_PARENT, dip2px(44));
		parameter_page.addView(list_parameter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		add_parameter.setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
        new TextViewAttrTool(add_parameter)
		    .gravity(Gravity.CENTER)
			.textSize(15)
			.textColor(ColorUtils.getColorPrimary(getContext()))
			.click(() -> { parameters.add(new String[]{"name", "value"});
						   adp_parameter.notifyItemInserted(parameters.size() - 1);
						   list_parameter.scrollToPosition(parameters.size() - 1);
						 }
			)
			.text("添加请求参数");
		list_parameter.setLayoutManager(new LinearLayoutManager(getContext()));
		list_parameter.setAdapter(adp_parameter);
		views[1] = parameter_page;

		button_get.setOnClickListener((v) -> startGet());
		button_post.setOnClickListener((v) -> startPost());
		root_views[0] = layout;

		// The response area has four pages; the tab strip is added after the pager, so it sits
		// below the content.
		String[] titles_respond = new String[]{"Text", "Html", "Image", "File"};
		View[] views_respond = new View[titles_respond.length];
		LinearLayout layout_respond = new LinearLayout(getContext());
		layout_respond.setOrientation(LinearLayout.VERTICAL);
		pager_respond = new ViewPager(getContext());
		tab_respond = new TabLayout(getContext());
		for (int i = 0; i < titles_respond.length; i++)
			tab_respond.addTab(tab_respond.newTab().setText(titles_respond[i]));
		respond_text = new CodeEditor(getContext());	
        // Editor colours follow the app theme; the current-line highlight is a faint white wash in
        // dark mode and a faint black wash otherwise.
        EditorColorScheme scheme = new EditorColorScheme();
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
        respond_text.setColorScheme(scheme);
        // Pinch scaling is limited to sizes 20 through 60, starting at 30.
        respond_text.setScaleTextSizes(20, 60);
        respond_text.setTextSize(30);
		// Keep the pager from stealing the editor's scroll gestures
		respond_text.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					view.getParent().requestDisallowInterceptTouchEvent(true);
					// Returning true consumes the event, so the view's normal onTouchEvent would
					// not run; the event is handed to the editor by hand so scrolling and
					// selection still work.
					respond_text.onTouchEvent(event);
					return true;
				}
			});
		views_respond[0] = respond_text;
		// The HTML page layers a 40dp preview button over the editor, pinned 32dp in from the
		// bottom-right corner.
		RelativeLayout html_layout = new RelativeLayout(getContext());
		respond_html = new CodeEditor(getContext());
		ImageView preview_html = new ImageView(getContext());
		html_layout.addView(respond_html, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(dip2px(40), dip2px(40));
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.setMargins(0, 0, dip2px(32), dip2px(32));
		html_layout.addView(preview_html, param);
		preview_html.setColorFilter(ColorUtils.getColorPrimary(getContext()));
		preview_html.setImageDrawable(getDrawable(R.drawable.preview));
		// Nothing is previewed before a successful response has stored a body. The bytes are
		// decoded with the platform default charset and labelled utf-8.
		preview_html.setOnClickListener((v) -> { if (respond_data == null) return; startPage(new BrowserPage(request_url, new String(respond_data), "text/html", "utf-8")); }); 
        scheme = new EditorColorScheme();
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
        respond_html.setColorScheme(scheme);
        respond_html.setScaleTextSizes(20, 60);
        respond_html.setTextSize(30);
		respond_html.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					// Same gesture handling as the text editor, so the response pager does not
					// take swipes meant for this editor.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					respond_html.onTouchEvent(event);
					return true;
				}
			});
		views_respond[1] = html_layout;
		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The decoded image is shown at its natural size, centred; it stays empty when the body is
		// not an image.
		respond_image = new ImageView(getContext());
		layout.addView(respond_image, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		views_respond[2] = layout;
		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		respond_file = new HxButton(getContext());
		respond_file.setText("保存文件");
		layout.addView(respond_file, dip2px(140), dip2px(44));
		// Saving needs a stored body; the name the user types is taken relative to
		// App.DIR_APP_DATA, and the write runs on a background thread behind a loading dialog.
		respond_file.setOnClickListener((v) -> { if (respond_data == null) return;
				HxInputDialog dlg = HxInputDialog.from(getContext());
				dlg.getEditor().setSingleLine(true);
				dlg.setInputTitle("输入文件名").setTitle("保存文件").setButton1(AppRes.getString("ok"), (dialog, which) -> {
						String path = dialog.getText();
						// An empty name returns before dismiss, so the dialog stays open for
						// another try.
						if (path.isEmpty()) return;
						dialog.dismiss();
						showLoadDialog("...", AppRes.getString("please_wait"));
						new Thread(() -> { try
								{
									// The name may contain subfolders, for example "dl/page.html"
									// becomes DIR_APP_DATA/dl/page.html, and missing parent
									// folders are created first.
									File file = new File(App.DIR_APP_DATA + "/" + path);
									if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
									FileUtils.writeBytes(file.getAbsolutePath(), respond_data);
									dismissLoadDialog();
									postText("已写出文件至：" + file.getAbsolutePath());
								}
								catch (Throwable e)
								{
									dismissLoadDialog();
									Log.write(e);
								}
							}).start();
					}).setButton2(AppRes.getString("cancel")).show(); });
		views_respond[3] = layout;
		// Weight 1 gives the pager all the height not used by the bottom tab strip.
		layout_respond.addView(pager_respond, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		layout_respond.addView(tab_respond, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tab_respond.setSelectedTabIndicatorColor(ColorUtils.getColorPrimary(getContext()));
        tab_respond.setupWithViewPager(pager_respond);
		pager_respond.setAdapter(new PagerAdapter() {
				@Override
				public Object instantiateItem(ViewGroup parent, int position)
				{
					parent.addView(views_respond[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					return views_respond[position];
				}

				@Override
				public void destroyItem(ViewGroup parent, int position, Object view)
				{
					parent.removeView((View) view);
				}

				@Override
				public int getCount()
				{
					return views_respond.length;
				}

				@Override
				public CharSequence getPageTitle(int index)
				{
					return titles_respond[index];
				}

				@Override
				public boolean isViewFromObject(View view, Object object)
				{
					return view == object;
				}

			});
		root_views[1] = layout_respond;
	}

	/**
	 * Receives the file-picker result; a null intent, as when the picker is cancelled, is ignored.
	 */
	@Override
	public void onActivityResult(int req, int resp, Intent data)
	{
		if (data == null) return;
		switch (req) {
			case CODE_SELECT_FILE:
				String path = FileUtils.getFilePathForIntent(getContext(), data);
				File file = new File(path);
				// A path that does not resolve to an existing file leaves the previous body choice
				// unchanged.
				if (!file.exists()) return;
				post_data_object = file;
				// The type comes from the file's extension; for example "photo.JPG" becomes
				// "image/jpg".
				post_data_type = getMimeType(file.getName());
				post_data.setText(file.getName());
				break;
			default:
				break;
		}
	}

	/**
	 * The old response views are cleared first, but respond_data is kept, so preview and save
	 * still use the previous body until a new request succeeds.
	 */
	public void startGet() 
	{
		respond_image.setImageDrawable(null);
		respond_html.setText("");
		respond_text.setText("");
		request_url = edit_url.getText();
		// The loader is shown before the URL check and closed at once when the URL is blank, so a
		// blank URL sends nothing.
		showLoadDialog(AppRes.getString("please_wait"), "正在请求...");
		if (edit_url.getText().trim().isEmpty()) {
			dismissLoadDialog();
			return;
		}
		try {
			OkHttpClient httpClient = new OkHttpClient();
			Headers header = null;
			if (!headers.isEmpty()) {
				// Headers.Builder.add appends rather than replaces, so rows with the same name are
				// all sent, in list order.
				Headers.Builder builder = new Headers.Builder();
				for (int i = 0; i < headers.size(); i++) 
					builder.add(headers.get(i)[0], headers.get(i)[1]);
				header = builder.build();
			}
			HttpUrl.Builder urlBuilder = HttpUrl.parse(request_url).newBuilder();
			for (int i = 0; i < parameters.size(); i++) 
				urlBuilder.addQueryParameter(parameters.get(i)[0], parameters.get(i)[1]);
			Request.Builder reqBuilder = new Request.Builder().url(urlBuilder.build());
			if (header != null) reqBuilder.headers(header);
			// enqueue returns at once; the callbacks run on an OkHttp worker thread, and the
			// loader stays up until respond or onFailure closes it.
			httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e)
					{
						dismissLoadDialog();
						printfException("IOException", e);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						respond(response);
					}

				});
		} catch (Throwable e) {
			dismissLoadDialog();
			Log.write(e);
		}
	}

	/**
	 * Builds and sends the same way as startGet, but first needs a body from post_data_object; the
	 * query parameters still go on the URL and are not put into the body.
	 */
	public void startPost() 
	{
		respond_image.setImageDrawable(null);
		respond_html.setText("");
		respond_text.setText("");
		request_url = edit_url.getText();
		showLoadDialog(AppRes.getString("please_wait"), "正在发送...");
		if (edit_url.getText().trim().isEmpty()) {
			dismissLoadDialog();
			return;
		}
		try {
			RequestBody body = null;
			if (post_data_object != null) {
				if (post_data_object instanceof File) {
					File file = (File) post_data_object;
					// A File body is read from disk when OkHttp writes the request, not when it is
					// built here.
					body = RequestBody.create(MediaType.parse(post_data_type), file);
				} else if (post_data_object instanceof String) {
					body = RequestBody.create(MediaType.parse(post_data_type), (String) post_data_object);
				} else if (post_data_object instanceof byte[]) {
					body = RequestBody.create(MediaType.parse(post_data_type), (byte[]) post_data_object);
				}
			}
			// Covers both "no body chosen" and an object of an unhandled type; in either case the
			// loader is closed and nothing is sent.
			if (body == null) {
				dismissLoadDialog();
				return;
			}
			OkHttpClient httpClient = new OkHttpClient();
			Headers header = null;
			if (!headers.isEmpty()) {
				Headers.Builder builder = new Headers.Builder();
				for (int i = 0; i < headers.size(); i++) 
					builder.add(headers.get(i)[0], headers.get(i)[1]);
				header = builder.build();
			}
			HttpUrl.Builder urlBuilder = HttpUrl.parse(request_url).newBuilder();
			for (int i = 0; i < parameters.size(); i++) 
				urlBuilder.addQueryParameter(parameters.get(i)[0], parameters.get(i)[1]);
			Request.Builder reqBuilder = new Request.Builder().url(urlBuilder.build()).post(body);
			if (header != null) reqBuilder.headers(header);
			// Shares its callback behaviour with startGet: failures close the loader and print the
			// exception, and responses go through respond.
			httpClient.newCall(reqBuilder.build()).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e)
					{
						dismissLoadDialog();
						printfException("IOException", e);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						respond(response);
					}

				});
		} catch (Throwable e) {
			dismissLoadDialog();
			Log.write(e);
		}
	}
	
	/**
	 * Runs on the OkHttp worker thread; only 2xx responses are read, while any other code posts a
	 * short failure message and closes the response without reading it.
	 */
	public void respond(Response response) throws IOException 
	{
		if (response.isSuccessful()) {
			// The whole body is read into memory and kept for the HTML preview and the Save
			// button. A read that breaks off is reported as a failed request.
			try {
				respond_data = response.body().bytes();
			} catch (IOException e) {
				dismissLoadDialog();
				printfException("IOException", e);
				return;
			}
			// Both decodings happen off the UI thread. The string uses the platform default
			// charset, and decodeByteArray returns null for bytes that are not an image, which
			// leaves the image page blank.
			final String string = new String(respond_data);
			final Bitmap image = BitmapFactory.decodeByteArray(respond_data, 0, respond_data.length);
			// Each view update has its own try, so a failure in one editor still lets the others
			// update, the loader close and the tab change happen.
			runOnUiThread(() -> { 
					try
					{
						respond_html.setText(string);
					}
					catch (Throwable e)
					{
						respond_html.setText("");
					}
					try
					{
						respond_text.setText(string);
					}
					catch (Throwable e)
					{
						respond_text.setText("");
					}
					try
					{
						respond_image.setImageBitmap(image);
					}
					catch (Throwable e)
					{
						respond_image.setImageBitmap(null);
					}
					dismissLoadDialog();
					// Index 1 is the response page, so the user sees the result as soon as it is
					// shown.
					tab_root.selectTab(tab_root.getTabAt(1));
				});
		} else {
			postText("Request failed.");
			dismissLoadDialog();
			response.close();
		}
	}

	/**
	 * Maps a file name to a MIME type using only the text after the last dot, lowercased;
	 * "a.tar.gz" looks up "gz", and names with no dot or with an unlisted extension fall back to
	 * application/octet-stream.
	 */
	public static String getMimeType(String filename) {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = filename.substring(lastDot + 1).toLowerCase();
            switch (extension) {
                case "txt":
                    return "text/plain";
                case "html":
                    return "text/html";
                case "jpg":
				case "jpeg":
                case "png":
				case "gif":
                    // Image types reuse the extension as written, so "x.jpeg" gives "image/jpeg"
                    // and "x.jpg" gives "image/jpg".
                    return "image/" + extension;
                case "pdf":
                    return "application/pdf";
                case "docx":
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                case "rtf":
                    return "application/rtf";
				case "xlsx":
					return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				case "pptx":
					return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				case "mp3":
					return "audio/mpeg";
				case "mp4":
					return "video/mp4";
            }
        }
        // Also reached for a trailing dot, as in "file.", since the extension is then empty and
        // matches no case.
        return "application/octet-stream";
    }
	
}
