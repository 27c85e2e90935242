// Stand-in for the Leadbolt AppTracker SDK (com.apptracker.android), an ad service the registry does not serve.
package com.apptracker.android.listener;

public interface AppModuleListener {
    void onModuleLoaded(String placement);

    void onModuleFailed(String placement, String error, boolean cached);

    void onModuleCached(String placement);

    void onModuleClosed(String placement, boolean clicked);

    void onModuleClicked(String placement);
}
