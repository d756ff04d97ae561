package com.fenrolio.android.login;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrolio.android.R;

public class FooterNoteView extends LinearLayout {

    private TextView note;
    private View learnMoreButton;

    public FooterNoteView(Context context) {
        super(context);
        // Code-only construction has no attributes, so the note and button keep what the layout
        // sets.
        init(null);
    }

    public FooterNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FooterNoteView);
        init(typedArray);
        // Recycled only after init has read it, so init must not keep the array.
        typedArray.recycle();
    }

    public FooterNoteView(Context context, AttributeSet attrs, int defStyleId) {
        super(context, attrs, defStyleId);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FooterNoteView, defStyleId, 0);
        init(typedArray);
        typedArray.recycle();
    }

    public FooterNoteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FooterNoteView, defStyleAttr, defStyleRes);
        init(typedArray);
        typedArray.recycle();
    }

    private void init(TypedArray typedArray) {
        setOrientation(LinearLayout.VERTICAL);
        // Children attach directly to this view, so the vertical orientation stacks the note above
        // the button.
        LayoutInflater.from(getContext()).inflate(R.layout.view_login_footer_note, this);
        note = (TextView) findViewById(R.id.layout_loginFooterNote_note);
        learnMoreButton = findViewById(R.id.layout_loginFooterNote_learnMore);
        // Indices follow the attribute order in the FooterNoteView styleable, so reordering those
        // attributes changes what is read.
        if (typedArray != null) {
            // Attribute index 0: note text
            if (typedArray.hasValue(0)) {
                note.setText(typedArray.getString(0));
            }
            // Attribute index 1: whether the "learn more" button is shown
            if (typedArray.hasValue(1)) {
                // The default true is never used because hasValue was checked; without the
                // attribute the layout's visibility stays.
                boolean showLearnMore = typedArray.getBoolean(1, true);
                learnMoreButton.setVisibility(showLearnMore ? VISIBLE : GONE);
            }
        }
    }

    public void setNoteText(int stringResId) {
        note.setText(stringResId);
    }

    public void setLearnMoreClickListener(OnClickListener listener) {
        learnMoreButton.setOnClickListener(listener);
    }

}
