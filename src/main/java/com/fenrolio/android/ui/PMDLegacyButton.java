package com.fenrolio.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A plain (non-Material) button. Under a Material theme a layout's Button becomes a
 * MaterialButton, which ignores backgrounds set in code; the toggle tabs that use this class set
 * their selected and unselected backgrounds with setBackgroundResource.
 */
public class PMDLegacyButton extends AppCompatButton {

    public PMDLegacyButton(Context context) {
        super(context);
    }

    public PMDLegacyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PMDLegacyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
