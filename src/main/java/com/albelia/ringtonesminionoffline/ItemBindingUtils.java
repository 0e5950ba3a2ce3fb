/*
 * Binds one list row's data binding to its position and title.
 */
package com.albelia.ringtonesminionoffline;

import android.databinding.ViewDataBinding;

public interface ItemBindingUtils {
    void bindItem(ViewDataBinding binding, int position, String title);
}
