package com.fenrolio.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrolio.android.data.TimeSpanFieldParser;

import org.apache.commons.lang.StringUtils;

/**
 * Base for a question's answer UI. It keeps the answer in UIQuestionData, draws it through
 * displayAnswer and recolors the question label.
 */
public abstract class QuestionContainer {

    private UIDocumentData documentData;

    private UIQuestionData questionData;

    private TextView questionLabelView;

    private View answerRow;

    protected QuestionContainer(UIDocumentData documentData, UIQuestionData questionData, TextView questionLabelView, View answerRow) {
        this.documentData = documentData;
        this.questionData = questionData;
        this.questionLabelView = questionLabelView;
        this.answerRow = answerRow;
    }

    public long getQuestionId() {
        return questionData.getQuestionId();
    }

    public long getTemplateId() {
        return documentData.getTemplateId();
    }

    public long getType() {
        return questionData.getType();
    }

    public View getAnswerRow() {
        return answerRow;
    }

    /**
     * Gets the answer stored in the question data
     * @return the answer string
     */
    public String getAnswer() {
        return questionData.getAnswer();
    }

    /**
     * Determines if the container's answer is valid
     *
     * @return true if the answer is valid
     */
    public boolean isAnswerValid() {
        return isAnswerValid(getAnswer());
    }

    /**
     * Determines if the answer value is valid
     *
     * @param answer the answer to validate
     * @return true if the answer is valid
     */
    public boolean isAnswerValid(String answer) {
        // Null and "" both count as invalid, but a whitespace-only answer passes.
        return !StringUtils.isEmpty(answer);
    }

    /**
     * Gets an error that can be displayed to the user.
     * @param context the context used to look up the message
     */
    public String getUnsaveableDisplayError(Context context) {
        // The base returns an empty string. Only subclasses that can refuse a save supply a
        // message.
        return "";
    }

    /**
     * Stores the answer first. Calling showAnswer alone changes only the views.
     */
    void onAnswerChanged(String answer, String color) {
        questionData.setAnswer(answer);
        showAnswer(answer, color);
    }

    /**
     * Displays the answer value to the user and updates the question label color.
     * @param answerString the backing data for the answer
     */
    void showAnswer(String answerString, String color) {
        displayAnswer(answerString, color);
        setQuestionLabelColor(answerString);
    }

    protected abstract void displayAnswer(String answerString, String color);

    /**
     * A null or blank color falls back to black. A non-blank value that Color.parseColor cannot
     * read throws IllegalArgumentException.
     */
    protected void setButtonColor(TextView button, String color) {
        if (!StringUtils.isBlank(color)) {
            button.setTextColor(Color.parseColor(color));
        } else {
            button.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Determines if an answer can be saved for this question
     * @param checkErrors true if the answer must be valid to be saved
     * @return true if the answer can be saved
     */
    public boolean isAnswerSaveable(boolean checkErrors) {
        // The base accepts any answer, including an empty one.
        return true;
    }

    /**
     * Colors the question label red when a required question has no valid answer
     * @param answer the answer value
     */
    private void setQuestionLabelColor(String answer) {
        // The label view may be null; then only the answer is drawn.
        if (questionLabelView != null) {
            Context context = questionLabelView.getContext();
            // The required flag comes from the document data, not the question data.
            if(documentData.isRequired() && !isAnswerValid(answer)) {
                questionLabelView.setTextColor(ContextCompat.getColor(context, R.color.nicered_opaque));
            } else {
                questionLabelView.setTextColor(ContextCompat.getColor(context, R.color.Pmd_GreyTone_S60));
            }
        }
    }

    public static class ButtonQuestionContainer extends QuestionContainer {

        private Button button;

        public ButtonQuestionContainer(Button button, UIDocumentData documentData, UIQuestionData questionData, TextView questionLabel, View answerRow) {
            super(documentData, questionData, questionLabel, answerRow);

            this.button = button;
        }

        @Override
        protected void displayAnswer(String answerString, String color) {
            button.setText(answerString);
            setButtonColor(button, color);
        }

    }

    /**
     * Container for a timespan question
     */
    public static class TimeSpanQuestionContainer extends QuestionContainer {

        private Button startButton;

        private Button endButton;

        private TextView durationView;

        public TimeSpanQuestionContainer(
                Button startButton,
                Button endButton,
                TextView durationView,
                UIDocumentData documentData,
                UIQuestionData questionData,
                TextView label,
                View answerRow) {

            super(documentData, questionData, label, answerRow);

            this.startButton = startButton;
            this.endButton = endButton;
            this.durationView = durationView;
        }

        @Override
        public boolean isAnswerValid(String answer) {
            // Both an unparseable answer (null parser) and a parsed but incomplete one count as
            // invalid.
            TimeSpanFieldParser parser = TimeSpanFieldParser.tryParse(answer);
            return parser != null && parser.isValid();
        }

        @Override
        public boolean isAnswerSaveable(boolean checkErrors) {
            // saveable if empty or it's not checking errors or it's valid
            String answer = getAnswer();
            // An empty answer is always saveable, so a cleared timespan can be saved. A partial
            // one blocks saving only when checkErrors is true.
            return StringUtils.isEmpty(answer) || !checkErrors || isAnswerValid(answer);
        }

        @Override
        public String getUnsaveableDisplayError(Context context) {
            return context.getString(R.string.Visits_TimeSpan_ClearOrCompleteError);
        }

        @Override
        protected void displayAnswer(String answerString, String color) {
            // Colors are applied before the text, whatever the parse result.
            setButtonColor(startButton, color);
            setButtonColor(endButton, color);
            TimeSpanFieldParser parser = TimeSpanFieldParser.tryParse(answerString);
            if(parser != null) {
                startButton.setText(parser.getStartTimeDisplayString());
                endButton.setText(parser.getEndTimeDisplayString());

                if(parser.isValid()) {
                    // find the difference
                    // start with the hours
                    int hours = parser.getEndTime().getHourOfDay() - parser.getStartTime().getHourOfDay();

                    // then the minutes
                    int minutes = parser.getEndTime().getMinuteOfHour() - parser.getStartTime().getMinuteOfHour();

                    // now put them in the right bucket
                    if(minutes < 0) {
                        hours--;
                        minutes += 60;
                    }

                    // Negative hours mean the span crosses midnight. Adding 24 keeps hours in
                    // 0..23, and equal times give 0 h 0 m.
                    if(hours < 0) {
                        hours += 24;
                    }

                    TimeSpanFieldParser.populateTotalTime(durationView, hours, minutes);
                    durationView.setVisibility(View.VISIBLE);
                } else {
                    // make sure it is hidden
                    durationView.setVisibility(View.INVISIBLE);
                }
            } else {
                // An answer that cannot be parsed is shown raw on the start button, and the end
                // button is cleared.
                startButton.setText(answerString);
                endButton.setText("");
                durationView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
