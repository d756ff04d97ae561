package com.fenrolio.android;

import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.IntentHelper;

/**
 * Document Question Result Intent Helper to parse the result intents from the subclasses who use
 * the Document Question Intent Helper.
 */
public class DocumentQuestionResultIntentHelper extends IntentHelper<DocumentQuestionResultIntentHelper>
{
    protected DocumentQuestionResultIntentHelper(Intent intent)
    {
        super(intent);
    }

    /**
     * Builds a new result. With no with* calls, the intent carries no extras.
     */
    protected DocumentQuestionResultIntentHelper() { }

    /**
     * Was anything updated (i.e. should we even check any of the child values here)?
     */
    public boolean getIsDirty() { return getIntent().getBooleanExtra("isDirty", false); }
    /**
     * False tells the caller that nothing changed and the other extras can be skipped.
     */
    public DocumentQuestionResultIntentHelper withIsDirty(boolean isDirty)
    {
        getIntent().putExtra("isDirty", isDirty);
        return this;
    }
    public DocumentQuestionResultIntentHelper withIsDirty()
    {
        return withIsDirty(true);
    }

    /**
     * TemplateID of the document whose question is being answered as part of this call.
     *
     * @return ID
     */
    public long getTemplateId() { return getIntent().getLongExtra("templateId", 0); }
    /**
     * If absent, the getter returns 0, so an id of 0 cannot be told apart from a missing one.
     */
    public DocumentQuestionResultIntentHelper withTemplateId(long templateId)
    {
        getIntent().putExtra("templateId", templateId);
        return this;
    }

    /**
     * QuestionID of the question that is being answered as part of this call.
     *
     * @return Question ID
     */
    public long getQuestionId() { return getIntent().getLongExtra("questionId", 0); }
    /**
     * Same default of 0 as the template id when absent.
     */
    public DocumentQuestionResultIntentHelper withQuestionId(long questionId)
    {
        getIntent().putExtra("questionId", questionId);
        return this;
    }

    /**
     * Actual answer that the user provided.
     *
     * @return Answer
     */
    public String getAnswer() { return getIntent().getStringExtra("answer"); }
    /**
     * getAnswer returns null if this was never set.
     */
    public DocumentQuestionResultIntentHelper withAnswer(String answer)
    {
        getIntent().putExtra("answer", answer);
        return this;
    }

    /**
     * Actual color that the user selected.
     *
     * @return color
     */
    public String getColor() { return getIntent().getStringExtra("color"); }
    /**
     * The text editor screen never writes a color, so getColor is null for its results.
     */
    public DocumentQuestionResultIntentHelper withColor(String color)
    {
        getIntent().putExtra("color", color);
        return this;
    }
}
