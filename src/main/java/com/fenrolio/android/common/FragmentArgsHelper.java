package com.fenrolio.android.common;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Gives a fragment an arguments Bundle that is never null. It may be created in a field
 * initializer: the Bundle is made and set on the fragment the first time it is asked for.
 */
public class FragmentArgsHelper {

    private final Fragment fragment;

    public FragmentArgsHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The fragment's own arguments, so values put here survive recreation. Setting a new Bundle
     * fails once the fragment's state is saved, as Fragment.setArguments does; by then it already
     * has one if it was ever asked for.
     */
    @NonNull
    public Bundle getArguments() {
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        return arguments;
    }
}
