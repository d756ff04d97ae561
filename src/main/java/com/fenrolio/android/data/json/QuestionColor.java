/*
 * Serializable colour rule for question answers, with both bounds held as strings.
 */
package com.fenrolio.android.data.json;

import java.io.Serializable;

public class QuestionColor implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String color;
	public String upperBound;
	public String lowerBound;

}
