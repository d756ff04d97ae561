/*
 * Shows one question's label with an editable answer and returns the answer to the launching
 * activity only if the text was edited. onCreate reads document and question data from the launch
 * intent, prefills the editor and attaches a watcher that sets isDirty on any edit; numeric mode
 * also switches the keyboard and adds a formatting watcher. Tapping the done control builds the
 * result intent and finishes with RESULT_OK.
 */
package com.fenrolio.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.ui.utils.SignedNumberFormattingTextWatcher;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class DocumentQuestionEditTextScreen extends PMDActivity
{
    private UIDocumentData documentData;

    private UIQuestionData questionData;

    private boolean isDirty = false;

    /**
     * Stays null if the layout lacks the editor id; every use is guarded, and saving then returns
     * no answer.
     */
    private EditText editor;

    /**
     * Create intent.
     *
     * @param context The context.
     * @return a document question intent helper.
     */
    static DocumentQuestionIntentHelper<DocumentQuestionIntentHelper> newIntent(final Context context)
    {
        // Passes this screen's class explicitly, because the one-argument Context constructor
        // would target the select screen instead.
        return new DocumentQuestionIntentHelper<DocumentQuestionIntentHelper>(context, DocumentQuestionEditTextScreen.class);
    }

    @Override
    public final void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.document_question_edit_text);

        DocumentQuestionIntentHelper intent = new DocumentQuestionIntentHelper(getIntent());

        this.documentData = intent.getUiDocumentData();
        this.questionData = intent.getUiQuestionData();

        // Each missing extra logs and finishes before any view setup, so the code below can
        // dereference both fields.
        if (this.questionData == null)
        {
            PMDUtils.logWarning(new IllegalArgumentException("Can't start DocumentQuestionEditTextScreen with null question data"));
            finish();
            return;
        }

        if (this.documentData == null)
        {
            PMDUtils.logWarning(new IllegalArgumentException("Can't start DocumentQuestionEditTextScreen with null document data"));
            finish();
            return;
        }

        final boolean restrictToNumeric = intent.getRestrictToNumericKeyboard();

        final TextView textView = (TextView) findViewById(R.id.edit_text_answer_label);
        if (textView != null)
        {
            textView.setText(this.questionData.getLabel());
        }

        this.editor = (EditText) findViewById(R.id.edit_text_answer_editor);

        if (this.editor != null)
        {
            // Set the initial value
            if (!StringUtils.isBlank(this.questionData.getAnswer()))
            {
                // Runs before any watcher is attached, so prefilling never sets isDirty; the caret
                // goes to the end, e.g. an answer "abc" selects position 3.
                this.editor.setText(this.questionData.getAnswer());
                this.editor.setSelection(this.questionData.getAnswer().length());
            }

            // Add a change listener to track whether or not any of the changes have made it dirty
            this.editor.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                { }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Any edit counts, even one that restores the original text.
                    isDirty = true;
                }
            });

            // If we need the number field, add a listener that will do the correct input formatting
            if (restrictToNumeric)
            {
                // The three flags are distinct bits, so adding them gives the same value as OR-ing
                // them.
                this.editor.setInputType(InputType.TYPE_CLASS_NUMBER
                        + InputType.TYPE_NUMBER_FLAG_SIGNED
                        + InputType.TYPE_NUMBER_FLAG_DECIMAL);

                this.editor.addTextChangedListener(new SignedNumberFormattingTextWatcher());
            }

            PMDUtils.setFocusToField(this.editor, getApplicationContext());
        }
    }

    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) { }

    public final void onClick(final View view)
    {
        // Only the done control's id leads to saving; clicks from any other view are ignored.
        final int id = view.getId();

        if (id == R.id.edit_text_answer_done)
        {
            tryToSaveAndClose();
        }
    }

    private void tryToSaveAndClose()
    {
        final DocumentQuestionResultIntentHelper helper = new DocumentQuestionResultIntentHelper();

        // If this is dirty, then add the answer to the result intent helper
        if (isDirty && this.editor != null)
        {
            // When nothing was edited, the result intent carries no extras, so the caller's
            // getIsDirty falls back to false and it reads no answer.
            helper.withIsDirty()
                    .withTemplateId(documentData.getTemplateId())
                    .withQuestionId(questionData.getQuestionId())
                    .withAnswer(this.editor.getText().toString());
        }

        // The result is set before finishing so it is delivered to the launching activity.
        setResult(Activity.RESULT_OK, helper.getIntent());
        super.finish();
    }
}
