// Stand-in for the AT&T widgets library's com.att.widgets.lib.dropdown.DropDownItemView (library
// not served by any registry; DropDown itself is in src). Holds only what this project uses.
package com.att.widgets.lib.dropdown;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

/**
 * One row of a {@link DropDown}'s popup list: the entry's text, on a highlighted background when
 * it is the selected entry.
 */
public class DropDownItemView extends TextView {

	/** DropDown sizes its popup for rows of 35 pixels. */
	private static final int ROW_HEIGHT_PX = 35;
	private static final int SELECTED_BACKGROUND = 0xFF9BC4F0;

	public DropDownItemView(Context context) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ROW_HEIGHT_PX));
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(ROW_HEIGHT_PX / 3, 0, ROW_HEIGHT_PX / 3, 0);
		setSingleLine(true);
		setTextColor(Color.BLACK);
	}

	public void updateItem(String text, boolean selected) {
		setText(text);
		setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
	}
}
