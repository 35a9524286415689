/*
 * Keeps the running Application in a static field and reads its settings once, in onCreate, so
 * code without a Context can reach both through static getters. getContext and getConfig give null
 * until onCreate has run. isTestBuild throws a NullPointerException before then, because instance
 * is still null.
 */
package com.ralverex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class FriendsApplication extends Application {
    private static FriendsApplication instance;
    private static Config config;

    /** The app's settings, from its resources. */
    public static class Config {
        private final String productPrefix;
        private final String licenseKey;

        /**
         * Both strings are read once, so a resource change after onCreate is not seen by getConfig
         * callers.
         */
        Config(Context context) {
            productPrefix = context.getString(R.string.product_prefix);
            licenseKey = context.getString(R.string.license_key);
        }

        public String getProductPrefix() {
            return productPrefix;
        }

        /** The store's public key for purchase signature checks. */
        public String getLicenseKey() {
            return licenseKey;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        config = new Config(this);
    }

    public static Context getContext() {
        return instance;
    }

    /** A debuggable build. */
    public static boolean isTestBuild() {
        // The flag is read on every call, so setting FLAG_DEBUGGABLE on the ApplicationInfo before
        // the controller starts, as PurchaseControllerTest does, makes this true.
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static Config getConfig() {
        return config;
    }
}
