/*
 * Immutable pair of a Template and its TemplateQuestionData, which lets both be passed or returned
 * together as one value.
 */
package com.fenrolio.android.database;

import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.json.TemplateQuestionData;

public class QuestionsThatAreShowOnCensus {

	private final Template t;
	private final TemplateQuestionData tqd;

	public QuestionsThatAreShowOnCensus(Template t, TemplateQuestionData tqd) {
		this.t = t;
		this.tqd = tqd;
	}

	public Template getTemplate() {
		return t;
	}

	public TemplateQuestionData getTemplateQuestionData() {
		return tqd;
	}
}
