/*
 * Collects questions grouped by template id and then by question id. The first question added for
 * a given template and question pair is kept, and later duplicates are ignored.
 */
package com.fenrolio.android.database;

import com.fenrolio.android.data.Question;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PatientQuestionContainer {
	
	/**
	 * Outer key is the template id; inner key is the question id.
	 */
	Map<Long, Map<Long, Question>> questionMap = new HashMap<>();
	
	public void addQuestion(Question question) {
		Map<Long, Question> questionQuestionMap = questionMap.get(question.getTemplateId());
		if (questionQuestionMap == null) {
			questionQuestionMap = new HashMap<>();
			questionMap.put(question.getTemplateId(), questionQuestionMap);
		}
		// A question whose id is already present under this template is not replaced.
		if (!questionQuestionMap.containsKey(question.getQuestionId()))
			questionQuestionMap.put(question.getQuestionId(), question);
	}

	public Set<Long> getTemplateIds()
	{
		// This is the live key set, so removing from it removes those templates.
		return questionMap.keySet();
	}

	public Map<Long, Question> getQuestions(Long templateId)
	{
		// Returns null for a template that has no questions.
		return questionMap.get(templateId);
	}

	/**
	 * Scans templates in HashMap order. If the same question id is present under several
	 * templates, which one is returned is not fixed.
	 */
	public Question getQuestion(long questionId)
	{
		for(Long templateId: questionMap.keySet())
		{
			Map<Long, Question> qMap = questionMap.get(templateId);
			if(qMap.containsKey(questionId))
			{
				return qMap.get(questionId);
			}
		}
		return null;
	}
}
