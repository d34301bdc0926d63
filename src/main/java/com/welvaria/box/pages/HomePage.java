/*
 * Builds the home screen from functionality packs: it loads component classes named in every pack
 * manifest, adds built-in items, and shows them in a tabbed pager of two-column grids and in a
 * side drawer list. loadComponents fills all_components and all_left_items, and the drawer adapter
 * and each PageFragment read those shared lists. The lists must therefore be filled before the
 * adapters are attached. onCreate can also run a silent update check, offer to uninstall beta or
 * old builds it finds installed, and hand a pending start_intent to the pack intent receivers the
 * user chooses from. checkUpdate does its network call on a worker thread and posts any dialog
 * back to the UI thread.
 */
package com.welvaria.box.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.Keys;
import com.welvaria.box.R;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.box.api.intent.IntentReceiver;
import com.welvaria.box.item.PackManagerItem;
import com.welvaria.box.item.SettingItem;
import com.welvaria.box.item.TaskManagerItem;
import com.welvaria.pack.component.AppManager;
import com.welvaria.pack.component.ColorPicker;
import com.welvaria.pack.component.NetworkRequest;
import com.welvaria.pack.component.RegularExpression;
import com.welvaria.pack.component.TextEditor;
import com.welvaria.pack.component.UuidGenerator;
import com.welvaria.page.base.BasePage;
import com.welvaria.page.page.PageManager;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.button.HxButton;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.dialog.HxListDialog;
import com.welvaria.widget.viewholder.HxViewHolder;
import com.welvaria.widget.window.HxWindowView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page shown as the app's main screen; a DrawerLayout holds the drawer list, and a ViewPager with
 * TabLayout holds the category grids.
 */
public class HomePage extends BasePage {

	/**
	 * Drawer container; the left-page button opens its start drawer, and onBack closes that drawer
	 * before any exit handling.
	 */
	private DrawerLayout root_layout;
	private ViewPager home_list;
	/**
	 * Drawer adapter that binds all_left_items by position, so its item count always matches that
	 * list.
	 */
	private RecyclerView.Adapter<HxViewHolder> left_adapter;
	private RecyclerView left_listview;
	private ImageView button_left_page, button_window, button_document, button_qq, button_update, button_about;
	/**
	 * Read at the end of onCreate. When it is non-null, the pack receivers are offered for it once,
	 * and it is cleared.
	 */
	public static Intent start_intent;
	/**
	 * all_components holds home-identifier components plus built-in tools, and each tab filters
	 * it; all_left_items holds the drawer entries.
	 */
	public List<BaseComponent> all_components, all_left_items;
	private HxWindowView window;
	private TabLayout tabLayout;
	
	/**
	 * Zero until the first back press that shows the exit tip; onBack compares against it to
	 * detect a second press within 2000 ms.
	 */
	private long last_back_time;

	@Override
	public void onCreate() {
		setStatusBarColor(ColorUtils.getColorPrimary(getActivity()));
		super.onCreate();
		setContentView(R.layout.home_page);
		
		View more_packs_layout = findView(R.id.get_more_functionality_packs_layout);
		// Visibility is taken from a stored flag; the close button below stores false, so the tip
		// stays hidden on later launches.
		more_packs_layout.setVisibility(App.settingManager.getBoolean(Keys.SHOW_GET_MORE_FUNCTIONALITY_PACKS_TIPS) ? View.VISIBLE : View.GONE);

		findView(R.id.logo_background).setBackgroundColor(ColorUtils.getColorPrimary(getContext()));
		findView(R.id.title_bar).setBackgroundColor(ColorUtils.getColorPrimary(getContext()));
		ImageView logo = findView(R.id.logo);
		Glide.with(getContext()).load(R.drawable.hengxing).into(logo);
		
		all_components = new ArrayList<BaseComponent>();
		all_left_items = new ArrayList<BaseComponent>();
		
		// Must run here, after the lists are created and before any adapter or pager page reads
		// them, or the lists would be null or empty.
		loadComponents(); // 加载功能

		root_layout = findView(R.id.home);
		home_list = findView(R.id.home_list);
		tabLayout = findView(R.id.tabLayout);
		left_listview = findView(R.id.left_listview);
		button_left_page = findView(R.id.left_page);
		button_window = findView(R.id.window);
		button_document = findView(R.id.button_document);
		button_qq = findView(R.id.button_qq);
		button_update = findView(R.id.button_update);
		button_about = findView(R.id.button_about);

		tabLayout.setSelectedTabIndicatorColor(ColorUtils.getColorPrimary(getContext()));
		// The floating window button is shown only while the WINDOW_MODE setting is true.
		button_window.setVisibility(App.settingManager.getBoolean(Keys.WINDOW_MODE) ? View.VISIBLE : View.GONE);

		// 设置左侧页面的列表
		left_adapter = new RecyclerView.Adapter<HxViewHolder>() {
			@Override
			public int getItemCount() {
				// Read on every layout pass, so items added to all_left_items only show up after
				// the adapter is notified.
				return all_left_items.size();
			}
			
			@NonNull
			@Override
			public HxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				new ViewAttrTool(parent).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.WRAP_CONTENT);
				// Passing parent with attachToRoot false gives the row parent-based layout params
				// without attaching it, which RecyclerView does itself.
				return new HxViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item, parent, false));
			}

			@Override
			public void onBindViewHolder(@NonNull HxViewHolder holder, int position) {
				View root = holder.getRootView();
				ImageView icon = root.findViewById(R.id.icon);
				TextView name = root.findViewById(R.id.item);
				// Captured as final so the click listener forwards to the component bound at this
				// position.
				final BaseComponent item = all_left_items.get(position);
				icon.setImageDrawable(item.getIcon());
				name.setText(item.getTitle());
				root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						item.onClick(v);
					}
				});
			}
		};
		
		// Title index i pairs with pages index i and PageFragment category i; index 0 is the
		// unfiltered tab.
		final List<String> titles = new ArrayList<>();
		titles.add(getString(R.string.class_all));
		titles.add(getString(R.string.class_code));
		titles.add(getString(R.string.class_system));
		titles.add(getString(R.string.class_text));
		titles.add(getString(R.string.class_picture));
		titles.add(getString(R.string.class_other));
		
		final List<PageFragment> pages = new ArrayList<>();
		// The second argument is the category number that PageFragment.onCreateView filters on,
		// and 0 means show every component.
		pages.add(new PageFragment(getActivity(), 0));
		pages.add(new PageFragment(getActivity(), 1));
		pages.add(new PageFragment(getActivity(), 2));
		pages.add(new PageFragment(getActivity(), 3));
		pages.add(new PageFragment(getActivity(), 4));
		pages.add(new PageFragment(getActivity(), 5));
		// The pager adapter works with plain views, not fragments: each page is a RecyclerView
		// built on demand.
		home_list.setAdapter(new PagerAdapter(){
			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}
			
			@Override
			public int getCount() {
				return pages.size();
			}

			@NonNull
			@Override
			public Object instantiateItem(@NonNull ViewGroup container, int position) {
				PageFragment fragment = pages.get(position);
				// A new view is built each time the pager instantiates this position, so the page
				// reflects all_components as it is at that moment.
				View view = fragment.onCreateView(container);
				container.addView(view);
				// The view itself is returned as the page key, so isViewFromObject can match by
				// identity and destroyItem can cast it back to View.
				return view;
			}

			@Override
			public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
				return view == object;
			}
		});
		// Builds one tab per page, with labels taken from getPageTitle.
		tabLayout.setupWithViewPager(home_list);

		left_listview.setLayoutManager(new LinearLayoutManager(getActivity()));
		left_listview.setAdapter(left_adapter);

		button_left_page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root_layout.openDrawer(Gravity.START);
			}
		});
		button_window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new PageManager is created on every click and shown anchored to the pressed
				// button.
				PageManager pageManager = new PageManager(getContext());
				pageManager.show(v);
			}
		});
		button_document.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", "文档");
				// Markdown text is read from the assets file and passed to MarkdownPage through
				// the intent extras, with the title beside it.
				intent.putExtra("content", FileUtils.readAssets(getContext(), "document.md"));
				startPage(new MarkdownPage(), intent);
			}
		});
		button_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=YOUR_GROUP_KEY&authKey=YOUR_AUTH_KEY&noverify=0&group_code=YOUR_GROUP_CODE");
			}
		});
		button_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true makes checkUpdate also report "no update needed" and network
				// errors; the automatic check below passes false.
				checkUpdate(true);
			}
		});
		button_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", "关于");
				intent.putExtra("content", FileUtils.readAssets(getContext(), "about.md"));
				startPage(new MarkdownPage(), intent);
			}
		});

		findView(R.id.button_goto_qq).setOnClickListener(v -> {
			openUrl("http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=YOUR_GROUP_KEY&authKey=YOUR_AUTH_KEY&noverify=0&group_code=YOUR_GROUP_CODE");
		});

		findView(R.id.close_get_more_functionality_packs).setOnClickListener(v -> {
			findView(R.id.get_more_functionality_packs_layout).setVisibility(View.GONE);
			// Both hides the banner now and stores false, so the visibility check at startup keeps
			// it hidden afterwards.
			App.settingManager.put(Keys.SHOW_GET_MORE_FUNCTIONALITY_PACKS_TIPS, false);
		});

		// An automatic check reports nothing unless a newer version is found.
		if (App.settingManager.getBoolean(Keys.AUTO_UPDATE)) checkUpdate(false);

		if (App.settingManager.getBoolean(Keys.CHECK_BETA_AND_OLD_VERSION)) {
			// The installed list is matched by exact package name; one name counts as a beta
			// build, four others as old builds, and every other package is ignored.
			List<PackageInfo> packages = getContext().getPackageManager().getInstalledPackages(0); // 获取安装应用
			List<PackageInfo> betaPacks = new ArrayList<>(), oldPacks = new ArrayList<>(); // 测试版和旧版本
			if (packages != null) {
			 for (int i = 0; i < packages.size(); i++) {
				 PackageInfo info = packages.get(i);
				 switch (info.packageName) {
	 				case "com.welvaria.tiebox.clone":
					 betaPacks.add(info);
				 	break;
				 	case "com.welvaria.tiebox":
				 	case "com.welvaria.toolbox":
				 	case "com.welvaria.codetools":
				 	case "com.welvaria.codetools2":
				  oldPacks.add(info);
				 	break;
				 }
			 }
			}

			// The dialog is built only when at least one beta or old package was found.
			if (!betaPacks.isEmpty() || !oldPacks.isEmpty()) {
				LinearLayout view = new LinearLayout(getContext());
				TextView tip = new TextView(getContext());
				TextView beta_title = new TextView(getContext());
				TextView old_title = new TextView(getContext());
				GridLayout beta_grid = new GridLayout(getContext());
				GridLayout old_grid = new GridLayout(getContext());
				
				view.setOrientation(LinearLayout.VERTICAL);
				view.setPadding(20, 20, 20, 20);
				
				view.addView(tip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.addView(beta_title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.addView(beta_grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.addView(old_title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.addView(old_grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				tip.setText("感谢您参与《恒星工具箱》的测试，谢谢你陪我一路走来！以下是旧版本与测试版，你可以点击头像进行卸载，也可以保留它们。点击对话框的关闭按钮不再弹出");
				tip.setTextSize(14);
				beta_title.setText("测试版");
				old_title.setText("旧版本");
				beta_title.setTextSize(18);
				beta_title.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
				old_title.setTextSize(18);
				old_title.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
				// Five tiles per row, so for example six old packages fill one row and put the
				// sixth on a second row.
				beta_grid.setColumnCount(5);
				old_grid.setColumnCount(5);
				for (int i = 0; i < betaPacks.size(); i++) {
					buildItemToGrid(beta_grid, betaPacks.get(i));
				}
				for (int i = 0; i < oldPacks.size(); i++) {
					buildItemToGrid(old_grid, oldPacks.get(i));
				}
				
				HxDialog dialog = HxDialog.from(getContext());
				dialog.setTitle("感谢参与测试");
				dialog.setContent(view);
				// Only this button stores false for the setting, which stops the scan and dialog
				// on later launches.
				dialog.setButton2("关闭", (d, v) -> {
					d.dismiss();
					App.settingManager.put(Keys.CHECK_BETA_AND_OLD_VERSION, false);
				});
				dialog.show();
			}
		}

		// The pending intent is handled once and then cleared, so a later onCreate does not offer
		// it again.
		if (start_intent != null) {
			intentReceivers(start_intent);
			start_intent = null;
		}
		
	}
	
	/**
	 * Scans each pack manifest's intentReceivers array, creates each named class through that
	 * pack's class loader, keeps the receivers whose isEnabled accepts the intent's action,
	 * categories and type, then lets the user pick one in a list dialog.
	 */
	private void intentReceivers(Intent intent) {
		String action = intent.getAction();
		Set<String> categories = intent.getCategories();
		String type = intent.getType();
		
		List<IntentReceiver> receivers = new ArrayList<>();
		
		for (Map.Entry<String, JSONObject> entry : PackManager.manifests.entrySet()) {
			try {
				JSONObject manifest = entry.getValue();
				if (manifest.has("intentReceivers")) {
					JSONArray list = manifest.getJSONArray("intentReceivers");
					for (int i = 0; i < list.length(); i++) {
						String className = list.getString(i);
						// The inner try lets one bad class be logged and skipped without losing
						// the other receivers of the same pack; the outer try skips a pack whose
						// manifest cannot be read.
						try {
							ClassLoader cl = PackManager.getClassLoader(entry.getKey());
							Class<?> cls = cl.loadClass(className);
							if (cls != null) {
								// Needs a public no-argument constructor, and the class must
								// implement IntentReceiver; otherwise the thrown exception is
								// caught and logged.
								IntentReceiver receiver = (IntentReceiver) cls.getConstructor().newInstance();
								if (receiver.isEnabled(action, categories, type)) receivers.add(receiver);
							}
						} catch (Throwable e) {
							Log.write("加载意图接收器失败[" + className + "]：" + e.toString());
						}
					}
				}
			} catch (Throwable e) {
				Log.write("加载意图接收器失败[" + entry.getKey() + "]：" + e.toString());
			}
		}
		
		// When no receiver accepts the intent, no dialog appears and the intent is not used.
		if (!receivers.isEmpty()) {
			final HxListDialog dialog = HxListDialog.from(getContext());
			dialog.setTitle(getString(R.string.open_method));
			dialog.setOnItemLoadListener(new HxListDialog.OnItemLoadListener() {
				@Override
				public HxViewHolder onCreate(ViewGroup parent, int viewType) {
					View view = getActivity().getLayoutInflater().inflate(R.layout.item, parent, false);
					return new HxViewHolder(view);
				}

				@Override
				public void onBind(HxViewHolder holder, int position) {
					View root = holder.getRootView();
					ImageView icon = root.findViewById(R.id.icon);
					TextView name = root.findViewById(R.id.item);
					final IntentReceiver item = receivers.get(position);
					icon.setImageDrawable(item.getIcon());
					name.setText(item.getName());
					root.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is dismissed first, then the chosen receiver gets this
							// page and the original intent.
							dialog.dismiss();
							item.onReceivIntent(HomePage.this, intent);
						}
					});
				}
			});
			dialog.setButton2(getString(R.string.cancel));
			dialog.show();
			// Gives the dialog its row count, which drives onCreate and onBind for each receiver.
			dialog.update(receivers.size());
		}
	}

	// 加载功能
	private void loadComponents() {
		// Uses the same manifest scan as intentReceivers but reads the components array and
		// creates BaseComponent instances.
		for (Map.Entry<String, JSONObject> entry : PackManager.manifests.entrySet()) {
			try {
				JSONObject manifest = entry.getValue();
				if (manifest.has("components")) {
					JSONArray list = manifest.getJSONArray("components");
					for (int i = 0; i < list.length(); i++) {
						String className = list.getString(i);
						try {
							ClassLoader cl = PackManager.getClassLoader(entry.getKey());
							Class<?> cls = cl.loadClass(className);
							if (cls != null) {
								BaseComponent component = (BaseComponent) cls.getConstructor().newInstance();
								if (component != null) {
									// The identifier picks the list: home components go to the
									// grids, left-page ones to the drawer, and any other
									// identifier is added to neither list.
									if (component.getIdentifier().equals(BaseComponent.IDENTIFIER_HOME)) all_components.add(component);
									else if (component.getIdentifier().equals(BaseComponent.IDENTIFIER_LEFT_PAGE)) all_left_items.add(component);
									// onInit runs for every loaded component, including ones
									// placed in neither list; an exception here leaves the
									// component already listed.
									component.onInit(this);
								}
							}
						} catch (Throwable e) {
							Log.write("加载功能失败[" + className + "]：" + e.toString());
						}
					}
				}
			} catch (Throwable e) {
				Log.write("加载功能失败[" + entry.getKey() + "]：" + e.toString());
			}
		}
		// 添加默认的左侧项目和页面内项目
		all_left_items.add(new PackManagerItem());
		// Built-in items are added after the loops and outside every try, so they always appear,
		// after any pack items, even when every pack fails.
		all_left_items.add(new TaskManagerItem());
		all_left_items.add(new SettingItem());
		all_components.add(new TextEditor());
		all_components.add(new AppManager());
		all_components.add(new UuidGenerator());
		all_components.add(new ColorPicker());
		all_components.add(new RegularExpression());
		all_components.add(new NetworkRequest());
	}

	/**
	 * Adds one tile with the app's icon and label to the grid; tapping it asks the system to
	 * uninstall that package.
	 */
	private void buildItemToGrid(GridLayout grid, PackageInfo info) {
		LinearLayout layout = new LinearLayout(getContext());
		ImageView icon = new ImageView(getContext());
		TextView title = new TextView(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(icon, dip2px(50), dip2px(50));
		layout.addView(title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		grid.addView(layout);
		
		icon.setImageDrawable(info.applicationInfo.loadIcon(getContext().getPackageManager()));
		title.setText(info.applicationInfo.loadLabel(getContext().getPackageManager()));
		
		layout.setPadding(dip2px(4), dip2px(4), dip2px(4), dip2px(4));
		
		// The cast holds because title was added to a LinearLayout above, which gave it
		// LinearLayout.LayoutParams; that is also why this comes after addView.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
		lp.setMargins(0, dip2px(8), 0, 0);
		
		ViewAttrTool vat = new ViewAttrTool(layout);
		vat.waterRippleBackground(true);
		vat.click(() -> {
			Uri uri = Uri.parse("package:" + info.packageName);
			// ACTION_DELETE with a package: URI opens the system uninstall prompt for that app,
			// and the user still has to confirm there.
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			getContext().startActivity(intent);
		});
	}

	@Override
	public void onReattach(Context context) {
		// The status bar colour is applied again whenever the page is reattached, in the same way
		// as onCreate.
		super.onReattach(context);
		setStatusBarColor(ColorUtils.getColorPrimary(getActivity()));
	}

	// 检查更新
	public void checkUpdate(final boolean tip) {
		// execute() blocks, so the request runs on its own thread. A failure outside the inner
		// try is shown only when the user pressed the button, so an automatic check stays silent.
		new Thread(() -> {
			try {
				final OkHttpClient client = new OkHttpClient();
				final Request request = new Request.Builder()
				 .url("https://updates.example/231518.json")
				 .build();
				// Blocking call; this is why the whole check runs on the new thread.
				Response response = client.newCall(request).execute();
				ResponseBody rb = response.body();
				// A non-success status falls straight through to close, and nothing is shown even
				// when tip is true.
				if (response.isSuccessful()) {
					try {
						String s = rb.string();
						final JSONObject json = new JSONObject(s);
						final String versionName = json.getString("versionName"); // 新版本名称
						final int versionCode = json.getInt("versionCode"); // 新版本代码
						final String url = json.getString("url"); // 新版本下载链接
						final String log = json.getString("log"); // 新版本更新日志
						// The server's versionCode is compared with the installed one; for
						// example, 12 against 11 shows the dialog, while 11 or lower only posts
						// the tip when tip is true.
						final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
						if (versionCode > packageInfo.versionCode) {
							// The dialog is built on the UI thread because views cannot be touched
							// from this worker thread.
							runOnUiThread(() -> {
								HxDialog dialog = HxDialog.from(getActivity());
								View view = LayoutInflater.from(getContext()).inflate(R.layout.update, null, false);
								final TextView update_message = view.findViewById(R.id.update_message);
								final HxButton to_update_page = view.findViewById(R.id.to_update_page);
								update_message.setText(log);

								// Fills placeholders in the assets template; server values are
								// HTML-encoded before insertion, while the current version comes
								// from the local package.
								String html = FileUtils.readAssets(getContext(), "update.html")
									.replace("{当前版本}", packageInfo.versionName + "(" + packageInfo.versionCode + ")")
									.replace("{新版本}", TextUtils.htmlEncode(versionName) + "(" + versionCode + ")")
									.replace("{下载链接}", TextUtils.htmlEncode(url))
									.replace("{日志内容}", "<p>" + TextUtils.htmlEncode(log) + "</p>");

								to_update_page.setOnClickListener(v -> {
									startPage(new BrowserPage("#", html, "text/html", "utf-8"));
								});

								dialog.setTitle(versionName);
								dialog.setContent(view);
								dialog.show();
							});
						} else {
							if (tip) postText(getString(R.string.no_need_to_update));
						}
					} catch (Throwable e) {
						// A JSON error or a package lookup error is only logged, never shown, even
						// for a manual check.
						Log.write(e);
					}
				}
				// Closes the response on both the success and non-success paths, unless an
				// exception was thrown earlier.
				if (response != null) response.close();
			} catch (Throwable e) {
				// Network errors reach the user only for a manual check; automatic checks drop
				// them.
				if (tip) postText(e.toString());
			}
		}).start();
	}

	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// Hands the URL to whichever activity handles ACTION_VIEW for it.
		getActivity().startActivity(intent);
	}

	@Override
	public void onBack() {
		if (root_layout.isDrawerOpen(Gravity.START)) {
			root_layout.closeDrawer(Gravity.START);
		} else if (last_back_time > 0 && System.currentTimeMillis() - last_back_time < 2000) {
			App.end();
		} else {
			postText(getString(R.string.end_app_tips));
			last_back_time = System.currentTimeMillis();
		}
	}
	
	// 页面片段（主界面的一个子页面）
	public class PageFragment {
		
		private Context context;
		/**
		 * Category this page filters on, where 0 means all components.
		 */
		private int type;
		/**
		 * Rebuilt on each onCreateView call and read by that call's adapter.
		 */
		private List<BaseComponent> components;

		public Context getContext() {
			return context;
		}

		public PageFragment(Context context, int type) {
			this.context = context;
			this.type = type;
		}

		/**
		 * Builds this tab's component list from the outer all_components and returns a two-column
		 * RecyclerView that shows it.
		 */
		public View onCreateView(ViewGroup parent) {
			
			components = new ArrayList<>();
			
			for (int i = 0; i < all_components.size(); i++) {
				BaseComponent component = all_components.get(i);
				// A component is added at its first matching type, and the break stops duplicates.
				// For example, types {1,3} appear in tab 0 at t=1 and in tab 3 at t=3, but never
				// in tab 2; an empty type array appears in no tab, not even tab 0.
				for (int t : component.getType()) {
					if (type != 0 && t != type) continue;
					components.add(component);
					break;
				}
			}
			
			RecyclerView recyclerView = new RecyclerView(getContext());
			
			RecyclerView.Adapter<HxViewHolder> adapter = new RecyclerView.Adapter<HxViewHolder>() {

				@NonNull
				@Override
				public HxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					return new HxViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.component_item, parent, false));
				}

				@Override
				public int getItemCount() {
					return components.size();
				}

				@Override
				public void onBindViewHolder(HxViewHolder holder, int position) {

					View root = holder.getRootView();
					final BaseComponent component = components.get(position);

					ViewGroup component_layout = root.findViewById(R.id.component_layout);
					ImageView component_icon = root.findViewById(R.id.component_icon);
					TextView component_title = root.findViewById(R.id.component_title);
					TextView component_description = root.findViewById(R.id.component_description);
					
					component_icon.setImageDrawable(component.getIcon());
					component_title.setText(component.getTitle());
					component_description.setText(component.getDescription());

					component_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The click is forwarded to the component bound at this position.
							component.onClick(v);
						}
					});
				}
			};
			
			// Two columns, so components fill the grid row by row in list order.
			recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
			recyclerView.setAdapter(adapter);
			
			return recyclerView;
		}
	}

}
