// Stand-in for the ad service's banner view: an ad service is not rebuilt here, so this is a plain
// View and loadAd shows nothing. (The served ads library is AndroidX-based and cannot join support
// library 28.)
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
