/*
 * A LinearLayout that draws once to store the hardware canvas's maximum bitmap width and height in
 * the static TextureLimits fields. Both constructors call setWillNotDraw(false) so that onDraw
 * runs even when the layout has no background. After that first pass, onDraw turns drawing off
 * again.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the maximum bitmap size of the hardware canvas once, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The check needs API 14 or later and a hardware-accelerated canvas, so a software canvas
        // leaves TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // This runs whether or not the limits were recorded, so a first software draw means the
        // limits are never read by this view.
        setWillNotDraw(true);
    }
}
