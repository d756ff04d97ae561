package com.fenrolio.android.data;

import android.content.Context;

import com.fenrolio.android.TemplateAndDocumentLayout;
import com.fenrolio.android.database.DatabaseHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Trigger that is set off when the answer to another question matches a given value.
 */
public class EditAnswerTrigger {

	/**
	 * the id we are checking.
	 */
	private final long questionId;
	
	/**
	 * the value to check. If we match this value, we trigger.
	 */
	private final String answerValue;
	
	public EditAnswerTrigger (long questionId, String answerValue) {
		this.questionId = questionId;
		this.answerValue = answerValue;
	}

	/**
	 * Looks for the answer in this order: what is on screen, then the dirty answer, then the
	 * database. An on-screen answer is used even when it is empty, with no fallback.
	 */
	public boolean appliesTo(final long myTemplateId, final long templateListId, final TemplateAndDocumentLayout layout, final Context context) {
		String candidateAnswer = null;

        // see if we have an answer for the question ID we are checking
        if (layout != null && layout.isQuestionBeingDisplayed(this.questionId)) {
            // get whatever they have on the screen right now
            candidateAnswer = layout.getAnswerForQuestion(this.questionId);
        } else {
            // fall back to a dirty answer
            if (layout != null) {
                candidateAnswer = layout.getDirtyAnswer(this.questionId);
            }
            // Both null and "" count as having no dirty answer, so the database is consulted.
            if (StringUtils.isEmpty(candidateAnswer)) {
                // failing that, fall back to the database
                Template template = getTemplate(context);
                // With no stored template, or no template data, the trigger cannot fire.
                if (template == null || template.getTemplateData() == null)
                    return false;
                final Map<Long, Question> answers = template.getAnswers(context, myTemplateId, templateListId);
                if (answers != null) {
                    final Question answer = answers.get(this.questionId);
                    if (answer != null)
                        candidateAnswer = answer.getAnswerValue();
                }
            }
		}
		
		// Matching ignores surrounding whitespace and letter case, so " yes " matches "YES". A
		// null on either side never matches.
		if (candidateAnswer == null || this.answerValue == null)
			return false;
		// do the match
		return candidateAnswer.trim().equalsIgnoreCase(this.answerValue.trim());
	}

	public long getQuestionId () {
		return this.questionId;
	}
	
	public String getAnswerValue () {
		return this.answerValue;
	}
	
	/**
	 * This is protected, so subclasses can override where the template comes from.
	 */
	protected Template getTemplate (final Context context) {
		return DatabaseHelper.get().getTemplates().getTemplateForQuestion(context, this.questionId);
	}
	
}
