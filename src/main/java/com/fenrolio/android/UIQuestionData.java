/*
 * Serializable holder for one question's display data. Its id, label and ordering are fixed at
 * construction, while the answer, type code, option map and color list are set afterwards. Both
 * color getters pass the type, the color list and a value to PMDUtils.getAnswerColor, so set the
 * type and colors before calling them.
 */
package com.fenrolio.android;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.json.QuestionColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIQuestionData implements Serializable {

	private static final long serialVersionUID = 2L;
	private final long questionId;
	private final String label;
	private final int ordering;
	private String answer;
	private long type;
	/**
	 * Starts empty rather than null. The setters store the passed instance itself, so later
	 * changes by the caller show up here.
	 */
	private Map<Long, String> answerOptions = new HashMap<Long, String>();
	private List<QuestionColor> answerColors = new ArrayList<QuestionColor>();

	public UIQuestionData(long questionId, String label, int ordering) {
		super();
		this.questionId = questionId;
		this.label = label;
		this.ordering = ordering;
	}

	public long getQuestionId() {
		return questionId;
	}

	public String getLabel() {
		return label;
	}

	public int getOrdering() {
		return ordering;
	}
	
	public void setAnswer(String answer){
		this.answer=answer;
	}

	public String getAnswer() {
		return answer;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public Map<Long, String> getAnswerOptions() {
		return answerOptions;
	}

	public void setAnswerOptions(Map<Long, String> answerOptions) {
		this.answerOptions = answerOptions;
	}

	public void setAnswerColors(List<QuestionColor> answerColors) {
		this.answerColors = answerColors;
	}

	public String getAnswerColor() {
		return PMDUtils.getAnswerColor(type, answerColors, answer);
	}

	/**
	 * Same lookup as getAnswerColor, but for a given choice key instead of the stored answer.
	 */
	public String getAnswerChoiceColor(String answerChoiceKey) {
		return PMDUtils.getAnswerColor(type, answerColors, answerChoiceKey);
	}
}
