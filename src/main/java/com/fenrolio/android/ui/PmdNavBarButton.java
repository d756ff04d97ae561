package com.fenrolio.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.fenrolio.android.R;

/**
 * One tab of the bottom nav bar: an icon (android:drawableTop) over a label. The selected tab
 * shows its icon and label in the main purple, the others in grey.
 */
public class PmdNavBarButton extends AppCompatTextView {

    public PmdNavBarButton(Context context) {
        super(context);
        init();
    }

    public PmdNavBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PmdNavBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        updateColors();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateColors();
    }

    private void updateColors() {
        int color = ContextCompat.getColor(getContext(), isSelected() ? R.color.Pmd_Main_Purple : R.color.Pmd_GreyTone_S60);
        setTextColor(color);
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color));
    }
}
