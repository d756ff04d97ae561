/*
 * A text field with a clear button, built from an inflated layout that holds an EditText and an
 * ImageButton. Clicking the button empties the text. The enabled and focusable setters act on the
 * two children, not on this container.
 */
package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.att.widgets.lib.R;

public class SimpleTextField extends RelativeLayout implements
		View.OnClickListener {
	private EditText editText;
	private ImageButton imageButton;

	public SimpleTextField(Context context) {
		super(context);
		init(context);
	}

	public SimpleTextField(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public SimpleTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		ViewGroup rl = (ViewGroup) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.drawable.close_edit_text, null);
		this.addView(rl);
		editText = (EditText) findViewById(R.id.edit_text);
		imageButton = (ImageButton) findViewById(R.id.clear_button);
		imageButton.setOnClickListener(this);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the two children change state; super.setEnabled is not called, so this container's
		// own enabled flag stays as it was.
		editText.setEnabled(enabled);
		imageButton.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focus) {
		editText.setFocusable(focus);
		imageButton.setFocusable(focus);
		// Focusability also turns the clear button on or off, so a field that cannot take focus
		// cannot be cleared either.
		imageButton.setEnabled(focus);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * The only click listener here is the one on the clear button, so any click it receives
	 * empties the text.
	 */
	public void onClick(View v) {
		editText.setText("");
	}

}
