/*
 * Lists apps in three tabs (installed user apps, installed system apps, and apk files found on
 * external storage), with search, sorting and a detail dialog for each entry. On first open, init
 * reads the installed packages on a background thread into the static packages list, while a 50 ms
 * timer updates a loading bar and calls updatePage once loading ends. Opening the third tab starts
 * a storage scan task that adds apk entries to the same list. updatePage filters packages by the
 * search text and the selected tab on a worker thread and hands the matches to results on the UI
 * thread. updateAdapter then sorts results and notifies all three adapters, which all read that
 * one list, and tapping a row opens read, whose actions copy values, save the icon, extract,
 * install, delete, uninstall, share or list permissions.
 */
package com.welvaria.pack.page;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.Keys;
import com.welvaria.box.api.AppRes;
import com.welvaria.box.api.task.Task;
import com.welvaria.box.api.task.TaskManager;
import com.welvaria.pack.page.appManager.AppData;
import com.welvaria.page.base.BasePage;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.bitmap.BitmapUtils;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.drawable.DrawableUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.text.TextUtils;
import com.welvaria.util.time.TimeUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.bar.LoadingBar;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.dialog.HxListDialog;
import com.welvaria.widget.layout.HxItemLayout;
import com.welvaria.widget.menu.HxMenuItem;
import com.welvaria.widget.text.HxTextInputItemView;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields hold what outlives one page instance: the cached installed-package list, the
 * package manager, the scan flags and the master list. Reopening the page therefore reuses loaded
 * data instead of reading it again. Instance fields hold the views, the sort choice and the
 * filtered list of this page only.
 */
public class AppManagerPage extends HxPage {

    /**
     * This class assigns it only inside getAllPackages, and only while it is null, so the first
     * query's result is returned from then on. Apps installed later are not added to it by this
     * class.
     */
    public static List<PackageInfo> ALL_PACKAGES;

    /**
     * Taken from the first page's context in onCreate and kept, because the static loadLocal and
     * findApk have no context of their own and use it to parse apk files.
     */
    private static PackageManager packageManager;
    /**
     * Set to true when a scan starts and back to false when findApk sees a stop request. The page
     * change listener starts a scan on the third tab only while this is false, so a running or
     * finished scan is not started twice, but a stopped one is.
     */
    private static boolean hasLocal;
    /**
     * Cleared by each loadLocal and set by the task's requestStop callback. findApk checks it only
     * when it enters a directory, so a stop takes effect at the next directory, not partway
     * through a listing.
     */
    private static boolean requestStop;
    /**
     * The scan task last started, passed down through the recursive findApk calls.
     */
    private static Task scanTask;
    /**
     * Text the task reports as its description; findApk overwrites it with the absolute path of
     * each directory it enters, so it shows scan progress.
     */
    private static String scanDescription;
    /**
     * Master list shared by all instances: installed apps plus scanned apk files. A non-empty list
     * makes init skip loading. The loader, the scan and the filter threads share it, so it is
     * synchronized and the filter walks a copy.
     */
    public static final List<AppData> packages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Vertical stack of the search field, the tab bar and the pager, in that order.
     */
    private LinearLayout rootLayout;
    /**
     * Matches of the latest filter run, sorted by updateAdapter. All three adapters are built on
     * this same list, so each RecyclerView shows whatever the last filter chose for the selected
     * tab. Entries are only added on the UI thread.
     */
    private List<AppData> results;

    /**
     * Static, so it is generated once per process and every page instance gives its pager the same
     * id.
     */
    public final static int VIEW_PAGER_ID = View.generateViewId();
    private ViewPager listPage;
    private RecyclerView rv_user;
    private RecyclerView rv_system;
    private RecyclerView rv_local;
    private TabLayout tabLayout;
    private RecyclerView.Adapter<HxViewHolder> adp_user;
    private RecyclerView.Adapter<HxViewHolder> adp_system;
    private RecyclerView.Adapter<HxViewHolder> adp_local;
    /**
     * The three RecyclerViews in tab order: 0 user apps, 1 system apps, 2 local apk files. The
     * pager adapter indexes into this list, and the same positions are the tab numbers tested in
     * updatePage.
     */
    private List<View> pages;

    private HxTextInputItemView searchView;
    /**
     * Created in init only when the master list is empty; it polls the loader's progress and is
     * cancelled once loading ends.
     */
    private Timer timer;
    private LoadingBar loadingBar;
    /**
     * Set by the loader thread when it finishes, or on the UI thread after it fails, and read by
     * the timer's UI-thread task to decide when to stop polling.
     */
    private boolean loading_end;
    /**
     * 0 keeps the filter order, 1 sorts by name, 2 by time and 3 by size. Read from settings in
     * onCreate and written back by the sort menu.
     */
    private int sort_type;
    /**
     * The newest filter thread. Its UI callbacks compare themselves against this field so that
     * only the latest run writes into results.
     */
    private Thread updateThread;
    /**
     * Name of the package the loader read last; the timer copies it into the loading bar title
     * every 50 ms.
     */
    private String current_loading_name = "";

    /**
     * Builds the search field, tabs and pager, wires their listeners and the sort menu, and then
     * queues init with post. Because of that, loading begins only after onCreate has returned and
     * the content view is set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Restores the last chosen sort order, so the list opens sorted the same way as before.
        sort_type = App.settingManager.getInt(Keys.SORT_TYPE);
        results = new ArrayList<>();
        setTitle(App.langs.get("app_manager"));
        // Only the first page fills it; later pages reuse the same manager through the static
        // field.
        if (packageManager == null)
            packageManager = getContext().getPackageManager();
        rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        searchView = new HxTextInputItemView(getContext());
        searchView.setTitle("搜索");
        searchView.setSingleLine(true);
        searchView.setHint("输入查找内容");
        tabLayout = new TabLayout(getContext());
        tabLayout.setSelectedTabIndicatorColor(ColorUtils.getColorPrimary(getContext()));
        // setupWithViewPager later rebuilds the tabs from getPageTitle, which reads this same
        // array, so the tabs added here and the rebuilt ones carry the same text.
        final String[] titles = {"你的应用", "系统应用", "本地安装包"};
        tabLayout.addTab(tabLayout.newTab().setText(titles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(titles[2]));
        listPage = new ViewPager(getContext());
        listPage.setId(VIEW_PAGER_ID);
        rootLayout.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(listPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pages = new ArrayList<>();
        pages.add(rv_user = newRecyclerView());
        pages.add(rv_system = newRecyclerView());
        pages.add(rv_local = newRecyclerView());
        // All three adapters wrap results, so a single notify in updateAdapter refreshes every
        // page.
        rv_user.setAdapter(adp_user = newAdapter(results));
        rv_system.setAdapter(adp_system = newAdapter(results));
        rv_local.setAdapter(adp_local = newAdapter(results));
        // The page views are created up front and kept in pages; instantiateItem only attaches an
        // existing view and destroyItem only detaches it. A page therefore keeps its view objects
        // when it scrolls out and back.
        listPage.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pages.get(position);
                container.addView(view);
                new ViewAttrTool(view).width(ViewGroup.LayoutParams.MATCH_PARENT).height(ViewGroup.LayoutParams.MATCH_PARENT);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity comparison
                // is enough here.
                return view == object;
            }
        });
        listPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The filter depends on the selected tab, so every page change refilters results
                // for the new tab.
                updatePage();
                // Position 2 is the local apk page. Its first visit starts a storage scan, and so
                // does a later visit after a stopped scan has reset hasLocal.
                if (position == 2 && !hasLocal) {
                    loadLocal();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each text change starts a new filter run, and updatePage interrupts the previous one.
        searchView.setOnTextChangedListener(new HxTextInputItemView.OnTextChangedListener() {
            @Override
            public void onTextChanged(HxTextInputItemView itemView, String text) {
                updatePage();
            }
        });
        // Ties tab taps to pager swipes, so getSelectedTabPosition, which the filter reads, always
        // names the page on screen.
        tabLayout.setupWithViewPager(listPage);
        setContentView(rootLayout);
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
        // Each entry stores its sort code in settings, sets sort_type and refilters, so the new
        // order applies at once and survives a restart. Code 0 leaves the items in the order the
        // filter found them.
        addMenu(
                HxMenuItem.from("排序方式")
                        .add(
                                HxMenuItem.from("随便")
                                        .click(item -> {
                                            App.settingManager.put(Keys.SORT_TYPE, 0);
                                            sort_type = 0;
                                            updatePage();
                                        }),
                                HxMenuItem.from("按名称")
                                        .click(item -> {
                                            App.settingManager.put(Keys.SORT_TYPE, 1);
                                            sort_type = 1;
                                            updatePage();
                                        }),
                                HxMenuItem.from("按时间")
                                        .click(item -> {
                                            App.settingManager.put(Keys.SORT_TYPE, 2);
                                            sort_type = 2;
                                            updatePage();
                                        }),
                                HxMenuItem.from("按大小")
                                        .click(item -> {
                                            App.settingManager.put(Keys.SORT_TYPE, 3);
                                            sort_type = 3;
                                            updatePage();
                                        })
                        )
        );
    }

    /**
     * Stores the search text and cursor position; onRestoreData reads back the same two keys.
     */
    @Override
    public void onSaveData(Map<String, Object> data) {
        data.put("search", searchView.getText());
        data.put("search_position", searchView.getEditor().getSelectionEnd());
    }

    @Override
    public void onRestoreData(Map<String, Object> data) {
        searchView.setText((String) data.get("search"));
        // Expects the map written by onSaveData; without a stored position the cast to int fails
        // on unboxing.
        searchView.getEditor().setSelection((int) data.get("search_position"));
    }

    /**
     * Builds and shows a dialog for one entry: a header with the icon, name and package name; a
     * two-column table of details in which tapping a value copies it; and a list of actions that
     * depends on whether the entry is a scanned apk file or an installed app.
     */
    public void read(final AppData data) {
        int padding = dip2px(8);
        HxDialog dialog = HxDialog.from(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setPadding(padding, padding, padding, padding);
        LinearLayout llContent = new LinearLayout(
                getContext()
        ); // 信息
        llContent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout llHeader = new LinearLayout(getContext()); // 头
        llHeader.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(
                getContext()
        );
        iconView.setImageDrawable(data.icon);
        llHeader.addView(iconView, new LinearLayout.LayoutParams(dip2px(50), dip2px(50)));
        LinearLayout llInfo = new LinearLayout(getContext()); // 头
        llInfo.setOrientation(LinearLayout.VERTICAL);
        TextView tv_name = new TextViewAttrTool(new TextView(getContext()))
                .text(data.appName)
                .textSize(15f)
                .textColor(ColorUtils.getTextColorPrimary(getContext()))
                .singleLine(true)
                .waterRippleBackground(true)
                .click(new Runnable() {
                    @Override
                    public void run() {
                        TextUtils.setCopyText(getContext(), data.appName);
                        postText(AppRes.getString("copy_succeeded"));
                    }
                })
                .getView();
        llInfo.addView(tv_name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView tv_packageName = new TextViewAttrTool(new TextView(getContext()))
                .text(data.packageName)
                .textSize(14f)
                .textColor(ColorUtils.getTextColorHint(getContext()))
                .singleLine(true)
                .waterRippleBackground(true)
                .click(new Runnable() {
                    @Override
                    public void run() {
                        TextUtils.setCopyText(getContext(), data.packageName);
                        postText(AppRes.getString("copy_succeeded"));
                    }
                })
                .getView();
        llInfo.addView(tv_packageName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llHeader.addView(llInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new ViewAttrTool(llInfo)
                .marginLeftDP(16)
                .marginRightDP(16);
        // Tapping the icon writes it as PNG to icons/<name>.png under App.DIR_APP_DATA. toFileName
        // keeps a name such as "A/B" from creating a subdirectory, and a failure is only logged,
        // with no message shown.
        new ViewAttrTool(iconView)
                .marginLeftDP(16)
                .circleWaterRippleBackground(true)
                .click(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File file = new File(App.DIR_APP_DATA + "/" + "icons" + "/" + toFileName(data.appName) + ".png");
                            BitmapUtils.writeBitmapToFile(DrawableUtils.toBitmap(data.icon), file);
                            postText("已保存图标，你可以前往数据目录查看");
                        } catch (Throwable e) {
                            Log.write(e);
                        }
                    }
                });
        llContent.addView(llHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView tv_infoTitle = new TextViewAttrTool(new TextView(getContext()))
                .text("应用信息")
                .textSize(16f)
                .textColor(ColorUtils.getColorPrimary(getContext()))
                .getView();
        llContent.addView(tv_infoTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new ViewAttrTool(tv_infoTitle)
                .marginTopDP(8);
        // Two vertical columns side by side, titles on the left and values on the right. Each
        // buildDataItemView call appends one view to both columns, so rows line up by index.
        LinearLayout llInfoTable = new LinearLayout(getContext());
        LinearLayout llInfoTitle = new LinearLayout(getContext());
        LinearLayout llInfoText = new LinearLayout(getContext());
        llInfoTitle.setOrientation(LinearLayout.VERTICAL);
        llInfoText.setOrientation(LinearLayout.VERTICAL);
        llInfoTable.addView(llInfoTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llInfoTable.addView(llInfoText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new ViewAttrTool(llInfoTitle)
                .marginLeftDP(8);
        new ViewAttrTool(llInfoText)
                .marginLeftDP(8);
        // Shown as versionName(versionCode), for example "1.2(12)". findApk does not set uid, the
        // three directories or the two times, so for a scanned file those rows show whatever
        // AppData holds for unset fields.
        buildDataItemView(llInfoTitle, llInfoText, "版本", data.versionName + "(" + data.versionCode + ")", new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.versionName + "(" + data.versionCode + ")");
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "安装包路径", data.sourceDir, new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.sourceDir);
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "UID", data.uid + "", new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.uid + "");
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "最低支持SDK版本", data.minSdkVersion + "", new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.minSdkVersion + "");
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "目标支持SDK版本", data.targetSdkVersion + "", new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.targetSdkVersion + "");
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "JNI库路径", data.nativeLibraryDir, new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.nativeLibraryDir);
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "设备保护数据目录", data.deviceProtectedDataDir, new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.deviceProtectedDataDir);
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "数据目录路径", data.dataDir, new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), data.dataDir);
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        // Both times are formatted with the same pattern, for example 2020/01/31 09:05:00, and the
        // copy action copies that text.
        buildDataItemView(llInfoTitle, llInfoText, "首次安装时间", TimeUtils.formatTime("yyyy/MM/dd HH:mm:ss", data.firstInstallTime), new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), TimeUtils.formatTime("yyyy/MM/dd HH:mm:ss", data.firstInstallTime));
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        buildDataItemView(llInfoTitle, llInfoText, "最后更新时间", TimeUtils.formatTime("yyyy/MM/dd HH:mm:ss", data.lastUpdateTime), new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), TimeUtils.formatTime("yyyy/MM/dd HH:mm:ss", data.lastUpdateTime));
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        // The readable size is followed by the raw byte count in parentheses, for example
        // "<formatted>(1048576)".
        buildDataItemView(llInfoTitle, llInfoText, "安装包大小", FileUtils.formatFileSize(data.apkSize) + "(" + data.apkSize + ")", new Runnable() {
            @Override
            public void run() {
                TextUtils.setCopyText(getContext(), FileUtils.formatFileSize(data.apkSize) + "(" + data.apkSize + ")");
                postText(AppRes.getString("copy_succeeded"));
            }
        });
        llContent.addView(llInfoTable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(llContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added to llContent after the table. llContent is already inside linearLayout, so the
        // actions appear below the details.
        TextView tv_actionsTitle = new TextViewAttrTool(new TextView(getContext()))
                .text("应用操作")
                .textSize(16f)
                .textColor(ColorUtils.getColorPrimary(getContext()))
                .getView();
        llContent.addView(tv_actionsTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new ViewAttrTool(tv_actionsTitle)
                .marginTopDP(8);
        LinearLayout llActions = new LinearLayout(getContext());
        llActions.setOrientation(LinearLayout.VERTICAL);
        // A scanned apk file gets install, delete and share; an installed app gets extract and
        // uninstall. Both kinds get the permission list.
        if (data.isLocalApk) {
            buildDataButtonView(llActions, "安装", new Runnable() {
                @Override
                public void run() {
                    FileUtils.installApk(getContext(), data.sourceDir);
                }
            });
        } else {
            buildDataButtonView(llActions, "提取安装包", new Runnable() {
                @Override
                public void run() {
                    showLoadDialog(AppRes.getString("please_wait"), "正在提取安装包...");
                    // The copy runs on its own thread so a large apk does not block the UI. Both
                    // the success path and the failure path close the wait dialog on the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Target file is apks/<name>_<version>.apk. Newlines in the
                                // version become spaces and slashes become underscores, so name
                                // "A/B" with version "1.0/beta" gives "A_B_1.0_beta.apk" inside
                                // one directory.
                                final File f = new File(App.DIR_APP_DATA + "/" + "apks" + "/" + toFileName(data.appName) + "_" + data.versionName.replace("\n", " ").replace("/", "_") + ".apk");
                                FileUtils.copyTo(new File(data.sourceDir), f);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoadDialog();
                                        postText("已提取安装包至: " + f.getAbsolutePath());
                                    }
                                });
                            } catch (Throwable e) {
                                Log.write(e);
                                runOnUiThread(() -> dismissLoadDialog());
                            }
                        }
                    }).start();
                }
            });
        }
        if (data.isLocalApk) {
            // Closes the detail dialog, deletes the file off the UI thread, and then on the UI
            // thread removes the entry from results and the master list and tells the local
            // adapter which row went away.
            buildDataButtonView(llActions, "删除", new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    showLoadDialog(AppRes.getString("please_wait"), "正在删除");
                    new Thread(() -> {
                        try {
                            FileUtils.delete(new File(data.sourceDir));
                            runOnUiThread(() -> {
                                dismissLoadDialog();
                                // The index is read before the removal, because once the entry is
                                // gone indexOf can no longer find its old row.
                                int i = results.indexOf(data);
                                results.remove(data);
                                packages.remove(data);
                                adp_local.notifyItemRemoved(i);
                            });
                        }catch (Throwable e){
                            Log.write(e);
                            runOnUiThread(() -> dismissLoadDialog());
                        }
                    }).start();
                }
            });
        } else {
            // ACTION_DELETE with a package: URI asks the system to uninstall the app. The master
            // list is not changed here, so the entry stays listed until it is reloaded.
            buildDataButtonView(llActions, "卸载", () -> {
                dialog.dismiss();
                try {
                    Uri uri = Uri.parse("package:" + data.packageName);
                    Intent i = new Intent(Intent.ACTION_DELETE, uri);
                    getContext().startActivity(i);
                } catch (Throwable e) {
                    Log.write(e);
                }
            });
        }
        if (data.isLocalApk) {
            buildDataButtonView(llActions, "分享", () -> {
                try {
                    FileUtils.shareFile(getContext(), data.sourceDir);
                } catch (Throwable e) {
                    Log.write(e);
                }
            });
        }
        buildDataButtonView(llActions, "查看权限", () -> {
            try {
                // A scanned apk file is read from the file; an installed app is looked up by name.
                PackageInfo packageInfo = data.isLocalApk
                        ? packageManager.getPackageArchiveInfo(data.sourceDir, PackageManager.GET_PERMISSIONS)
                        : packageManager.getPackageInfo(data.packageName, PackageManager.GET_PERMISSIONS);
                // requestedPermissions is null when the app requests none, and then only "null" is
                // posted. A file that cannot be parsed yields no PackageInfo, and the failure ends
                // in the outer catch, where it is only logged.
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions != null) {
                    HxListDialog listDialog = HxListDialog.from(getContext());
                    List<CharSequence> names = new ArrayList<>();
                    List<CharSequence> descriptions = new ArrayList<>();
                    for (String permission : permissions) {
                        try {
                            // A permission that the system does not define makes getPermissionInfo
                            // throw; the raw permission string and the text "null" are listed
                            // instead, so every permission still gets exactly one row.
                            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
                            names.add(info.loadLabel(packageManager));
                            descriptions.add(info.loadDescription(packageManager));
                        } catch (Throwable e) {
                            names.add(permission);
                            descriptions.add("null");
                        }
                    }
                    listDialog.setTitle("权限列表");
                    listDialog.setContentItems(
                            names.toArray(new String[0]),
                            new HxListDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(HxListDialog dialog, int index) {
                                    try {
                                        // Builds "[name] <permission>" and "[description] <text>"
                                        // on two lines, with the labels in hint color and the
                                        // permission string in primary color at 16sp, and passes
                                        // the result with the permission's label to printfLog.
                                        SpannableStringBuilder builder = new SpannableStringBuilder();
                                        SpannableString name = new SpannableString("[name]");
                                        name.setSpan(new ForegroundColorSpan(ColorUtils.getTextColorHint(getContext())), 0, name.length(), 0);
                                        builder.append(name).append(' ');
                                        // names, descriptions and permissions line up by index, since
                                        // the loop adds exactly one entry to each per permission.
                                        name = new SpannableString(permissions[index]);
                                        name.setSpan(new ForegroundColorSpan(ColorUtils.getTextColorPrimary(getContext())), 0, name.length(), 0);
                                        name.setSpan(new AbsoluteSizeSpan(ViewUtils.sp2px(getContext(), 16)), 0, name.length(), 0);
                                        builder.append(name);
                                        builder.append('\n');
                                        SpannableString description = new SpannableString("[description]");
                                        description.setSpan(new ForegroundColorSpan(ColorUtils.getTextColorHint(getContext())), 0, description.length(), 0);
                                        builder.append(description).append(' ');
                                        description = new SpannableString(descriptions.get(index));
                                        description.setSpan(new ForegroundColorSpan(ColorUtils.getTextColorHint(getContext())), 0, description.length(), 0);
                                        builder.append(description);
                                        printfLog(names.get(index), builder);
                                    } catch (Throwable e) {
                                        Log.write(e);
                                    }
                                }
                            }
                    );
                    listDialog.setButton2(AppRes.getString("cancel"));
                    listDialog.show();
                } else {
                    postText("null");
                }
            } catch (Throwable e) {
                Log.write(e);
            }
        });
        llContent.addView(llActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is shown only after every row and action has been added to its content.
        dialog.setTitle("查看信息")
                .setContent(linearLayout)
                .setButton2(AppRes.getString("close"))
                .show();
    }

    /**
     * Replaces both slash kinds with underscores so the result stays a single path segment;
     * "Foo/Bar\Baz" becomes "Foo_Bar_Baz".
     */
    private static String toFileName(String name) {
        return name.replace("/", "_").replace("\\", "_");
    }

    /**
     * Appends one 40dp-high, single-line, clickable row to root. Rows appear in call order, which
     * sets the order of the actions in read.
     */
    private void buildDataButtonView(LinearLayout root, String str, Runnable runnable) {
        TextView tv = new TextView(getContext());
        root.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(40)));
        new TextViewAttrTool(tv)
                .paddingDP(16, 0, 16, 0)
                .text(str)
                .textSize(14f)
                .textColor(ColorUtils.getTextColorPrimary(getContext()))
                .gravity(Gravity.CENTER_VERTICAL)
                .singleLine(true)
                .waterRippleBackground(true)
                .click(runnable);
    }

    /**
     * Adds a label to titleColumn and its value to valueColumn. One view per column per call keeps
     * the two columns aligned row by row.
     */
    private void buildDataItemView(LinearLayout titleColumn, LinearLayout valueColumn, String title, String value, Runnable runnable) {
        // Title and value use the same 15sp single-line text, so each pair has the same height and
        // the rows of the two columns stay level. Only the value view is clickable.
        TextView titleView = new TextView(getContext());
        TextView valueView = new TextView(getContext());
        titleColumn.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        valueColumn.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new TextViewAttrTool(titleView)
                .text(title)
                .textSize(15f)
                .textColor(ColorUtils.getTextColorPrimary(getContext()))
                .singleLine(true);
        new TextViewAttrTool(valueView)
                .text(value)
                .textSize(15f)
                .textColor(ColorUtils.getTextColorHint(getContext()))
                .singleLine(true)
                .waterRippleBackground(true)
                .click(runnable);
    }

    /**
     * Rebuilds the visible list. It empties results and refreshes the adapters at once, so the old
     * rows vanish. Then it filters packages into a list of its own on a background thread, and on
     * the UI thread puts it into results, sorts and notifies again.
     */
    public void updatePage() {
        if (updateThread != null) {
            try {
                // The previous filter thread returns once it sees its interrupt, and what it has
                // found is dropped, so only the new filter run fills results.
                updateThread.interrupt();
            } catch (Throwable ignored) {
            }
        }
        // Clearing results and notifying before the worker starts removes the rows of the previous
        // tab or search at once; the worker's callback only adds to results.
        results.clear();
        updateAdapter();
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured so the UI callbacks can tell whether this run is still the newest one
                // when they execute.
                Thread self = Thread.currentThread();
                List<AppData> found = new ArrayList<>();
                try {
                    // Copying the synchronized list takes its lock once, so the loader or the scan
                    // can keep adding entries while this loop walks a fixed snapshot.
                    for (AppData data : new ArrayList<>(packages)) {
                        if (Thread.currentThread().isInterrupted()) return;
                        // An entry matches when the search text is empty or is a case-insensitive
                        // substring of the name, the package name or the version; "chat" matches
                        // "com.example.chat".
                        String s = searchView.getText().toLowerCase();
                        String name = data.appName.toLowerCase();
                        String packageName = data.packageName.toLowerCase();
                        String versionName = data.versionName.toLowerCase();
                        if (s.isEmpty() || name.indexOf(s) != -1 || packageName.indexOf(s) != -1 || versionName.indexOf(s) != -1) {
                            // Tab 0 keeps installed apps that are not system apps, tab 1 system
                            // apps, and tab 2 scanned apk files. findApk never sets isSystem, so a
                            // scanned file can only reach tab 2.
                            switch (tabLayout.getSelectedTabPosition()) {
                                case 0:
                                    if (!data.isSystem && !data.isLocalApk) {
                                        found.add(data);
                                    }
                                    break;
                                case 1:
                                    if (data.isSystem) {
                                        found.add(data);
                                    }
                                    break;
                                case 2:
                                    if (data.isLocalApk) {
                                        found.add(data);
                                    }
                                    break;
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer updatePage may have started meanwhile; this stale run then
                            // adds nothing.
                            if (updateThread != self) return;
                            results.addAll(found);
                            updateAdapter();
                        }
                    });
                } catch (Throwable e) {
                    // On a failure during the loop, the matches gathered so far are still shown,
                    // provided this run is still the newest.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updateThread != self) return;
                            results.addAll(found);
                            updateAdapter();
                        }
                    });
                }
            }
        });
        updateThread.start();
    }

    /**
     * Sorts results in place and notifies all three adapters. Code 0 returns 0 for every pair, and
     * Collections.sort is stable, so the filter order stays. Code 1 compares appName with
     * String.compareTo, so upper case sorts before lower case. Code 2 puts the newest first by
     * lastUpdateTime when both are nonzero and otherwise by firstInstallTime. Code 3 puts the
     * largest apk first. Ties under codes 2 and 3 fall through to the name, so two 5 MB apps are
     * ordered by name.
     */
    public void updateAdapter() {
        Collections.sort(results, new Comparator<AppData>() {
            @Override
            public int compare(AppData o1, AppData o2) {
                if (sort_type == 0) return 0;
                if(sort_type == 2){
                    if(o1.lastUpdateTime != 0 && o2.lastUpdateTime != 0 ) {
                        if (o1.lastUpdateTime > o2.lastUpdateTime) return -1;
                        if (o2.lastUpdateTime > o1.lastUpdateTime) return 1;
                    }else {
                        if (o1.firstInstallTime > o2.firstInstallTime) return -1;
                        if (o2.firstInstallTime > o1.firstInstallTime) return 1;
                    }
                }
                if(sort_type == 3){
                    if (o1.apkSize > o2.apkSize) return -1;
                    if (o2.apkSize > o1.apkSize) return 1;
                }
                return o1.appName.compareTo(o2.appName);
            }
        });
        adp_user.notifyDataSetChanged();
        adp_system.notifyDataSetChanged();
        adp_local.notifyDataSetChanged();
    }

    /**
     * When an earlier page already filled the master list, only the filter runs. Otherwise a
     * loader thread reads the installed packages while a timer shows progress and starts the first
     * filter once loading ends.
     */
    private void init() {
        if (!packages.isEmpty()) {
            updatePage();
            return;
        }
        timer = new Timer();
        loadingBar = new LoadingBar(getContext());
        addLayout(loadingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(getContext(), 40)));
        loadingBar.setTitle("正在加载：" + current_loading_name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the cached list when present, so a second load reads the same package
                    // set.
                    List<PackageInfo> installedPackages = getAllPackages(packageManager);
                    if (installedPackages != null) {
                        for (PackageInfo packageInfo : installedPackages) {
                            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            AppData data = new AppData();
                            data.packageInfo = packageInfo;
                            data.firstInstallTime = packageInfo.firstInstallTime;
                            data.lastUpdateTime = packageInfo.lastUpdateTime;
                            data.packageName = packageInfo.packageName;
                            data.versionName = packageInfo.versionName;
                            data.versionCode = packageInfo.versionCode;
                            data.minSdkVersion = applicationInfo.minSdkVersion;
                            data.targetSdkVersion = applicationInfo.targetSdkVersion;
                            data.appName = packageManager.getApplicationLabel(applicationInfo).toString();
                            data.dataDir = applicationInfo.dataDir;
                            data.deviceProtectedDataDir = applicationInfo.deviceProtectedDataDir;
                            data.nativeLibraryDir = applicationInfo.nativeLibraryDir;
                            data.sourceDir = applicationInfo.sourceDir;
                            data.uid = applicationInfo.uid;
                            // Size of the installed apk file; File.length gives 0 when the path
                            // cannot be read.
                            data.apkSize = new File(applicationInfo.sourceDir).length();
                            data.icon = packageManager.getApplicationIcon(applicationInfo);
                            // FLAG_SYSTEM is a bit in flags; any nonzero result of the mask marks
                            // a system app.
                            data.isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            current_loading_name = data.appName;
                            // Entries without a package name are skipped. A missing name falls
                            // back to the package name, and a missing version becomes "???", so
                            // the filter's toLowerCase calls and the row text never meet null.
                            if (data.packageName == null) continue;
                            if (data.appName == null) {
                                data.appName = data.packageName;
                            }
                            if (data.versionName == null) {
                                data.versionName = "???";
                            }
                            // Added one at a time, so a filter run started now would see only the
                            // packages loaded so far.
                            packages.add(data);
                        }
                    }
                    loading_end = true;
                } catch (Throwable e) {
                    // On failure the error is logged and loading is marked finished, so the timer
                    // stops and shows whatever was loaded before the failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading_end = true;
                            Log.write(e);
                        }
                    });
                }
            }
        }).start();
        // Runs every 50 ms from the start, always on the UI thread. While loading it refreshes the
        // bar title; after loading it cancels itself, removes the bar and starts the first filter,
        // so the list stays empty until loading is done.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading_end) {
                            timer.cancel();
                            removeLayout(loadingBar);
                            updatePage();
                        } else {
                            loadingBar.setTitle("正在加载：" + current_loading_name);
                        }
                    }
                });
            }
        }, 0, 50);
    }

    /**
     * Each page is a vertical list with a linear layout manager.
     */
    private RecyclerView newRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return recyclerView;
    }

    /**
     * The adapter reads the given list live, so changes to results show up after a notify call
     * without building a new adapter.
     */
    private RecyclerView.Adapter newAdapter(final List<AppData> items) {
        return new RecyclerView.Adapter<HxViewHolder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public HxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout ll_root = new LinearLayout(getContext());
                ll_root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                HxViewHolder hxViewHolder = new HxViewHolder(ll_root);
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setBackground(HxItemLayout.build(HxItemLayout.COLOR_BORDER));
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                ImageView iconView = new ImageView(getContext());
                linearLayout.addView(iconView, new LinearLayout.LayoutParams(ViewUtils.dip2px(getContext(), 32), ViewUtils.dip2px(getContext(), 32)));
                hxViewHolder.put("icon", iconView);
                new ViewAttrTool(iconView)
                        .marginLeftDP(8);
                LinearLayout ll_text = new LinearLayout(getContext());
                ll_text.setOrientation(LinearLayout.VERTICAL);
                TextView tv_title = new TextView(getContext());
                tv_title.setSingleLine(true);
                tv_title.setTextSize(16f);
                tv_title.setTextColor(ColorUtils.getTextColorPrimary(getContext()));
                tv_title.setEllipsize(android.text.TextUtils.TruncateAt.END);
                ll_text.addView(tv_title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                hxViewHolder.put("title", tv_title);
                TextView tv_description = new TextView(getContext());
                tv_description.setSingleLine(true);
                tv_description.setTextSize(13f);
                tv_description.setTextColor(ColorUtils.getTextColorHint(getContext()));
                tv_description.setEllipsize(android.text.TextUtils.TruncateAt.END);
                ll_text.addView(tv_description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                hxViewHolder.put("description", tv_description);
                linearLayout.addView(ll_text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                new ViewAttrTool(ll_text)
                        .marginLeftDP(12)
                        .marginRightDP(8);
                ll_root.addView(linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(getContext(), 68)));
                hxViewHolder.put("layout", linearLayout);
                new ViewAttrTool(parent)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .height(ViewGroup.LayoutParams.WRAP_CONTENT);
                new ViewAttrTool(linearLayout)
                        .waterRippleForeground(true)
                        .paddingDP(8, 8, 8, 8)
                        .marginsDP(4, 4, 4, 4);
                return hxViewHolder;
            }

            @Override
            public void onBindViewHolder(HxViewHolder holder, int position) {
                LinearLayout linearLayout = holder.get("layout");
                ImageView iconView = holder.get("icon");
                TextView tv_title = holder.get("title");
                TextView tv_description = holder.get("description");
                // The description reads "version(code)  size  package", for example "1.2(12)
                // <size>  com.example.app". The click listener is set again on every bind, so a
                // recycled row opens the entry it currently shows.
                AppData data = items.get(position);
                tv_title.setText(data.appName);
                iconView.setImageDrawable(data.icon);
                tv_description.setText(data.versionName + "(" + data.versionCode + ")" + "  " + FileUtils.formatFileSize(data.apkSize) + "  " + data.packageName);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        read(data);
                    }
                });
            }

        };
    }

    /**
     * The first call queries the installed packages with flags 0, so no extra details such as
     * permissions are included; later calls return that same list.
     */
    public static List<PackageInfo> getAllPackages(PackageManager packageManager) {
        if (ALL_PACKAGES == null) ALL_PACKAGES = packageManager.getInstalledPackages(0);
        return ALL_PACKAGES;
    }

    /**
     * Static, so a scan can keep running as a TaskManager task. onRun marks the scan as started,
     * drops earlier scanned entries and walks the external storage root. onEnd refreshes the list
     * if an AppManagerPage is on screen, and requestStop sets the flag that findApk checks.
     */
    public static void loadLocal() {
        requestStop = false;
        scanDescription = "扫描安装包";
        TaskManager.startTask(scanTask = new Task() {
            @Override
            public void onRun(Thread thread) {
                hasLocal = true;
                // Apk files listed by an earlier, stopped scan are dropped; this scan finds them again.
                synchronized (packages) {
                    for (int i = packages.size() - 1; i >= 0; i--) if (packages.get(i).isLocalApk) packages.remove(i);
                }
                findApk(Environment.getExternalStorageDirectory(), scanTask);
            }

            @Override
            public void onEnd(Thread thread) {
                // Only a page of exactly this class is refreshed; the class check lets the cast
                // succeed.
                if (BasePage.CURRENT_PAGE.getClass().equals(AppManagerPage.class)) {
                    ((AppManagerPage) BasePage.CURRENT_PAGE).updatePage();
                }
            }

            @Override
            public void requestStop(Thread thread) {
                requestStop = true;
            }

            @Override
            public String getDescription() {
                return scanDescription;
            }

            @Override
            public String getTitle() {
                return "正在扫描本地安装包";
            }
        });
    }

    /**
     * Walks the directory tree depth first. Each file whose name ends in ".apk" is parsed into an
     * AppData entry and added to the master list, and a file that fails to parse is logged and
     * skipped. When a stop is requested it resets hasLocal and returns, so every call above it
     * also returns after its loop, and a later visit to the tab scans again.
     */
    private static void findApk(File dir, Task task) {
        if (requestStop) {
            hasLocal = false;
            return;
        }
        // listFiles gives null for an unreadable directory or a non-directory; such a directory is
        // skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    scanDescription = file.getAbsolutePath();
                    findApk(file, task);
                } else {
                    // The suffix test is case-sensitive, so a file ending in ".APK" is not picked
                    // up.
                    if (file.getName().endsWith(".apk")) {
                        try {
                            // An unparseable file yields no PackageInfo; the next line then
                            // throws, and the catch below logs and skips that file.
                            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            // The label and icon are read from the apk only when its path is set.
                            applicationInfo.sourceDir = applicationInfo.publicSourceDir = file.getAbsolutePath();
                            AppData data = new AppData();
                            data.packageInfo = packageInfo;
                            data.packageName = packageInfo.packageName;
                            data.versionName = packageInfo.versionName;
                            data.versionCode = packageInfo.versionCode;
                            data.minSdkVersion = applicationInfo.minSdkVersion;
                            data.targetSdkVersion = applicationInfo.targetSdkVersion;
                            data.appName = packageManager.getApplicationLabel(applicationInfo).toString();
                            data.sourceDir = file.getAbsolutePath();
                            data.apkSize = file.length();
                            data.isLocalApk = true;
                            data.icon = packageManager.getApplicationIcon(applicationInfo);
                            // Inside the try, continue skips to the next file. The same fallbacks
                            // as the loader keep the name and version from being null.
                            if (data.packageName == null) continue;
                            if (data.appName == null) {
                                data.appName = data.packageName;
                            }
                            if (data.versionName == null) {
                                data.versionName = "???";
                            }
                            packages.add(data);
                        } catch (Throwable e) {
                            Log.write("加载本地apk信息失败：" + e.toString());
                        }
                    }
                }
            }
        }
    }

}
