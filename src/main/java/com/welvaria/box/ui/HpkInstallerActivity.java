/*
 * Installs a functionality pack that arrives as an .hpk or .apk through the launching intent.
 * onCreate checks storage access, shows a progress dialog and calls initInstall, whose worker
 * thread copies the content URI to temp.apk in the external cache, parses
 * META-INF/welvaria-box.json as the manifest and checks its min_sdk and max_sdk bounds. On that
 * same thread, loadInformation loads the archive's code and resources and instantiates the pack's
 * main class, so the page can preview its name, icon and version. The install button runs
 * installHpk on another thread, which copies the archive into the pack data directory, writes the
 * manifest and calls the pack's onInstall. The tempFile and manifest fields carry data from one
 * step to the next.
 */
package com.welvaria.box.ui;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvaria.app.App;
import com.welvaria.app.util.Log;
import com.welvaria.box.MainActivity;
import com.welvaria.box.R;
import com.welvaria.box.api.BasePack;
import com.welvaria.box.api.PackManager;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.file.FileUtils;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.button.HxButton;
import com.welvaria.widget.dialog.HxDialog;
import com.welvaria.widget.dialog.HxProgressDialog;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class HpkInstallerActivity extends AppCompatActivity {

  private HxProgressDialog load_dialog;
  private ImageView hpk_logo;
  private TextView hpk_name;
  private TextView hpk_version;
  private HxButton install;
  private HxButton cancel;
  /**
   * Copy of the chosen archive in the external cache. Set by initInstall and read by
   * loadInformation, the install button and onDestroy.
   */
  private File tempFile;
  public InputStream inputStream;
  /**
   * Parsed welvaria-box.json. It is reset to null before each parse, and installHpk adds a "path"
   * key to it before saving it.
   */
  public JSONObject manifest;
  public ZipInputStream zipInputStream;
  /**
   * Cleared when installation starts, so onKeyDown consumes Back until the page closes.
   */
  public boolean canBack=true;
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hpk_installer);
    hpk_logo=findViewById(R.id.hpk_logo);
    hpk_name= findViewById(R.id.hpk_name);
    hpk_version= findViewById(R.id.version);
    install=findViewById(R.id.install);
    cancel=findViewById(R.id.cancel);
    cancel.setColor(0x40808080);
    // Both storage permissions must already be granted. They are not requested here; without them
    // the page shows a message and closes.
    if(this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED&&this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      // On Android 11 (R) and later, all-files access is also required.
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R||Environment.isExternalStorageManager()) {
        load_dialog=HxProgressDialog.from(this);
        load_dialog.setTitle(getString(R.string.app_name));
        load_dialog.setContent(getString(R.string.load_component));
        // The dialog cannot be cancelled while the worker thread loads. It is dismissed later by
        // loadInformation, endPage or the error handler in initInstall.
        load_dialog.setCancelable(false);
        load_dialog.show();
        // Returns at once after starting a background thread; the rest of the loading continues
        // there.
        initInstall();
        cancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view)
            {
              finish();
            }
          });
        install.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view)
            {
              install(tempFile);
            }
          });
      } else {
        ViewUtils.postText(this, getString(R.string.no_permission_to_access_file));
        finish();
      }
      
    } else {
      ViewUtils.postText(this, getString(R.string.no_permission_to_access_file));
      finish();
    }
  }
  
  /**
   * Runs on the initInstall worker thread. It builds a DexClassLoader over the archive, with this
   * activity's loader as parent, and a Resources object over a new AssetManager whose asset path
   * is set through reflection on addAssetPath. It then creates the manifest's "main" class through
   * its no-arg constructor and hands it a ContextWrapper around App.app that returns those
   * resources, those assets and the archive's package name, so the pack can supply its own name
   * and icon. All view updates are posted with runOnUiThread.
   */
  private void loadInformation() {
    PackageManager pm=getPackageManager();
    PackageInfo info=pm.getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
    ApplicationInfo application= info.applicationInfo;
    ClassLoader loader;
    AssetManager assets;
    Resources res;
    try {
      loader = new DexClassLoader(tempFile.getAbsolutePath(), null, null, getClassLoader());
      assets = AssetManager.class.newInstance();
      AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, tempFile.getAbsolutePath());
      res = new Resources(assets, getResources().getDisplayMetrics(), getResources().getConfiguration());
      // Opening the archive as a DexFile throws if it cannot be read as dex code. That jumps to
      // the fallback below.
      new DexFile(tempFile.getAbsolutePath()).close();
      final BasePack pack;
      Constructor<?> cons = null;
      try { 
        // A missing class or a missing public no-arg constructor is posted as text and leaves cons
        // null.
        cons = loader.loadClass(manifest.getString("main")).getConstructor();
      } catch (Throwable bug) {
        ViewUtils.postText(this, bug.toString());
      }
  pack=cons==null?null:(BasePack) cons.newInstance();
  // With no pack instance, the dialog is dismissed and the page closes without a preview.
  if(pack==null) {
    runOnUiThread(() -> {
      load_dialog.dismiss();
      finish();
    });
  } else {
    // Null when the package is not installed yet; otherwise its current version is shown as the
    // starting point of an upgrade.
    final PackageInfo pi=PackManager.getPackageInfo(info.packageName);
    pack.onCreate(new ContextWrapper(App.app) {
          @Override
          public Resources getResources() {
            return res;
          }
          @Override
          public AssetManager getAssets() {
            return assets;
          }
          @Override 
          public String getPackageName() {
            return info.packageName;
          }
        }
        );
    runOnUiThread(() -> {
      hpk_name.setText(pack.getPackName());
      hpk_logo.setImageDrawable(pack.getPackIcon());
      // For example, if 1.0(1) is installed and the archive is 1.1(2), this shows "1.0(1) ==>
      // 1.1(2)". On a fresh install it shows only "1.1(2)".
      hpk_version.setText(pi==null?info.versionName+"("+info.versionCode+")":pi.versionName+"("+pi.versionCode+") ==> "+info.versionName+"("+info.versionCode+")");
      load_dialog.dismiss();
    });
  }
    } catch (Throwable e) {
  // If the code or resources cannot be loaded, the label and icon come from PackageManager
  // instead, and install is disabled.
  runOnUiThread(() -> {
        ViewUtils.postText(this, e.toString());
        load_dialog.dismiss();
        hpk_version.setText(info.versionName+"("+info.versionCode+")");
        hpk_name.setText(pm.getApplicationLabel(application).toString());
        hpk_logo.setImageDrawable(pm.getApplicationIcon(application));
        install.setEnabled(false);
      });
}
    }
    
    /**
     * Does all loading on one worker thread and ends either in loadInformation or in closing the
     * page.
     */
    private void initInstall() {
      final Intent intent= getIntent();
      new Thread(() -> {
        try {
          // Loads components when PackManager holds none, so lookups of installed packs later on
          // have data to search. Any failure here is ignored.
          if(PackManager.getPackCount() == 0) {
            App.app.loadComponents();
          }
        }
        catch (Throwable bug) {}
            
        try {
          Uri uri = intent.getData();
          // With no data URI there is nothing to install.
          if(uri == null) {
            endPage();
            return;
          } else {
            // Only the suffix of the last path segment is checked. For example, ".../plugin.hpk"
            // passes and ".../plugin.zip" is rejected.
            if(!uri.getLastPathSegment().endsWith(".hpk")&&!uri.getLastPathSegment().endsWith(".apk")) {
              ViewUtils.postText(this, getString(R.string.installation_failed));
              endPage();
              return;
            } else {
              //读文件
              manifest = null;
              // The cache file always has the same name, so any earlier copy is deleted before
              // writing.
              tempFile = new File(getExternalCacheDir().getAbsolutePath() + "/temp.apk");
              if(tempFile.exists()) {
                FileUtils.delete(tempFile);
              }
              inputStream = getContentResolver().openInputStream(uri);
              // Copies in 1 KB chunks. The source stream is closed in finally even if the copy
              // throws.
              try (OutputStream output=new FileOutputStream(tempFile)) {
                byte[] buf=new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buf)) != -1) {
                  output.write(buf, 0, bytesRead);
                }
                
              }
              catch (IOException e) {
                throw e;
              } finally {
                inputStream.close();
              }
              ZipFile file = new ZipFile(tempFile);
              ZipEntry entry = file.getEntry("META-INF/welvaria-box.json");
              if(entry!=null) {
                InputStream stream=file.getInputStream(entry);
                BufferedReader rd=new BufferedReader(new InputStreamReader(stream));
                String line="";
                boolean firstLine=true;
                StringBuilder jsonString = new StringBuilder();
                // Joins lines with '\n' only between them, so the text "a\nb\n" becomes "a\nb".
                while((line=rd.readLine())!=null) {
                  if(firstLine) {
                    firstLine=false;
                    jsonString.append(line);
                  } else {
                    jsonString.append('\n');
                    jsonString.append(line);
                  }
                }
                rd.close();
                manifest = new JSONObject(jsonString.toString());
              }
              file.close();
              // An archive without the JSON entry is not treated as a pack.
              if(manifest==null) {
                ViewUtils.postText(this, getString(R.string.installation_failed));
                endPage();
                return;
              }
              // Both bounds are compared with this host app's versionCode and are inclusive. For
              // example, versionCode 5 fails when min_sdk is 6 or when max_sdk is 4.
              if(manifest.has("min_sdk")) {
                int sdk = manifest.getInt("min_sdk");
                if(getPackageManager().getPackageInfo(getPackageName(),0).versionCode < sdk) {
                  ViewUtils.postText(this, getString(R.string.installation_failed_min_sdk));
                  endPage();
                  return;
                }
              }
              if(manifest.has("max_sdk")) {
                int sdk = manifest.getInt("max_sdk");
                if(getPackageManager().getPackageInfo(getPackageName(),0).versionCode > sdk) {
                  ViewUtils.postText(this, getString(R.string.installation_failed_max_sdk));
                  endPage();
                  return;
                }
              }
            }
          }
          // Reached only after every check passes; this still runs on the worker thread.
          loadInformation();
        } catch (Throwable e) {
          // Any other failure is logged, and the page closes.
          runOnUiThread(() -> {
                load_dialog.dismiss();
                Log.write(e);
                finish();
              });
        }
      }).start();
    }
    
    /**
     * Can be called from any thread because it posts to the UI thread. The dialog is dismissed
     * only if it is still showing.
     */
    private void endPage() {
      runOnUiThread(() -> {
            if(load_dialog.isShowing()) {
              load_dialog.dismiss();
            }
            
            finish();
          });
    }
    
    /**
     * Disables both buttons and Back so installation cannot be interrupted or started twice. On
     * success it opens MainActivity only when no BasePage is current; on failure it logs the error
     * and always opens MainActivity.
     */
    public void install(final File hpk) {
      cancel.setEnabled(false);
      install.setEnabled(false);
      canBack=false;
      new Thread(new Runnable(){

          @Override
          public void run() {
            try {
              installHpk(hpk, manifest);
              HpkInstallerActivity.this.runOnUiThread(new Runnable(){

                  @Override
                  public void run()
                  {
                    ViewUtils.postText(HpkInstallerActivity.this, getString(R.string.installation_successful));
                    if(BasePage.CURRENT_PAGE==null) {
                      startActivity(new Intent(HpkInstallerActivity.this, MainActivity.class));
                    }
                    finish();
                  }
                });
            } catch (final Throwable e) {
              runOnUiThread(new Runnable(){

                  @Override
                  public void run()
                  {
                    Log.write(e);
                    startActivity(new Intent(HpkInstallerActivity.this, MainActivity.class));
                    finish();
                  }
                });
            }
          }
        }).start();
    }
    
    /**
     * The default target is <packs dir>/<package>/pack.hpk. If PackManager already knows the
     * package, the target becomes the file named by the stored manifest's "path" under that pack's
     * path, and the old file is deleted first. Errors in that lookup keep the default target. A
     * new pack is registered with PackManager.append and given onCreate with PackManager's
     * context, and any error there is shown in a dialog. Both new and updated packs then receive
     * onInstall.
     */
    public static void installHpk(final File hpk, final JSONObject manifest) {
      PackageInfo pk= App.app.getPackageManager().getPackageArchiveInfo(hpk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
      File path=new File(App.DIR_APP_DATA_FUNCTIONALITY_PACKS + "/" + pk.packageName + "/pack.hpk");
      String p=PackManager.getPath(pk.packageName);
      try {
        if(p!=null) {
          path=new File(p, PackManager.getManifest(pk.packageName).getString("path"));
          try {
            FileUtils.delete(path);
          }
          catch (Throwable bug) {}
        }
      }
      catch (Throwable e) {}
      FileUtils.copyTo(hpk, path);
      try {
        // Only the file name is stored, for example "pack.hpk". It is resolved against the pack's
        // path on the next update.
        manifest.put("path", path.getName());
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
      FileUtils.writeString(new File(App.DIR_APP_DATA_FUNCTIONALITY_PACKS + "/" + pk.packageName+"/manifest.json"), manifest.toString());
      if(p==null) {
        try {
          PackManager.append(App.app, new File(App.DIR_APP_DATA_FUNCTIONALITY_PACKS+"/"+pk.packageName));
          BasePack pack = PackManager.getPack(pk.packageName);
          pack.onCreate(PackManager.getContext(pk.packageName));
        } catch (Throwable e) {
          HxDialog.printf(BasePage.CURRENT_ACTIVITY, e);
        }
      }
      PackManager.getPack(pk.packageName).onInstall();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Consumes Back while canBack is false, during installation.
      if(keyCode==KeyEvent.KEYCODE_BACK) {
        return !canBack;
      }
      return super.onKeyDown(keyCode,event);
    }
  
    @Override
    protected void onDestroy()
    {
      // Deletes the file only when it lies in the external cache, where initInstall put it.
      if(tempFile!=null&&tempFile.getAbsolutePath().startsWith(getExternalCacheDir().getAbsolutePath())) {
        tempFile.delete();
      }
      super.onDestroy();
    }
    @Override
    protected void onResume()
    {
      super.onResume();
      // installHpk shows its error dialogs on BasePage.CURRENT_ACTIVITY, so this activity
      // registers itself there.
      BasePage.CURRENT_ACTIVITY=this;
    }
    
    
}
