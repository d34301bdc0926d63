/*
 * Launch screen with a full-screen, notch-aware layout, a spinning progress icon and a status
 * line. On a first run it shows a welcome dialog before anything else, then gets storage
 * permissions. Once read and write access are granted, init creates the app data directory. On a
 * background thread it hands any incoming share or view intent to HomePage, loads components when
 * none are present and removes a leftover temp APK. It then starts WelcomePage or HomePage on the
 * UI thread and finishes itself.
 */
package com.welvaria.box;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.api.PackManager;
import com.welvaria.box.pages.HomePage;
import com.welvaria.box.pages.WelcomePage;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.color.ColorUtils;
import com.welvaria.util.file.FileUtils;
import com.welvaria.widget.dialog.HxDialog;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;

public class  MainActivity extends AppCompatActivity {
    public static final String KEY_FILE_PATH="FILE_PATH";
    public static final String KEY_TEXT_CONTENT="TEXT_CONTENT";
    private View root;
    private ImageView progress;
    private TextView tips;
    private ObjectAnimator animator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //允许内容显示到刘海区域
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        // Clearing the force-not-fullscreen flag before setting fullscreen lets the status bar be
        // hidden.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //隐藏状态栏
        setContentView(R.layout.activity_main);
        root=findViewById(R.id.root_layout);
        root.setBackgroundColor(ColorUtils.getColorPrimary(this));
        ViewGroup vg=(ViewGroup)root;
        // Relies on the first child of the root layout being an ImageView; any other view type
        // makes this cast throw.
        ImageView imageView=(ImageView)vg.getChildAt(0);
        Glide.with(this)
        .load(R.drawable.hengxing)
        .into(imageView);//加载图片到ImageView中
        progress=findViewById(R.id.progress);
        tips=findViewById(R.id.tips);
        // A full turn each second with a linear interpolator and restart mode spins at constant
        // speed without a pause at the wrap.
        animator = ObjectAnimator.ofFloat(progress, "rotation", 0f, 360f);
        animator.setDuration(1000); // 设置动画时长为1秒
        animator.setInterpolator(new LinearInterpolator()); // 设置线性插值器
        animator.setRepeatCount(ObjectAnimator.INFINITE); // 设置重复次数为无限循环

        animator.setRepeatMode(ObjectAnimator.RESTART); // 设置动画重放模式为重新播放 


        animator.start(); // 开始执行动画
        updateTips(getString(R.string.check_permission));
        // On a first run the welcome dialog must be accepted before permissions are checked;
        // declining finishes the activity and ends the app.
        if(!App.HAS_SETTING_FILE){
            HxDialog.from(this)
            .setTitle(getString(R.string.app_name))
            .setContent(FileUtils.readAssets(this,getString(R.string.welcome_document)))
            .setButton1(getString(R.string.ok), new HxDialog.OnClickListener(){
                @Override
                public void onClick(HxDialog dialog, View view){
                    dialog.dismiss();
                    checkPermission();
                }
            })
            .setButton2(getString(R.string.no), new HxDialog.OnClickListener(){
                @Override
                public void onClick(HxDialog dialog, View view){
                    dialog.dismiss();
                    finish();
                    App.end();
                }
            })
            .show();
        }else{
            checkPermission();
        }
    }
    public void checkPermission(){
        // init runs first, so startup goes on at once when access is already granted. Otherwise
        // init returns early, and the permission result calls it again.
        init();
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // After the request, onRequestPermissionsResult runs whatever the user chose.
            requestPermissions(permissions,1);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On Android 11 and later, all-files access is also checked; without it the system
        // settings screen opens, and onActivityResult calls init on return.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (Environment.isExternalStorageManager()) {
                init();
            }else{
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent,1);
            }
        }else{
        	init();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// init checks the read and write permissions again, so returning without them leaves this
    	// screen as it is.
    	if(requestCode==1) {
    		init();
    	}
    }
    private void init() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File app_datadir = new File(App.DIR_APP_DATA);
	        if (!app_datadir.exists()) {
	            app_datadir.mkdirs();
	        }
        } else {
        	return;
        }
        new Thread(new Runnable() {
                @Override
                public void run() {
	        		try {
		                Intent intent=getIntent();
		                String action=intent.getAction();
		                // Intents that carry data, process text or share content go to HomePage
		                // through the static start_intent. Any other intent clears it, so a value
		                // left from an earlier launch in the same process is not reused.
		                if(intent.getData()!=null||Intent.ACTION_PROCESS_TEXT.equals(action)||Intent.ACTION_SEND.equals(action)){
		                    HomePage.start_intent=intent;
		                }else{
		                    HomePage.start_intent=null;
		                }
                    } catch (Throwable e) {
                        Log.write(e);
                    }
                    updateTips(getString(R.string.load_component));
        	        try {
                        // Components are loaded only while PackManager reports zero packs.
                        if (0 == PackManager.getPackCount()) {
                            App.app.loadComponents();
                        }
                        // getExternalCacheDir returns null when external storage is unavailable;
                        // the resulting exception is caught and logged, and startup goes on.
                        File tempApk = new File(App.app.getExternalCacheDir().getAbsolutePath()+"/temp.apk");
                        if (tempApk.exists()) {
                            tempApk.delete(); // 删除旧的临时文件
                        }
                    } catch (Throwable e) {
                        Log.write(e);
                    }
                    runOnUiThread(new Runnable(){
        		        @Override
        		        public void run() {
    	                    // The flag set in AppSettingManager.onInit selects WelcomePage for a
    	                    // first run and HomePage otherwise.
    	                    if(!App.HAS_SETTING_FILE){
    	                        BasePage.pageManager.startPage(MainActivity.this, new WelcomePage(), new Intent());
    	                    }else{
    	        		        BasePage.pageManager.startPage(MainActivity.this, new HomePage(), new Intent());
    	                    }
                            finish();
                            //finish()可以销毁本页
                            //使下次按返回键可以退出软件
        		        }
        	        });
                }
            }).start();
    }
    /**
     * Safe to call from the loader thread, because the text change is posted to the UI thread.
     */
    public void updateTips(String text){
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tips.setText(text);
                }
            });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Pages created from here, and the background preview, read BasePage.CURRENT_ACTIVITY to
        // find the current activity.
        BasePage.CURRENT_ACTIVITY = this;
    }
    @Override
    protected void onDestroy() {
        // The animator repeats forever, so it is cancelled before the activity is destroyed.
        animator.cancel();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only back is swallowed, so loading can't be interrupted by it; other keys take the
            // default path.
            return true; // 拦截按键事件，不传递给下一层处理   
        }
        return super.onKeyDown(keyCode, event);
    }
}
