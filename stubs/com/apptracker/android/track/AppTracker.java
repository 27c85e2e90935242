// Stand-in for the Leadbolt AppTracker SDK (com.apptracker.android), an ad service the registry does not serve.
// No ad network is reached: every module load is reported failed to the module listener.
package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;

public class AppTracker {
    private static AppModuleListener moduleListener;

    public static void setModuleListener(AppModuleListener listener) {
        moduleListener = listener;
    }

    public static void startSession(Context context, String apiKey, boolean registerActivityLifecycle) {
    }

    public static void loadModuleToCache(Context context, String placement) {
        failed(placement, true);
    }

    public static void loadModule(Context context, String placement) {
        failed(placement, false);
    }

    private static void failed(String placement, boolean cached) {
        if (moduleListener != null) {
            moduleListener.onModuleFailed(placement, "no ad network", cached);
        }
    }
}
