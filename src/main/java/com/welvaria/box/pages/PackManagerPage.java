/*
 * Lists the packs held by PackManager in a RecyclerView and lets the user uninstall a pack, open
 * its settings, or pick a local .hpk file to install. onCreate copies the packs map into an array
 * once, so the list shows the packs present when the page was created. Tapping a row opens a
 * popup: uninstall runs the pack's onUninstall and deletes its file on a background thread, then
 * reports on the UI thread. Settings appears only for packs that have a setting manager. The
 * install menu opens a file chooser whose result onActivityResult hands to HpkInstallerActivity.
 */
package com.welvaria.box.pages;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvaria.app.util.Log;
import com.welvaria.box.R;
import com.welvaria.box.api.BasePack;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.api.setting.BaseSettingManager;
import com.welvaria.box.ui.HpkInstallerActivity;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.widget.menu.HxMenuItem;
import com.welvaria.widget.menu.HxPopupMenu;
import com.welvaria.widget.viewholder.HxViewHolder;

import java.io.File;
import java.util.Map;

/**
 * 软件包管理器
 */
public class PackManagerPage extends HxPage
{

    private RecyclerView.Adapter<HxViewHolder> adapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate()
    {
        super.onCreate();
        int i = 0;
        // The loop fills one slot per map entry, so getPackCount must equal the size of packs: a
        // larger map overruns the array, and a smaller one leaves null slots that onBindViewHolder
        // reads.
        final BasePack[] items = new BasePack[PackManager.getPackCount()];
        for (Map.Entry<String, BasePack> entry : PackManager.packs.entrySet())
        {
            items[i] = entry.getValue();
            i++;
        }

        // 设置标题
        setTitle(getString(R.string.pack_manager));

        recyclerView = new RecyclerView(getActivity());
        adapter = new RecyclerView.Adapter<HxViewHolder>()
        {
            @Override
            public HxViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                new ViewAttrTool(parent).width(ViewGroup.LayoutParams.MATCH_PARENT);
                return new HxViewHolder(getActivity().getLayoutInflater()
                        .inflate(R.layout.download_tool_pack_item, parent, false));
            }

            @Override
            public int getItemCount()
            {
                return items.length;
            }

            @Override
            public void onBindViewHolder(final HxViewHolder holder, int i)
            {
                View v = holder.getRootView();
                final TextView title = v.findViewById(R.id.title);
                final TextView description = v.findViewById(R.id.description);
                final TextView version = v.findViewById(R.id.version);
                final TextView author = v.findViewById(R.id.author);
                final BasePack pack = items[i];
                final String packPath = PackManager.getPath(pack);
                final PackageInfo info = PackManager.getPackageInfo(pack);
                // The getters run the pack's own code and may throw. The title shows the package
                // name until the pack's own name is read. The fallback keeps the title and
                // version, shows the exception text as the description and "..." as the author,
                // so one faulty pack does not break the list.
                title.setText(info.packageName);
                try
                {
                    title.setText(pack.getPackName());
                    description.setText(pack.getPackDescription());
                    // Formats as name then code in parentheses; versionName "1.2" with versionCode
                    // 5 shows "1.2(5)".
                    version.setText(info.versionName + "(" + info.versionCode + ")");
                    author.setText(pack.getPackAuthor());
                } catch (final Throwable e)
                {
                    version.setText(info.versionName + "(" + info.versionCode + ")");
                    description.setText(e.toString());
                    author.setText("...");
                }
                v.setOnClickListener((click) ->
                {
                    HxPopupMenu popup = new HxPopupMenu(getActivity(), click);
                    popup.addItem(HxMenuItem.from(getString(R.string.uninstall))
                            .click(item ->
                            {
                                showLoadDialog(getString(R.string.please_wait), packPath);
                                // The uninstall work runs off the UI thread, and every dialog or
                                // text call is sent back through runOnUiThread. onUninstall runs
                                // before the file is deleted, so the pack's code still runs while
                                // its file exists.
                                new Thread(() ->
                                {
                                    try
                                    {
                                        // 调用插件卸载事件
                                        pack.onUninstall();
                                        // 删除
                                        FileUtils.delete(new File(packPath));
                                        runOnUiThread(() ->
                                        {
                                            dismissLoadDialog();
                                            // The list is not rebuilt here, so the uninstalled
                                            // pack's row stays until the page is created again.
                                            postText(getString(R.string.uninstall_succeeded_restart));
                                        });
                                    } catch (Throwable e)
                                    {
                                        runOnUiThread(() ->
                                        {
                                            dismissLoadDialog();
                                            Log.write(e);
                                        });
                                    }
                                }).start();
                            }));
                    BaseSettingManager manager = pack.getSettingManager();
                    // Packs without a setting manager get only the uninstall entry.
                    if (manager != null)
                    {
                        popup.addItem(HxMenuItem.from(
                                getString(R.string.settings))
                                .click((item) ->
                                {
                                    // 转到页面
                                    startPage(new HxSettingPage(manager));
                                }));
                    }
                    popup.show();
                    // Set after show, so any item click also dismisses the popup.
                    popup.setOnItemClickListener((menu, item) -> popup.dismiss());
                });
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // 设置视图
        setContentView(recyclerView);
        // The chooser is started with request code 1 and an ".hpk" filter; its result comes back
        // through onActivityResult.
        addMenu(HxMenuItem.from(getString(R.string.install_hpk_locally))
                .click((view) -> FileUtils.selectFile(getActivity(), 1, new String[]{".hpk"})));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither requestCode nor resultCode is checked. Any result carrying an Intent sends its
        // data URI to the installer, and a null Intent is ignored.
        if (data != null)
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(getContext(), HpkInstallerActivity.class);
                i.setData(data.getData());
                getActivity().startActivity(i);
            } catch (Throwable e)
            {
                // A failed launch is logged, and the page stays as it is.
                Log.write(e);
            }
        }
    }
}
