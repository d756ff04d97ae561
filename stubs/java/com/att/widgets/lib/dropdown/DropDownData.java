// Stand-in for the AT&T widgets library's com.att.widgets.lib.dropdown.DropDownData (library not
// served by any registry; DropDown itself is in src). Holds only what this project uses.
package com.att.widgets.lib.dropdown;

/**
 * One entry of a {@link DropDown}: the text shown and the entry's index in the data it came from.
 */
public class DropDownData {

	private final String text;
	private final int index;

	public DropDownData(String text, int index) {
		this.text = text;
		this.index = index;
	}

	public String getText() {
		return text;
	}
}
