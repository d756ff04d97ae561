/*
 * One question in a template: ordering, label, numeric type, default value, answer options keyed
 * by id and colour ranges.
 */
package com.fenrolio.android.data.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateQuestionData {
	public long id;
	public int ordering;
	public String label;
	public long type;
	public String defaultValue;
	public boolean isShowOnCensus;
	/**
	 * Both collections start empty rather than null.
	 */
	public Map<Long, String> answerOptions = new HashMap<Long, String>();
	public List<QuestionColor> questionAnswerColors = new ArrayList<QuestionColor>();

}
