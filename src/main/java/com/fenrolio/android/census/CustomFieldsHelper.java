package com.fenrolio.android.census;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.UnexpectedlyNullException;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus;
import com.fenrolio.android.util.Threading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the custom-field answers shown on census rows, and holds the handler that loads them off
 * the UI thread.
 */
public class CustomFieldsHelper {
    /**
     * Get a collection of strings that represent the answer for each custom field shown on the
     * census, to display in each patient on the census.
     *
     * @param context   a context.
     * @param patientId get answers for this patient.
     * @return display strings of how the user answered the custom field.
     */
    public static Collection<CustomFieldCensusDisplay> getCustomFieldsForDisplay(@NonNull final Context context, final long patientId) {
        // Stays empty when no question is shown on the census or none is answered.
        List<CustomFieldCensusDisplay> displayList = new ArrayList<>();
        Iterator<QuestionsThatAreShowOnCensus> questionsThatAreShowOnCensus =
                DatabaseHelper.get().getTemplates().getQuestionsThatAreShowOnCensus(context);

        while (questionsThatAreShowOnCensus.hasNext()) {
            QuestionsThatAreShowOnCensus censusQuestion = questionsThatAreShowOnCensus.next();
            if (censusQuestion != null) {
                TemplateQuestionData data = censusQuestion.getTemplateQuestionData();
                Template template = censusQuestion.getTemplate();

                if (template != null) {
                    // The template from the iterator is reloaded by id, and answers are taken only
                    // from the reloaded template.
                    Template fullTemplate = DatabaseHelper.get().getTemplates().getTemplate(template.getId(), context);
                    if (fullTemplate != null) {
                        Map<Long, Question> map = fullTemplate.getAnswers(context,  patientId, 0, true);

                        // A question is shown only when the patient has an answer for it that is
                        // not empty. Unanswered questions are skipped.
                        if (map != null && data != null && map.containsKey(data.id)) {
                            Question question = map.get(data.id);
                            String answer = question.getAnswerValue();
                            if (!StringUtils.isEmpty(answer)) {
                                String label = data.label;
                                /* Find the color of the answer that the user selected, to display
                                 * with the custom field's text. */
                                String color = PMDUtils.getAnswerColor(data.type, data.questionAnswerColors, answer);

                                CustomFieldCensusDisplay newFieldToAdd = new CustomFieldCensusDisplay(label, answer, color);
                                displayList.add(newFieldToAdd);
                            }
                        }
                    } else {
                        // A missing template is logged and the loop continues with the next
                        // question.
                        String message = String.format("template is null for template ID: [%d]", template.getId());
                        PMDUtils.logError(new UnexpectedlyNullException(message));
                    }
                }
            }
        }
        return displayList;
    }

    /**
     * Immutable holder for one field's label, answer and answer color.
     */
    public static class CustomFieldCensusDisplay {
        private final String color;
        private final String label;
        private final String answer;

        public CustomFieldCensusDisplay(String theLabel, String theAnswer,
                                        String theColor) {
            label = theLabel;
            answer = theAnswer;
            color = theColor;
        }

        public String getColor() {
            return color;
        }

        public String getLabel() {
            return label;
        }

        public String getAnswer() {
            return answer;
        }
    }
    
    /**
     * A {@link android.os.Handler} that is responsible for retrieving custom field data
     * from the database on a background thread.
     */
    public final static class CustomFieldsHandler extends Handler {
        private final Context context;

        /**
         * Constructor.
         *
         * @param looper  the looper used by this handler.
         * @param context its application context is used to retrieve data.
         */
        public CustomFieldsHandler(@NonNull final Looper looper, @NonNull Context context) {
            super(looper);

            // Holds only the application context, so the handler keeps no activity alive.
            this.context = context.getApplicationContext();
        }

        @WorkerThread
        @Override
        public final void handleMessage(final Message message) {
            final DataPackageCustomFields data = (DataPackageCustomFields) message.obj;
            // Skips the query when the row has already left the screen.
            if (!data.isStillOnScreen()) {
                return;
            }

            Collection<CustomFieldCensusDisplay> censusDisplayFields = CustomFieldsHelper.getCustomFieldsForDisplay(context, data.getPatientId());
            Threading.runOnUiThread(new CustomFieldsUpdater(data, censusDisplayFields));
        }
    }
}
