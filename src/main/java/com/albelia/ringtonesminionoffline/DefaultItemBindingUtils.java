/*
 * Fills one dashboard tile: it sets the title and loads, through Glide, the image at the tile's
 * position in the activity_000_images array. A layout without the title or image view simply skips
 * that part.
 */
package com.albelia.ringtonesminionoffline;

import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;

import com.albelia.ringtonesminionoffline.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindItem(ViewDataBinding binding, int position, String title) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        if (item.itemTitle != null) {
            item.itemTitle.setText(title);
        }
        if (item.itemImage != null) {
            TypedArray images = item.getRoot().getResources().obtainTypedArray(R.array.activity_000_images);
            int image = images.getResourceId(position, 0);
            // The array is read on each bind and recycled right after one id is taken. A position
            // past its end gives the id 0.
            images.recycle();
            Glide.with(item.getRoot().getContext()).load(image).into(item.itemImage);
        }
    }
}
