package com.fenrolio.android.data;

import com.fenrolio.android.QuestionContainer;

/**
 * Simple model object to hold whether the validation method passed or not, with 
 * a label and a place to show it when it fails.
 *
 */
public class EditValidationResult {

	/** If we're valid, there's no reason to create multiple of these */
	private static EditValidationResult VALID = new EditValidationResult(true);

    /**
	 * Did this edit pass? If not, we have a warning label and a place to put it.
	 */
	private boolean isValid;
	
	/**
	 * If this isn't valid, this has the label to show when the alert pops up.
	 */
	private String warningLabel;

	/**
	 * This tells the calling UI where this warning should be shown.
	 */
	private int whereToShowError;

    /**
     * This points back to the question that was invalid, if any.
     */
    private QuestionContainer invalidQuestion;

    /**
	 *  Tells the return value that this is a valid result, that is, that this
	 * edit passed
	 */
	public static EditValidationResult forValid() {
		// Every call returns the same shared instance. Its label and invalid question are null,
		// and its error location is 0.
		return VALID;
	}

	/**
	 * Returns an invalid result for the edit being checked, using the label and
	 * pop-up location passed in.
	 */
	public static EditValidationResult forInvalid(final String label,
			final int whereToPopUpWarning, final QuestionContainer invalidQuestion) {
		// Each call builds a new instance, so invalid results never share state with each other or
		// with VALID.
		final EditValidationResult toReturn = new EditValidationResult(
				false);
		toReturn.warningLabel = label;
		toReturn.whereToShowError = whereToPopUpWarning;
        toReturn.invalidQuestion = invalidQuestion;
		return toReturn;
	}

	/**
	 * Private so that results can only be made through forValid and forInvalid.
	 */
	private EditValidationResult(final boolean valid) {
		this.isValid = valid;
	}

	/**
	 * Returns true if this is a valid result for the edit being checked, false if not.
	 */
	public boolean isValid() {
		return this.isValid;
	}

	/**
	 * If we are valid, we'll return null; if not we'll return to you the label
	 * that should show when we are warning the user of an invalid answer.
	 */
	public String getWarningLabel() {
		return this.warningLabel;
	}

	/**
	 * Tells you when/if this error is supposed to be shown.
	 */
	public int getWhereToShowError() {
		return this.whereToShowError;
	}

    /**
     * If there is an question answer containing the invalid answer, return it here.
     */
    public QuestionContainer getInvalidQuestion() {
		return invalidQuestion;
	}
	
}
