/*
 * An EditText with a custom background drawable that grows with its content up to four lines and
 * then scrolls. Its setEnabled and setFocusable overrides only pass the value on to EditText.
 */
package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.att.widgets.lib.R;

public class ExpandingTextField extends EditText {

	public ExpandingTextField(Context context) {
		super(context);
		init();
	}

	public ExpandingTextField(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ExpandingTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	private void init() {
		setBackgroundResource(R.drawable.expand_edit_text_style);
		setMaxLines(4);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
	
	@Override
	public void setFocusable(boolean focus) {
		super.setFocusable(focus);
	}

}
