// Replacement for the zoomable image view library: the only served version extends AndroidX's
// image view, which cannot load beside support library 28. This one is the support library's
// AppCompatImageView with the constructors a layout needs; it shows the image without zooming.
package com.jsibbold.zoomage;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ZoomageView extends AppCompatImageView {
    public ZoomageView(Context context) {
        super(context);
    }

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
