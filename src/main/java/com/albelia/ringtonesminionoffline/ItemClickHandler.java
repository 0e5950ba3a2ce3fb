/*
 * Receives a row click with its view, index, item id and binding.
 */
package com.albelia.ringtonesminionoffline;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemClickHandler {
    void onItemClick(View v, int index, long itemId, ViewDataBinding binding);
}
