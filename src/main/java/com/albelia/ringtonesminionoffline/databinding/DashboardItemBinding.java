/*
 * Wraps an inflated dashboard_item row: the constructor finds its root, image and title views by
 * id and casts them, so a layout with other view types fails with ClassCastException. inflate
 * reads the layout and hands it to bind.
 */
package com.albelia.ringtonesminionoffline.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ringtonesminionoffline.R;
import com.albelia.ringtonesminionoffline.TintableImageView;

/**
 * The views of layout/dashboard_item, looked up once.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final TintableImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(View root) {
        super(root);
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemImage = (TintableImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, LayoutInflater returns the parent, so the views are then
        // looked up within the whole parent.
        return bind(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }

    public static DashboardItemBinding bind(View root) {
        return new DashboardItemBinding(root);
    }
}
