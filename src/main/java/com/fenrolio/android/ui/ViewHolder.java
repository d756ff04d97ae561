/*
 * Base holder whose constructors all end in the View constructor, which calls ButterKnife.bind so
 * that a subclass's bound fields are filled as soon as it is built. The other constructors first
 * inflate a layout or take an activity's content view.
 */
package com.fenrolio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import butterknife.ButterKnife;

/**
 * Convenience class that will apply butterknife automatically.
 *
 */
public class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {


    /**
     * Passing the parent lets the layout's root get layout params from it without being attached.
     */
    public static View inflateView(ViewGroup parent, @LayoutRes int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(layoutId, parent, false);
    }

    public static View inflateView(Context context, @LayoutRes int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root, the layout_ attributes on the layout's root element are not applied.
        return inflater.inflate(layoutId, null);
    }

    public ViewHolder(ViewGroup parent, @LayoutRes int layoutId) {
        this(inflateView(parent, layoutId));
    }

    public ViewHolder(Context context, @LayoutRes int layoutId) {
        this(inflateView(context, layoutId));
    }

    public ViewHolder(Activity activity) {
        // Wraps the activity's content view, so bindings resolve against the whole content
        // hierarchy.
        this(activity.findViewById(android.R.id.content));
    }

    public ViewHolder(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public View getRootView() {
        return itemView;
    }
}
