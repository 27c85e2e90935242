// Stand-in for the Smaato SOMA banner (com.smaato.soma), an ad service the registry does not serve.
// A plain view that keeps its settings and loads nothing: no ad network is reached, so no ad fills.
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    private final AdSettings adSettings = new AdSettings();
    private boolean locationUpdateEnabled;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
        locationUpdateEnabled = enabled;
    }

    public void asyncLoadNewBanner() {
        // no ad network here: the banner stays empty
    }
}
