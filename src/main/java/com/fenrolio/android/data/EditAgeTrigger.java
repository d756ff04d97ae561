package com.fenrolio.android.data;

import com.fenrolio.android.common.PMDUtils;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Decides whether an age, measured from a birthdate to a date of service, falls inside a day,
 * month or year range. Both bounds are inclusive, and a bound that is zero or negative is not
 * checked.
 */
public final class EditAgeTrigger implements Serializable {

	private static final long serialVersionUID = 1L;

	// this list enumerates the types that we know how to check on
	public final static int AGE_TYPE_DAYS = 1;
	public final static int AGE_TYPE_MONTHS = 2;
	public final static int AGE_TYPE_YEARS = 3;
	
	// this lets us know what period of time this trigger is going to apply to
	// (i.e. X days, months, years)
	private final int typeOfCheck;

	// the minimum amount of time that has to pass to trigger the edit
	// (ignored when not positive)
	private final int minAmountToTriggerEdit;

	// the maximum amount of time that may pass to trigger the edit
	// (ignored when not positive)
	private final int maxAmountToTriggerEdit;

	/**
	 * Values are stored as given. A type other than the three AGE_TYPE constants makes appliesTo
	 * always return false.
	 */
	public EditAgeTrigger(final int typeOfCheck, final int minAmountToTriggerEdit,
			final int maxAmountToTriggerEdit) {
		this.typeOfCheck = typeOfCheck;
		this.minAmountToTriggerEdit = minAmountToTriggerEdit;
		this.maxAmountToTriggerEdit = maxAmountToTriggerEdit;
	}

	/**
	 * Returns true if the age passed in will trigger this edit age check, and
	 * false otherwise
	 */
	public final boolean appliesTo(final LocalDate birthdateToCheck, final LocalDate dateOfService) {
		// No birthdate means no age can be computed, so the trigger never fires.
		if (birthdateToCheck == null)
			return false;
		
		if (this.typeOfCheck == AGE_TYPE_DAYS) {
			final long difference = PMDUtils.getDayDifference(dateOfService,
					birthdateToCheck);
			// With min 2 and max 5 years, ages 2 through 5 apply, while ages 1 and 6 do not. If
			// both bounds are non-positive, every age applies.
			if ((this.minAmountToTriggerEdit > 0)
					&& (difference < this.minAmountToTriggerEdit))
				return false;
			if ((this.maxAmountToTriggerEdit > 0)
					&& (difference > this.maxAmountToTriggerEdit))
				return false;
		} else if (this.typeOfCheck == AGE_TYPE_MONTHS) {
			final long difference = PMDUtils.getMonthDifference(dateOfService,
					birthdateToCheck);
			if ((this.minAmountToTriggerEdit > 0)
					&& (difference < this.minAmountToTriggerEdit))
				return false;
			if ((this.maxAmountToTriggerEdit > 0)
					&& (difference > this.maxAmountToTriggerEdit))
				return false;
		} else if (this.typeOfCheck == AGE_TYPE_YEARS) {
			final long difference = PMDUtils.getYearDifference(dateOfService,
					birthdateToCheck);
			if ((this.minAmountToTriggerEdit > 0)
					&& (difference < this.minAmountToTriggerEdit))
				return false;
			if ((this.maxAmountToTriggerEdit > 0)
					&& (difference > this.maxAmountToTriggerEdit))
				return false;
		} else {
			// can't compute if the type is unknown
			PMDUtils.logComment("Can't run age checks because type "
					+ this.typeOfCheck + " is unknown.");
			return false;
		}
		return true;
	}

	public int getTypeOfCheck() {
		return typeOfCheck;
	}

	public int getMinimumTrigger() {
		return minAmountToTriggerEdit;
	}

	/**
	 * The int bound is widened to long here. The other two getters return int.
	 */
	public long getMaximumTrigger() {
		return maxAmountToTriggerEdit;
	}

}
