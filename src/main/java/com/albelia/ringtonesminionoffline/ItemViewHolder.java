/*
 * Holds one row's data binding and forwards clicks on its root view to an ItemClickListener. It
 * skips clicks while the row has no adapter position, such as during removal.
 */
package com.albelia.ringtonesminionoffline;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ViewDataBinding binding;
    private final ItemClickListener listener;

    public ItemViewHolder(ViewDataBinding binding, ItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        binding.getRoot().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemClick(v, this);
        }
    }
}
