// Stand-in for the ads service's view: shows no ads, keeps what it is given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdRequest request;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        Log.d("AdView", "ad request kept, no ad shown; test devices " + request.testDevices);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        paused = true;
        request = null;
    }

    // The short names some callers use for pause() and destroy().
    public void b() {
        pause();
    }

    public void c() {
        destroy();
    }
}
