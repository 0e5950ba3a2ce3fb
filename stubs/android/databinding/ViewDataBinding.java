// Stand-in for the Android data-binding library's base class, which no registry serves: it only
// holds the root view of a hand-written binding.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
