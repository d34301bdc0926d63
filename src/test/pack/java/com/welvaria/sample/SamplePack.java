package com.welvaria.sample;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.welvaria.box.api.BasePack;
import com.welvaria.box.api.component.BaseComponent;
import com.welvaria.box.api.intent.IntentReceiver;
import com.welvaria.box.api.setting.BaseSettingManager;
import com.welvaria.box.api.setting.SettingPage;
import com.welvaria.page.base.BasePage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sample pack's main class. Its classes go into target/sample-pack.hpk in place of a dex (the
 * tests' PackDex defines them in the pack's own class loader). toString lists the app's calls.
 */
public class SamplePack extends BasePack {

    private final List<String> calls = new ArrayList<>();
    private Context context;
    private final BaseSettingManager settings = new BaseSettingManager() {
        @Override
        public void loadDefaultSettings(Map<String, Object> defs) {
            calls.add("settings.onInit");
        }

        @Override
        public void onLoadSettings(SettingPage page) {
            page.registrationSettingsGroup("Sample Options");
        }
    };

    @Override
    public void onCreate(Context context) {
        this.context = context;
        calls.add("onCreate");
    }

    @Override
    public void onInstall() {
        calls.add("onInstall");
    }

    @Override
    public void onUninstall() {
        calls.add("onUninstall");
    }

    /** From the pack's own resources, through the context the app gave onCreate. */
    @Override
    public String getPackName() {
        Resources r = context.getResources();
        return r.getString(r.getIdentifier("pack_name", "string", context.getPackageName()));
    }

    @Override
    public Drawable getPackIcon() {
        Resources r = context.getResources();
        return r.getDrawable(r.getIdentifier("icon", "drawable", context.getPackageName()), null);
    }

    @Override
    public String getPackDescription() {
        return "A pack for the tests";
    }

    @Override
    public String getPackAuthor() {
        return "Tester";
    }

    @Override
    public BaseSettingManager getSettingManager() {
        return settings;
    }

    @Override
    public String toString() {
        return calls.toString();
    }

    /** A pack whose description getter fails. */
    public static class Faulty extends SamplePack {
        @Override
        public String getPackDescription() {
            throw new IllegalStateException("broken pack");
        }
    }

    /** A pack whose name getter fails. */
    public static class Nameless extends SamplePack {
        @Override
        public String getPackName() {
            throw new IllegalStateException("no name");
        }
    }

    /** A home card; its icon comes from the pack's resources (BaseObject finds them by class loader). */
    public static class Component extends BaseComponent {
        @Override
        public String getTitle() {
            return "Sample Tool";
        }

        @Override
        public Drawable getIcon() {
            return getResources().getDrawable(getResources().getIdentifier("icon", "drawable", getPackageName()), null);
        }
    }

    /** Offered for VIEW intents; shows the received Uri as a toast. */
    public static class Receiver implements IntentReceiver {
        @Override
        public String getName() {
            return "Sample Viewer";
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public boolean isEnabled(String action, Set<String> categories, String type) {
            return Intent.ACTION_VIEW.equals(action);
        }

        @Override
        public void onReceivIntent(BasePage page, Intent intent) {
            page.postText("Sample Viewer: " + intent.getData());
        }
    }
}
