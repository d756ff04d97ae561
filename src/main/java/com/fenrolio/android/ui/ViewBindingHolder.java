/*
 * Keeps a generated view binding and passes its root to the base holder, which also runs
 * ButterKnife on it.
 */
package com.fenrolio.android.ui;

import androidx.viewbinding.ViewBinding;

public class ViewBindingHolder<T extends ViewBinding> extends com.fenrolio.android.ui.ViewHolder {

    private T binding;

    protected T getBinding() {
        return binding;
    }

    public ViewBindingHolder(T binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
