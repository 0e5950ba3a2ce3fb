/*
 * Callback for a click on a row's root view, with its holder.
 */
package com.albelia.ringtonesminionoffline;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, ItemViewHolder holder);
}
