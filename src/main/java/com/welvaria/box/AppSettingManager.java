/*
 * Defines the app's own settings: a default value for each key, a settings group whose items open
 * dialogs or switches that store new values under the Keys constants, and a nested page for
 * editing the page background. On init it records whether the settings file already exists in
 * App.HAS_SETTING_FILE, then loads it. MainActivity reads that flag to choose between the welcome
 * flow and the home page. The background page edits a JSONObject with optional path, color and
 * alpha fields and redraws a preview into its root view on each change. It writes that object back
 * under PAGE_BACKGROUND when the user goes back or picks no background.
 */
package com.welvaria.box;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.api.setting.BaseSettingManager;
import com.welvaria.box.api.setting.SettingGroup;
import com.welvaria.box.api.setting.SettingPage;
import com.welvaria.page.base.BasePage;
import com.welvaria.page.page.HxPage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FilePathUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.util.view.attribute.ViewAttrTool;
import com.welvaria.util.view.attribute.textview.TextViewAttrTool;
import com.welvaria.widget.dialog.HxColorPickerDialog;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.dialog.HxInputDialog;
import com.welvaria.widget.dialog.HxListDialog;
import com.welvaria.widget.item.HxSwitchButtonItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本类用于管理应用程序的配置
 */
public class  AppSettingManager extends BaseSettingManager {
    @Override
    public void onInit(){
        super.onInit();
        String path=App.APP_SETTINGS_PATH;
        // The existence check runs before load(path), so the flag reflects the state before
        // loading; MainActivity uses it to show the welcome dialog and WelcomePage on a first run.
        App.HAS_SETTING_FILE=new File(path).exists();
        load(path);
    }
    @Override
    public void onLoadSettings(SettingPage page) {
        super.onLoadSettings(page);
        Resources res=getResources();
        //注册一个配置组
        SettingGroup group=page.registrationSettingsGroup(res.getString(R.string.app_setting));
        //添加配置组成员
        group.addItem(res.getString(R.string.app_data_dir_path), res.getString(R.string.change_app_data_dir_path),v->{
            HxInputDialog dialog=HxInputDialog.from(page.getContext());
            dialog.setTitle(res.getString(R.string.app_data_dir_path));
            dialog.setInputTitle(res.getString(R.string.input_path));
            dialog.setText(getString(Keys.APP_DATA_DIR_PATH));
            dialog.setButton1(res.getString(R.string.ok), new HxInputDialog.OnClickListener() {
                @Override
                public void onClick(HxInputDialog dialog, View v) {
                    // Trims outer whitespace and turns each inner newline into a space, so the
                    // stored path is one line; for example " /sdcard/a\nb " is stored as
                    // "/sdcard/a b".
                    String path=dialog.getText().trim().replace("\n", " ");
                    put(Keys.APP_DATA_DIR_PATH, path);
                    dialog.dismiss();
                    page.getPage().postText(res.getString(R.string.saved_successfully_restart));
                }
            });
            dialog.setButton2(res.getString(R.string.cancel));
            dialog.show();
        });
        group.addItem(res.getString(R.string.theme_setting), res.getString(R.string.modify_night_mode), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HxListDialog dialog=HxListDialog.from(page.getContext());
                dialog.setTitle(res.getString(R.string.theme_setting));
                dialog.setButton2(res.getString(R.string.close));
                //0全局跟随系统合,1白天模式,2,夜间模式
                String[] items={res.getString(R.string.follow_system),res.getString(R.string.day),res.getString(R.string.night)};
                dialog.setContentItems(items, new HxListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(HxListDialog sender, int which) {
                        dialog.dismiss();
                        // The list index is stored directly, so the order of items above must
                        // match the stored encoding.
                        put(Keys.APP_THEME,which);
                        page.getPage().postText(res.getString(R.string.saved_successfully_restart));
                    }
                });
                dialog.show();
            }
        });
        group.addItem(res.getString(R.string.app_main_color), res.getString(R.string.app_main_color_description), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HxColorPickerDialog dialog=new HxColorPickerDialog(page.getContext());
                dialog.setTitle(res.getString(R.string.app_main_color));
                dialog.setColor(getInt(Keys.APP_MAIN_COLOR));
                dialog.setButton1(res.getString(R.string.ok), new HxDialog.OnClickListener() {
                    @Override
                    public void onClick(HxDialog dialog, View view) {
                        // The listener receives the base HxDialog type, so the cast is needed to
                        // read the picked color.
                        int color=((HxColorPickerDialog)dialog).getColor();
                        try {
                            put(Keys.APP_MAIN_COLOR, color);
                            dialog.dismiss();
                            page.getPage().postText(res.getString(R.string.saved_successfully_restart));
                        } catch (Throwable e) {
                            page.getPage().postText(e.toString());
                        }
                    }
                });
                dialog.setButton2(res.getString(R.string.n_default), (dialog1, v1)->{
                    // 0 is the same value loadDefaultSettings uses for the default color, so this
                    // button restores the default. A picked fully transparent black is also the
                    // int 0 and reads back the same way.
                    put(Keys.APP_MAIN_COLOR, 0);
                    dialog1.dismiss();
                    page.getPage().postText(res.getString(R.string.saved_successfully_restart));
                });
                dialog.setButton3(res.getString(R.string.cancel));
                dialog.show();
            }
        });
        // The switch starts from the currently stored value, and each toggle is stored at once.
        group.addItem(res.getString(R.string.window_mode), res.getString(R.string.window_mode_description),getBoolean(Keys.WINDOW_MODE),(item,is_check)->{
            put(Keys.WINDOW_MODE, is_check);
            page.getPage().postText(res.getString(R.string.saved_successfully_restart));
        });
        group.addItem(res.getString(R.string.background_picture), res.getString(R.string.background_picture_descroption), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.getPage().startPage(new SetBackgroundPicturePage());
            }
        });
        // Stored at once like the window mode switch, but no message is posted here.
        group.addItem(res.getString(R.string.auto_update),res.getString(R.string.auto_update_description),getBoolean(Keys.AUTO_UPDATE),(HxSwitchButtonItem item, boolean is_check)->{
            put(Keys.AUTO_UPDATE,is_check);
        });
        group.addItem(res.getString(R.string.clear_log), res.getString(R.string.clear_log_description), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HxDialog dialog=HxDialog.from(getContext());
                dialog.setTitle(res.getString(R.string.clear_log));
                dialog.setContent(res.getString(R.string.clear_all_log));
                dialog.setButton1(res.getString(R.string.clear),(dialog1, v1)->{
                    // The log directory is deleted through FileUtils.delete and then recreated
                    // with mkdirs, so the path exists again as an empty directory afterwards.
                    File log=new File(App.DIR_APP_LOG);
                    FileUtils.delete(log);
                    log.mkdirs();
                    dialog.dismiss();
                    page.getPage().postText(res.getString(R.string.cleaning_succeeded));
                });
                dialog.setButton3(res.getString(R.string.cancel));
                dialog.show();
            }
        });
    }
    @Override
    public void loadDefaultSettings(Map<String, Object> options) {
        // The default data directory is a folder at the root of external storage.
        options.put(Keys.APP_DATA_DIR_PATH, Environment.getExternalStorageDirectory().getAbsolutePath()+"/WelvariaTools");//应用数据目录路径
        options.put(Keys.APP_THEME,0);//0全局跟随系统合,1白天模式,2,夜间模式
        options.put(Keys.CHECK_BETA_AND_OLD_VERSION, true);//检测beta和旧版本
        options.put(Keys.APP_MAIN_COLOR,0);//应用主题色0为默认
        options.put(Keys.WINDOW_MODE,false);//窗口模式
        // An empty object means no background picture, color or alpha has been chosen;
        // SetBackgroundPicturePage adds those fields.
        options.put(Keys.PAGE_BACKGROUND, new JSONObject());
        options.put(Keys.SHOW_GET_MORE_FUNCTIONALITY_PACKS_TIPS,true);
        options.put(Keys.SORT_TYPE,0);
        options.put(Keys.AUTO_UPDATE,true);//自动更新,不填默认是true
    }
    /**
     * 设置背景图片的页面
     */
    public static class SetBackgroundPicturePage extends HxPage {
        public LinearLayout root_layout;
        public LinearLayout layout;
        public TextView button_select;
        public TextView button_color;
        public TextView button_dismiss;
        public SeekBar seek_bar;
        /**
         * Working copy of the PAGE_BACKGROUND value, with optional keys path (absolute image
         * path), color (int) and alpha (0 to 255). Edits land here and are stored on back or by
         * the no-background button.
         */
        public JSONObject object;
        /**
         * Picture already scaled to fit the screen. It is null when no picture is chosen or
         * decoding failed, and update() then draws nothing.
         */
        public Bitmap bitmap;
        Bitmap bitmapCopy;
        /**
         * Fill color drawn under the picture. It starts as the window background color and is
         * replaced by a stored or picked color.
         */
        int color;
        @Override
        public void onCreate() {
            super.onCreate();
            setTitle(getString(R.string.background_picture));
            root_layout=new LinearLayout(getContext());
            layout= new LinearLayout(getContext());
            button_select=new TextView(getContext());
            button_color=new TextView(getContext());
            button_dismiss=new TextView(getContext());
            seek_bar=new SeekBar(getContext());
            button_select.setText(getString(R.string.select_picture));
            button_color.setText(getString(R.string.select_color));
            button_dismiss.setText(getString(R.string.no_background_picture));
            root_layout.setOrientation(LinearLayout.VERTICAL);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(button_select,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(button_color,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(button_dismiss,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            //设置透明度
            TextView tv=new TextView(getContext());
            // Label placed above the seek bar that sets the picture's alpha.
            layout.addView(tv,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            new TextViewAttrTool(tv)
            .text(getString(R.string.alpha))
            .textSize(14)
            .textColor(Color.WHITE)
            .marginsDP(8,8,8,8);
            // The seek bar is 30dp high and full width.
            layout.addView(seek_bar,ViewGroup.LayoutParams.MATCH_PARENT,dip2px(30));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root_layout.addView(layout,lp);
            // Bottom gravity keeps the control panel at the bottom, leaving the area above it to
            // show the background preview.
            root_layout.setGravity(Gravity.BOTTOM);
            new TextViewAttrTool(button_select)
            .textColor(Color.WHITE)
            .width(ViewGroup.LayoutParams.MATCH_PARENT)
            .heightDP(42)
            .gravity(Gravity.CENTER)
            .waterRippleBackground(true)
            .click(v->{
                // Request code 1 is the code onActivityResult checks, and the extension list
                // limits the picker to PNG and JPEG files.
                FileUtils.selectFile(getActivity(),1,new String[]{".png",".jpg",".jpeg"});
            });
            new TextViewAttrTool(button_color)
            .textColor(Color.WHITE)
            .width(ViewGroup.LayoutParams.MATCH_PARENT)
            .heightDP(42)
            .gravity(Gravity.CENTER)
            .waterRippleBackground(true)
            .click(v->{
                HxColorPickerDialog dialog=new HxColorPickerDialog(getContext());
                dialog.setTitle(getString(R.string.select_color));
                dialog.setColor(color);
                dialog.setButton1(getString(R.string.ok),(dialog1, v1)->{
                    color=dialog.getColor();
                    try {
                        // The picked color goes into object at once, so it is stored later along
                        // with the other fields.
                        object.put("color", color);
                    } catch (Throwable e) {
                        printfException("异常信息", e);
                    }
                    dialog.dismiss();
                    // update() returns early while no picture is loaded, so a new color only shows
                    // in the preview once a picture is present.
                    update();
                });
                dialog.show();
            });
            new TextViewAttrTool(button_dismiss)
            .textColor(Color.WHITE)
            .width(ViewGroup.LayoutParams.MATCH_PARENT)
            .heightDP(42)
            .gravity(Gravity.CENTER)
            .waterRippleBackground(true)
            .click(v->{
                // Removing the background deletes the copied picture file and drops path but keeps
                // color and alpha. It then stores the object and closes the page.
                if(object.has("path")){
                    try {
                        String path=object.getString("path");
                        FileUtils.delete(new File(path));
                    } catch (Throwable e) {}
                    object.remove("path");
                }
                App.settingManager.put(Keys.PAGE_BACKGROUND,object);
                endPage();
            });
            // ARGB value with alpha 0x30 (48 of 255) over black, so the panel is a faint dark
            // layer over the preview.
            layout.setBackgroundColor(0x30000000);
            layout.setPadding(dip2px(8), dip2px(8), dip2px(8),dip2px(16));
            setContentView(root_layout);
            new ViewAttrTool(root_layout).width(ViewGroup.LayoutParams.MATCH_PARENT)
            .height(ViewGroup.LayoutParams.MATCH_PARENT);
            // The range 0 to 255 matches Paint alpha, so update() uses the progress directly as
            // the picture's alpha.
            seek_bar.setMax(255);
            color=ColorUtils.getWindowBackgroundColor(getContext());
            // getObject can give null when nothing usable is stored, so a fresh empty object is
            // used then.
            object= App.settingManager.getObject(Keys.PAGE_BACKGROUND);
            if(null==object){
                object=new JSONObject();
            }
            // Progress is restored before the change listener is attached at the next step, so
            // this causes no early update() while the bitmap is still unloaded. With no stored
            // alpha it starts at 255, as pages draw the picture then.
            seek_bar.setProgress(255);
            if(object.has("alpha")){
                int alpha=0;
                try {
                    // If the stored alpha can't be read as an int, the exception is swallowed and
                    // the progress stays at 255.
                    alpha = object.getInt("alpha");
                    seek_bar.setProgress(alpha);
                } catch (Throwable e) {}
            }
            if(object.has("color")){
                try {
                    color = object.getInt("color");
                } catch (Throwable e) {}
            }
            seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for every progress change, whether from a drag or from code, and
                    // redraws the preview.
                    update();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Alpha is written to object only when a drag ends, not on each step of
                        // the drag.
                        object.put("alpha",seekBar.getProgress());
                    } catch (Throwable e) {}
                }
            });
            if(object.has("path")){
                String path="";
                try {
                    path = object.getString("path");
                    // decodeFile gives null for a missing or unreadable file; resizing then
                    // throws, the catch swallows it and bitmap stays null. Because object already
                    // holds path, resizing also rewrites that file with the scaled image when its
                    // size changes.
                    bitmap = BitmapFactory.decodeFile(path);
                    bitmap = resizeBitmapToFitScreen(bitmap, ViewUtils.getScreenWidth(getContext()), ViewUtils.getScreenHeight(getContext()));
                } catch (Throwable e) {}
            }
            update();
        }

        @Override
        public void onBack() {
            // Whatever object holds at this point, including color and the last alpha, is stored
            // under PAGE_BACKGROUND.
            App.settingManager.put(Keys.PAGE_BACKGROUND,object);
            super.onBack();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if(requestCode==1){
                try {
                    // A cancelled picker returns null data. This clears the stored path and the
                    // preview but leaves the copied file on disk.
                    if(null==data){
                        object.remove("path");
                        bitmap=null;
                        update();
                        getRootView().setBackgroundColor(ColorUtils.getWindowBackgroundColor(getContext()));
                        return;
                    }
                    Uri uri=data.getData();
                    // The picked content is copied to a temporary file first; that file is deleted
                    // below once handled.
                    File img=FilePathUtils.getPathForUriByTemp(getContext(),uri);
                    String suffix=FileUtils.getFileSuffix(img);
                    // Only these three suffixes are copied; any other leaves object unchanged. A
                    // null suffix makes the switch throw, and the catch below logs it.
                    switch(suffix){
                        case "png":
                        case "jpg":
                        case "jpeg":
                            // The copy has a fixed name per suffix in the data directory, so a new
                            // pick with the same suffix overwrites the previous copy.
                            File path=new File(App.DIR_APP_DATA+"/.bg."+suffix);
                            FileUtils.copyTo(img, path);
                            // path is set before resizing so that resizeBitmapToFitScreen finds it
                            // and rewrites the copy at the scaled size.
                            object.put("path",path.getAbsolutePath());
                            bitmap= BitmapFactory.decodeFile(path.getAbsolutePath());
                            bitmap = resizeBitmapToFitScreen(bitmap,ViewUtils.getScreenWidth(getContext()),ViewUtils.getScreenHeight(getContext()));
                            update();
                            break;
                    }
                    // Deleted for both accepted and other suffixes, but not when an earlier step
                    // throws.
                    FileUtils.delete(img);
                } catch (Throwable e) {
                    Log.write(e);
                }
            }
        }
        /**
         * Builds the preview: fills a bitmap the size of the picture with color, draws the picture
         * over it with the seek bar alpha, and sets the result as the root view background.
         */
        public void update(){
            // Without a picture nothing is redrawn, and the root view keeps its previous
            // background.
            if(null==bitmap){
                return;
            }
            if(null!=bitmapCopy){
                bitmapCopy.recycle();
                //将被修改的位图回收
            }
            Paint paint=new Paint();
            paint.setAntiAlias(true);
            // Progress maps straight to alpha; for example 128 draws the picture about half
            // transparent over the fill color.
            paint.setAlpha(seek_bar.getProgress());
            int width,height;
            Bitmap bitmap=this.bitmap;
            if(null==bitmap){
                width=ViewUtils.getScreenWidth(BasePage.CURRENT_ACTIVITY);
            }else{
                width=this.bitmap.getWidth();
            }
            bitmap=this.bitmap;
            if(null==bitmap){
                height=ViewUtils.getScreenHeight(BasePage.CURRENT_ACTIVITY);
            }else{
                height=this.bitmap.getHeight();
            }
            // 创建一个新的Bitmap作为背景图像
           Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
           Canvas canvas = new Canvas(backgroundBitmap);
           Paint backgroundPaint = new Paint();
           backgroundPaint.setColor(color);

           // 绘制背景
           canvas.drawRect(0, 0, width, height, backgroundPaint);

           // 绘制原始Bitmap
           if (null!=this.bitmap) {
               canvas.drawBitmap(this.bitmap, 0, 0, paint);
           }

           // 创建BitmapDrawable并设置为页面根视图的背景
           BitmapDrawable drawable = new BitmapDrawable(App.app.getResources(), backgroundBitmap);
           getRootView().setBackground(drawable);
        }

        /**
         * Shrinks to fit the screen while keeping the aspect ratio, and never enlarges. For
         * example, on a 1080x2340 screen a 2160x3000 picture becomes 1080x1500, and a 1000x4680
         * picture becomes 500x2340.
         */
        public Bitmap resizeBitmapToFitScreen(Bitmap bitmap, int screenWidth, int screenHeight) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // 计算在保持宽高比的情况下相对于屏幕的缩放比例
            if (width > screenWidth) {
                height = (int) (height * ((float) screenWidth / width));
                width = screenWidth;
            }
            if (height > screenHeight) {
                width = (int) (width * ((float) screenHeight / height));
                height = screenHeight;
            }
            // 创建缩放后的Bitmap
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // When the size changed, the scaled picture is written back over the stored file, so
            // the next load already fits and is not rewritten.
            if(object.has("path")){
                try {
                    String path=object.getString("path");
                    compareAndSaveBitmap(bitmap, resizedBitmap, path);
                } catch (Throwable e) {}
            }
            return resizedBitmap;
        }

        /**
         * Writes only when width or height differs. It always writes PNG at quality 100, even when
         * the path ends in .jpg or .jpeg.
         */
        public void compareAndSaveBitmap(Bitmap originalBitmap, Bitmap resizedBitmap, String outPath) {
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();
            int resizedWidth = resizedBitmap.getWidth();
            int resizedHeight = resizedBitmap.getHeight();
            if (originalWidth != resizedWidth || originalHeight != resizedHeight) {
                // 图片大小发生了变化，进行保存操作
                try {
                    FileOutputStream out = new FileOutputStream(outPath);
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
