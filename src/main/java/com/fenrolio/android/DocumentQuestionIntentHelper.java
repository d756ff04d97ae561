package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Document Question Intent
 *
 * Intent helper for running an activity for a document question, carrying the document data,
 * the question data and whether the answer is restricted to numeric input.
 */
public class DocumentQuestionIntentHelper<T extends DocumentQuestionIntentHelper> extends ActivityIntentHelper<T>
{
    /**
     * Instantiate an intent for the document question select screen.
     *
     * @param context Context
     */
    protected DocumentQuestionIntentHelper(Context context)
    {
        // This constructor always targets the select screen. Other screens, such as the text
        // editor, pass their own class.
        super(context, DocumentQuestionEditSelectScreen.class);
    }

    /**
     * Wraps a received intent so its extras can be read.
     */
    protected DocumentQuestionIntentHelper(Intent createdIntent)
    {
        super(createdIntent);
    }

    protected DocumentQuestionIntentHelper(Context context, Class activityClass)
    {
        super(context, activityClass);
    }

    /**
     * Activities launched from DocumentQuestionIntentHelper should nearly always be called from
     * startActivityForResult, so use the result helper to streamline this in subclasses.
     */
    @Override
    public ActivityForResultHelper forActivityResult()
    {
        return super.forActivityResult();
    }

    /**
     * Document's data that gets passed into the child activity.
     *
     * @return UI Document Data
     */
    public UIDocumentData getUiDocumentData() { return (UIDocumentData) getIntent().getSerializableExtra("uiDocumentData"); }
    /**
     * The extra is Serializable, so the receiver gets a deserialized instance rather than the
     * caller's object.
     */
    @SuppressWarnings("unchecked")
    public T withUiDocumentData(UIDocumentData uiDocumentData)
    {
        getIntent().putExtra("uiDocumentData", uiDocumentData);
        return (T) this;
    }

    /**
     * Question data that gets passed into the child activity.
     *
     * @return UIQuestionData
     */
    public UIQuestionData getUiQuestionData() { return (UIQuestionData) getIntent().getSerializableExtra("uiQuestionData"); }
    @SuppressWarnings("unchecked")
    public T withUiQuestionData(UIQuestionData uiQuestionData)
    {
        // Key must match the one read in getUiQuestionData.
        getIntent().putExtra("uiQuestionData", uiQuestionData);
        return (T) this;
    }

    /**
     * Determine if an EditText field should force the user to only enter data that can be read
     * as a number.
     *
     * @return is numeric or not?
     */
    public boolean getRestrictToNumericKeyboard() { return getIntent().getBooleanExtra("restrictToNumeric", false); }
    /**
     * If this extra is absent, the getter reads false, which means free text.
     */
    @SuppressWarnings("unchecked")
    public T withRestrictToNumericKeyboard(boolean isRestricted) {
        getIntent().putExtra("restrictToNumeric", isRestricted);
        return (T) this;
    }

    public T withRestrictToNumericKeyboard()
    {
        return withRestrictToNumericKeyboard(true);
    }
}
