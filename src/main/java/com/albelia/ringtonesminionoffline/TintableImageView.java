/*
 * An AppCompatImageView that adds no behaviour; its three constructors pass straight to the
 * superclass so that code and layouts such as dashboard_item can create it.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TintableImageView extends AppCompatImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
