/*
 * Holds the free-text "Other" entry and whether it is selected. After changes it publishes itself
 * on an observable so listeners such as OtherListAdapter can refresh.
 */
package com.fenrolio.android.searchablelists;

import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.SimpleObservable;

import org.apache.commons.lang.StringUtils;

public class OtherTextState {

	private boolean isSelected;
	private String otherText;
	private Observable<OtherTextState> changedObservable = new SimpleObservable<>();

	/**
	 * Blank means null, empty or whitespace only.
	 */
	public boolean hasValue() {
		return !StringUtils.isBlank(otherText);
	}

	public String getOtherText() {
		return otherText;
	}

	public void setOtherText(String otherText) {
		this.otherText = otherText;
		onChanged();
	}

	/**
	 * Joins onto existing text with "; ". For example, "A" followed by append("B") gives "A; B",
	 * while blank current text is simply replaced.
	 */
	public void append(String text) {
		if(!StringUtils.isBlank(otherText)) {
			text = otherText + "; " + text;
		}
		setOtherText(text);
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Emits only when the value actually changes. setOtherText and toggleSelected always emit.
	 */
	public void setSelected(boolean isSelected) {
		if(this.isSelected != isSelected) {
			this.isSelected = isSelected;
			onChanged();
		}
	}

	public void toggleSelected() {
		this.isSelected = !isSelected;
		onChanged();
	}

	public Observable<OtherTextState> observeChanges() {
		return changedObservable;
	}

	private void onChanged() {
		changedObservable.onNext(this);
	}
}
