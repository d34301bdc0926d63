// Stand-in for AndroidX MultiDex: from API 21 the platform loads every dex file of the APK
// itself, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
