/*
 * Builds the dashboard grid from the class names the activity supplies: one tile per name, titled
 * from R.array.activity_000_titles at the same position, so that array must be at least as long.
 * Binding is handed to the activity's item binding utilities, and clicks reach the listener
 * through ItemViewHolder.
 */
package com.albelia.ringtonesminionoffline;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.albelia.ringtonesminionoffline.databinding.DashboardItemBinding;

/**
 * One tile per class of the dashboard, its image kept at the given width:height ratio.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final DashboardActivity activity;
    private final ItemClickListener listener;
    private final String ratio;
    private final String[] classNames;
    private final String[] titles;

    public AspectRatioAdapter(DashboardActivity activity, ItemClickListener listener, String ratio) {
        this.activity = activity;
        this.listener = listener;
        this.ratio = ratio;
        this.classNames = activity.getClassNamesArray(activity);
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Positions serve as stable ids; the arrays are read once in the constructor, so the list
        // never changes under them.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = ratio;
        return new ItemViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        activity.getItemBindingUtils().bindItem(holder.binding, position, titles[position]);
    }
}
