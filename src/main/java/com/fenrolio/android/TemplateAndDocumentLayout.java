package com.fenrolio.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.google.firebase.components.Lazy;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityForResultHelper;
import com.fenrolio.android.data.DocumentAnswerUpdatedChange;
import com.fenrolio.android.data.EditValidationResult;
import com.fenrolio.android.data.LocalChange;
import com.fenrolio.android.data.Question;
import com.fenrolio.android.data.SortWeight;
import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.TimeSpanFieldParser;
import com.fenrolio.android.data.UserInfo;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.WeightContext;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.EncryptionException;
import com.fenrolio.android.database.PatientQuestionContainer;
import com.fenrolio.android.sync.SyncActions;
import com.fenrolio.android.ui.TimePickerDialog;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public abstract class TemplateAndDocumentLayout
{
    // Used for dates
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    // Question types
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {TYPE_CHECKBOX, TYPE_SELECT, TYPE_TEXT_SMALL, TYPE_TEXT_LARGE, TYPE_DATE, TYPE_NUMERIC, TYPE_DERIVED, TYPE_TIME, TYPE_TIME_SPAN})
    public @interface Type {}
    /**
     * Codes matched against UIQuestionData.getType() when a row is built: checkbox and select open
     * the select screen, the two text codes and numeric open the text screen, date and time open
     * pickers, time span gets its own two-button row, and any other code, including derived, gets
     * a disabled button on editable documents.
     */
    public static final int TYPE_CHECKBOX = 1;
    public static final int TYPE_SELECT = 2;
    public static final int TYPE_TEXT_SMALL = 3;
    public static final int TYPE_TEXT_LARGE = 4;
    public static final int TYPE_DATE = 5;
    public static final int TYPE_NUMERIC = 6;
    public static final int TYPE_DERIVED = 7;
    public static final int TYPE_TIME = 8;
    public static final int TYPE_TIME_SPAN = 9;

    /**
     * Passed as the code argument to startActivityForResult for each editor screen opened by
     * addAnswerOnClickListener; date, time and time-span answers are set in place by picker
     * dialogs and never use it.
     */
    public static final int RESULT_QUESTION_UPDATED = 25;

    /**
     * Only wraps the returned Intent; reading the question, template and answer out of it is left
     * to DocumentQuestionResultIntentHelper.
     */
    public static DocumentQuestionResultIntentHelper parseResult(final Intent data) {
        return new DocumentQuestionResultIntentHelper(data);
    }

    /**
     * What prepopulateAnswers hands back: the answers to show for a template, or null when it has
     * nothing to add, and whether it recorded any pulled-forward or default answer as dirty.
     */
    public static class PrepopulationResult {
        /**
         * Shared empty result with null answers and no changes; getExistingAnswersForTemplate
         * treats its null answers as the signal to fall back to the answers saved in the database.
         */
        protected static PrepopulationResult NOTHING = new PrepopulationResult(null, false);
        private Map<Long, Question> answers;
        private boolean madeChanges;

        public PrepopulationResult(Map<Long, Question> answers, boolean madeChanges) {
            this.answers = answers;
            this.madeChanges = madeChanges;
        }

        public Map<Long, Question> getAnswers() {
            return answers;
        }
        public boolean madeChanges() {
            return madeChanges;
        }
    }

    /**
     * Template id to question id to the container of each answer row built by
     * displayDocumentsAndQuestionsInUITable. answerChanged, validation, doAllQuestionsHaveAnswers
     * and saveInDatabaseAndSync all work from this map, so a question with no container (a plain
     * non-editable answer) is never validated or saved through it. Rebuilding a row replaces its
     * container; getEditableQuestions removes whole templates it decides not to show.
     */
    private Map<Long, Map<Long, QuestionContainer>> questions = new HashMap<>();
    /**
     * Template id to question id to answer text that has not been written to the database. It is
     * declared as a HashMap so it can go into the saved-instance Bundle as a Serializable. A key
     * being present, even with an empty or null value, is what marks a question dirty; neither
     * save method removes entries.
     */
    private HashMap<Long, Map<Long, String>> dirtyAnswers = new HashMap<>();
    /**
     * Set true by answerChanged and by prepopulation, and restored from the Bundle; in this class
     * it is cleared only through setDirty.
     */
    boolean dirty = false;

    private final long patientId;
    private final long existingVisitId;
    private final boolean isReadOnly;
    private final TableLayout documentsTable;
    private final Context context;

    /**
     * An existingVisitId of zero or less means no saved visit: prepopulateAnswers then skips
     * loading the visit, and getQuestionsThatWeHaveAnswersForButMayNotHaveTemplatesFor returns
     * nothing on an editable visit screen. The saved dirty flag is restored only when the Bundle
     * also held a dirty-answer map, so a Bundle without the map leaves both at their defaults.
     */
    public TemplateAndDocumentLayout(final Context context, final long patientId, final long existingVisitId, final boolean isReadOnly, final TableLayout documentsTable, final Bundle savedInstanceState) {
        this.context = context;
        this.patientId = patientId;
        this.existingVisitId = existingVisitId;
        this.isReadOnly = isReadOnly;
        this.documentsTable = documentsTable;

        if (savedInstanceState != null) {
            // The unchecked cast holds because onSaveInstanceState stores this key as the same
            // nested HashMap.
            HashMap<Long, Map<Long, String>> existingDirtyAnswers = (HashMap<Long, Map<Long, String>>) savedInstanceState.getSerializable(SavedInstanceBundleKeys.DIRTY_ANSWERS);
            if (existingDirtyAnswers != null) {
                this.dirtyAnswers = existingDirtyAnswers;
                this.dirty = savedInstanceState.getBoolean(SavedInstanceBundleKeys.DIRTY);
            }
        }
    }

    /**
     * onlyShowTheseTemplateIdsIfSpecified decides the screen: null means the patient-level
     * document list, while a non-null map, even an empty one, means a visit, keyed by the template
     * ids to show with each one's required flag. weightContext only affects the final order of
     * documents.
     */
    public void buildAndDisplayDocuments(
        final Map<Long, Boolean> onlyShowTheseTemplateIdsIfSpecified,
        WeightContext weightContext
    ) {
        new AsyncTask<Void, Void, Map<UIDocumentData, List<UIQuestionData>>>()
        {
            @Override
            protected final Map<UIDocumentData, List<UIQuestionData>> doInBackground(final Void... params)
            {
                // Runs off the UI thread and reads the database; besides building the map it can
                // add prepopulated answers to dirtyAnswers and drop entries from questions and
                // dirtyAnswers for templates that will not be shown.
                return getMapOfDocumentsToQuestions(onlyShowTheseTemplateIdsIfSpecified);
            }

            @Override
            protected final void onPostExecute(final Map<UIDocumentData, List<UIQuestionData>> docs)
            {
                // Runs on the UI thread, where inflating and adding views is allowed.
                displayDocumentsAndQuestionsInUITable(docs, weightContext);
            }
        }.execute();
    }

    /**
     * Stores the pending answers and the flag under the keys the constructor reads back.
     */
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(SavedInstanceBundleKeys.DIRTY_ANSWERS, this.dirtyAnswers);
        outState.putBoolean(SavedInstanceBundleKeys.DIRTY, this.dirty);
    }

    /**
     * For each document in weighted order, builds a title row, an updated-by row, and a label row
     * plus answer row per displayable question inside one document row, then adds that document
     * row to documentsTable only if at least one question was added. Editable answers show a
     * pending dirty value in place of the stored one and get a click handler that opens the editor
     * or picker for their type.
     */
    protected void displayDocumentsAndQuestionsInUITable(
        final Map<UIDocumentData, List<UIQuestionData>> docs,
        WeightContext weightContext
    ) {
        // A null map adds nothing and leaves the current table untouched.
        if (docs == null) {
            return;
        }
        // Clearing first makes a second call replace the table rather than append to it;
        // containers in questions are not cleared here but are replaced as each row is rebuilt.
        documentsTable.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The TreeMap's title order is not used for display; documents are re-sorted here by the
        // weights for weightContext.
        final Collection<UIDocumentData> documentDataList = sortDocumentsForContext(docs.keySet(), weightContext);
        for (final UIDocumentData documentData : documentDataList)
        {
            final List<UIQuestionData> questions = docs.get(documentData);
            // Editable documents always pass this check; a non-editable document is skipped when
            // none of its questions has both a label and an answer.
            if (!anyQuestionsToDisplay(documentData, questions)) {
                continue;
            }

            // Inflated with documentsTable as parent only for layout params, with attachToRoot
            // false; the row is attached at the end of this loop, and only if a question was added
            // to it.
            final TableRow documentRow = (TableRow) inflater.inflate(
                    R.layout.document_row_layout, documentsTable, false);
            final TableLayout documentTable = (TableLayout) documentRow
                    .findViewById(R.id.document_table);

            final TableRow titleRow = (TableRow) inflater.inflate(
                    R.layout.document_title_layout, documentsTable, false);
            final TextView titleLabel = (TextView) titleRow.findViewById(R.id.document_title);
            String documentTitle = StringUtils.trim(documentData.getLabel());
            // A required document gets a leading asterisk, so a title of Vitals shows as *Vitals.
            documentTitle = formatLabel(documentTitle,documentData.isRequired());
            titleLabel.setText(documentTitle);
            documentTable.addView(titleRow);

            final TableRow updatedByRow = (TableRow) inflater.inflate(
                    R.layout.document_updated_by_layout, documentsTable, false);
            final TextView updatedByText = (TextView) updatedByRow.findViewById(R.id.document_updated_by);
            final String updatedBy = StringUtils.trim(documentData.getUpdatedBy());
            updatedByText.setText("Updated " + documentData.getUpdatedTime() + " by " + updatedBy);
            documentTable.addView(updatedByRow);

            boolean haveDisplayedAnyQuestions = false;
            for (final UIQuestionData question : questions)
            {
                if (!isQuestionDisplayable(documentData,question)) {
                    continue;
                }

                final TableRow questionLabelRow = (TableRow) inflater.inflate(
                        R.layout.document_question_label_layout, documentsTable,
                        false);
                final TextView questionLabelText = (TextView) questionLabelRow
                        .findViewById(R.id.document_question_label);
                String questionLabel = question.getLabel();
                // The asterisk follows the document's required flag, so every question label in a
                // required document is starred.
                questionLabel = formatLabel(questionLabel,documentData.isRequired());
                questionLabelText.setText(questionLabel);
                documentTable.addView(questionLabelRow);

                //
                // Answer
                //
                TableRow answerRow = null;
                QuestionContainer questionContainer = null;
                // A value here means the user or prepopulation changed this answer without saving,
                // for example before the activity was recreated; it replaces the stored answer on
                // editable documents only.
                String possibleLocalAnswer = getExistingLocalAnswerIfDirty(documentData.getTemplateId(), question.getQuestionId());

                // Time-span questions use the same two-button row whether or not the document is
                // editable; on non-editable documents the buttons are styled without a background
                // and the clear control is hidden.
                if (question.getType() == TYPE_TIME_SPAN) {
                    answerRow = (TableRow) inflater.inflate(R.layout.document_question_editable_time_span_layout, documentsTable, false);

                    Button startButton = answerRow.findViewById(R.id.document_question_timeSpan_start);
                    Button endButton = answerRow.findViewById(R.id.document_question_timeSpan_end);
                    View deleteView = answerRow.findViewById(R.id.document_question_timeSpan_clear);
                    View clearView = answerRow.findViewById(R.id.document_question_timeSpan_clearContainer);
                    TextView timeSpanDuration = answerRow.findViewById(R.id.document_question_timeSpan_duration);

                    if (documentData.isEditable()) {
                        if (possibleLocalAnswer != null) {
                            // Writing the pending value into the question object makes showAnswer
                            // below and the click handlers start from it rather than from the
                            // stored answer.
                            question.setAnswer(possibleLocalAnswer);
                        }

                        clearView.setVisibility(View.VISIBLE);
                    } else {
                        startButton.setClickable(false);
                        startButton.setBackground(null);
                        endButton.setClickable(false);
                        endButton.setBackground(null);

                        clearView.setVisibility(View.GONE);
                    }

                    // Unlike plain non-editable answers, time-span rows always get a container, so
                    // they are registered in questions even on non-editable documents.
                    questionContainer = new QuestionContainer.TimeSpanQuestionContainer(startButton, endButton, timeSpanDuration, documentData, question, questionLabelText, answerRow);

                    // The start button and end button share one handler factory; the flag picks
                    // which half of the span a picked time replaces.
                    addTimeSpanOnClickListener(startButton, documentData, question, false);
                    addTimeSpanOnClickListener(endButton, documentData, question, true);
                    // Clearing records an empty string, not null, so the question stays dirty and
                    // saveQuestion writes the empty answer.
                    deleteView.setOnClickListener(v -> {
                        answerChanged(documentData.getTemplateId(), question.getQuestionId(), "", null);
                        dateOrTimeChosenAndAnswerSet();
                    });
                } else {
                    if (documentData.isEditable())
                    {
                        if (possibleLocalAnswer != null) {
                            question.setAnswer(possibleLocalAnswer);
                        }

                        //
                        // Editable: show a button with the current answer that opens an editor for it
                        //

                        answerRow = (TableRow) inflater.inflate(R.layout.document_question_editable_answer_layout,
                                documentsTable, false);

                        final Button editableAnswerView = (Button) answerRow
                                .findViewById(R.id.document_question_button);
                        questionContainer = new QuestionContainer.ButtonQuestionContainer(editableAnswerView, documentData, question, questionLabelText, answerRow);

                        // The editor is chosen by type; each handler receives the same
                        // documentData and question objects, so the editor opens with the answer
                        // shown in the row.
                        if (question.getType() == TYPE_SELECT || question.getType() == TYPE_CHECKBOX) {
                            addAnswerOnClickListener(answerRow, editableAnswerView, documentData, question, DocumentQuestionEditSelectScreen.newIntent(answerRow.getContext()));
                        } else if (question.getType() == TYPE_TEXT_LARGE || question.getType() == TYPE_TEXT_SMALL) {
                            addAnswerOnClickListener(answerRow, editableAnswerView, documentData, question, DocumentQuestionEditTextScreen.newIntent(answerRow.getContext()));
                        } else if (question.getType() == TYPE_NUMERIC) {
                            // Numeric answers use the text editor with only the keyboard
                            // restricted; the answer is still kept as text.
                            addAnswerOnClickListener(answerRow, editableAnswerView, documentData, question, DocumentQuestionEditTextScreen.newIntent(answerRow.getContext()).withRestrictToNumericKeyboard());
                        } else if (question.getType() == TYPE_DATE) {
                            addDateAnswerOnClickListener(answerRow, editableAnswerView, documentData, question);
                        } else if (question.getType() == TYPE_TIME) {
                            addTimeOnClickListener(answerRow, editableAnswerView, documentData, question);
                        } else {
                            // Types with no editor here, such as derived, keep a button showing
                            // the answer but cannot be tapped.
                            editableAnswerView.setEnabled(false);
                            editableAnswerView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        }
                    }
                    else
                    {
                        //
                        // Not editable: Show just text
                        //

                        answerRow = (TableRow) inflater.inflate(R.layout.document_question_answer_layout,
                            documentsTable, false);
                        // Answers on non-editable documents are plain text with no container, so
                        // they are not in questions and cannot be changed, validated or saved.
                        final TextView answerView = (TextView) answerRow.findViewById(R.id.document_question_answer);
                        answerView.setText(question.getAnswer());

                        // If it has a color, use it.
                        String answerColor = question.getAnswerColor();
                        if (!StringUtils.isBlank(answerColor)) {
                            // Color.parseColor accepts forms such as #RRGGBB and throws
                            // IllegalArgumentException for a string it cannot parse, so a stored
                            // color must be in such a form.
                            answerView.setTextColor(Color.parseColor(answerColor));
                        }
                    }
                }

                // The row is attached before the container shows its answer and is registered, so
                // answerChanged can update it later by template id and question id.
                if (answerRow != null) {
                    documentTable.addView(answerRow);

                    if (questionContainer != null) {
                        questionContainer.showAnswer(question.getAnswer(), question.getAnswerColor());
                        putQuestionContainer(documentData, question, questionContainer);
                    }
                }

                // we've now displayed at least one question so the document box should show.
                haveDisplayedAnyQuestions = true;
            }

            // Only display the document box if it has any questions listed underneath it.
            // Don't display a completely empty line.
            if (haveDisplayedAnyQuestions) {
                // The outer table is made visible only once a document row is added, so a patient
                // with nothing to show keeps whatever visibility the table already had.
                documentsTable.addView(documentRow);
                documentsTable.setVisibility(TableLayout.VISIBLE);
            }
        }
    }

    /**
     * Creates the per-template map on first use; a second container for the same template and
     * question replaces the first.
     */
    private void putQuestionContainer(final UIDocumentData  documentData,
                                      final UIQuestionData question,
                                      final QuestionContainer button) {
        Map<Long, QuestionContainer> map = questions.get(documentData.getTemplateId());
        if(map == null) {
            map = new HashMap<>();
            questions.put(documentData.getTemplateId(), map);
        }
        map.put(question.getQuestionId(), button);
    }

    /**
     * Prefixes an asterisk when required, otherwise returns the label unchanged, including null.
     */
    private String formatLabel(String str, boolean isRequired) {
        if (isRequired) {
            str = "*" + str;
        }
        return str;
    }

    /**
     * Picks the answers to show for one editable template. A missing template or template data
     * gives null, and so does a read-only layout unless the template is a progress note. On a
     * visit screen, a template listed in the filter first goes through prepopulateAnswers, whose
     * answers are used when non-null; every other case reads the saved answers for this patient
     * and existingVisitId.
     */
    protected Map<Long, Question> getExistingAnswersForTemplate(long templateId, Map<Long, Template> templateMap, Map<Long, Boolean> templateIds) {
        Template template = templateMap.get(templateId);
        if (template == null || template.getTemplateData() == null) {
            return null;
        }

        if (isReadOnly && !template.getTemplateData().isProgressNote) {
            return null;
        }

        if (onVisitScreen(templateIds) && templateIds.containsKey(templateId)) {
            // prepopulateAnswers can write into dirtyAnswers and set dirty, so this call changes
            // the layout's state as well as returning answers.
            PrepopulationResult results = prepopulateAnswers(template);
            Map<Long, Question> answers = results.getAnswers();
            if (answers != null) {
                return answers;
            }
        }

        return template.getAnswers(context, patientId, existingVisitId);
    }

    /**
     * Fills progress-note templates with starting answers that are recorded as dirty. With a saved
     * visit it loads that visit's answers; when the template pulls forward and none were loaded,
     * it copies the answers from the visit found by
     * getMostRecentVisitIdWithAnAnswerForThisTemplate into dirtyAnswers. Then each question with a
     * default value and no loaded answer gets the default as a dirty answer and an unsaved
     * Question built for display. Nothing happens for a null template, a non-progress note, or a
     * template that already has dirty answers.
     */
    public PrepopulationResult prepopulateAnswers(Template template) {
        if(template == null) {
            return PrepopulationResult.NOTHING;
        }

        long templateId = template.getId();
        // Any dirty entry for this template, restored or typed, stops prepopulation, so
        // pull-forward and defaults are applied at most once and never overwrite the user's
        // pending edits.
        if(dirtyAnswers.containsKey(templateId)) {
            return PrepopulationResult.NOTHING;
        }

        if (template.getTemplateData().isProgressNote) {
            boolean madeChanges = false;
            Visit existingVisit = null;
            Map<Long, Question> existingAnswers = null;

            // Only a saved visit has answers to load; for a new visit existingAnswers stays null,
            // which lets pull-forward run.
            if(existingVisitId > 0) {
                existingVisit = DatabaseHelper.get().getVisits().getVisitById(context, existingVisitId);
                existingAnswers = template.getAnswers(context, patientId, existingVisitId);
            }

            if (template.getTemplateData().isPullForward && existingAnswers == null) {
                DateTime mostRecentVisitStartDateToUse = DateTime.now();
                // A visit date of zero is treated as unset, and the search uses the current time.
                if(existingVisit != null && existingVisit.getDate() != 0L) {
                    mostRecentVisitStartDateToUse = new DateTime(existingVisit.getDate());
                }

                long mostRecentVisitWithAnswerForTemplate = DatabaseHelper.get().getQuestions().getMostRecentVisitIdWithAnAnswerForThisTemplate(context,
                        templateId, patientId, mostRecentVisitStartDateToUse);

                PatientQuestionContainer patientQuestions = getByPatientAndVisit(mostRecentVisitWithAnswerForTemplate);

                if(patientQuestions != null) {
                    // The loaded map now holds the earlier visit's answers; every value is copied
                    // into dirtyAnswers so saving writes it under the current visit, and the same
                    // map is returned for display.
                    existingAnswers = patientQuestions.getQuestions(templateId);
                    if (existingAnswers != null) {
                        for (Long questionId : existingAnswers.keySet()) {
                            Question question = existingAnswers.get(questionId);

                            setLocalAnswer(templateId, questionId, question.getAnswerValue());
                            dirty = true;
                            madeChanges = true;
                        }
                    }
                }
            }

            // The user name is looked up only when the first default answer needs a Question, and
            // at most once per call.
            Lazy<String> userName = new Lazy<>(this::fetchVisitUserName);

            for(TemplateQuestionData question : template.getTemplateData().questions) {
                // A question counts as answered when the loaded map, from this visit or pulled
                // forward, has its id, whatever the answer text is.
                boolean questionAlreadyHasSavedAnswer = existingAnswers != null && existingAnswers.containsKey(question.id);

                String localAnswer = null;
                if (!questionAlreadyHasSavedAnswer && !StringUtils.isEmpty(question.defaultValue)) {
                    localAnswer = getExistingLocalAnswerIfDirty(templateId, question.id);
                }

                // Example: a question with default value 0, no loaded answer and no non-empty
                // dirty answer gets 0 recorded as dirty, a Question built with answer 0 added to
                // the returned map, and madeChanges set.
                if (StringUtils.isEmpty(localAnswer) && !StringUtils.isEmpty(question.defaultValue) && !questionAlreadyHasSavedAnswer) {
                    setLocalAnswer(templateId, question.id, question.defaultValue);
                    dirty = true;

                    try {
                        // The Question is only built, not inserted; it is written later by
                        // saveQuestion from the dirty answer. It carries existingVisitId, which is
                        // zero or less for a new visit.
                        Question newQuestion = createQuestion(template, question, question.defaultValue, patientId, existingVisitId, userName.get());

                        if (existingAnswers == null) {
                            existingAnswers = new HashMap<>();
                        }
                        existingAnswers.put(question.id, newQuestion);

                    } catch (EncryptionException e) {
                        // On failure the default stays recorded as dirty and madeChanges is still
                        // set, but no Question for it is added to the returned map.
                        PMDUtils.logError(e, "Encryption failure while trying to build template answers");
                    }

                    madeChanges = true;
                }
            }

            // The answers may still be null when nothing was loaded and no question has a default.
            return new PrepopulationResult(existingAnswers, madeChanges);
        }

        return PrepopulationResult.NOTHING;
    }

    /**
     * A visitId of 0 reads the patient-level answers, which is where saveQuestion stores answers
     * of templates that are not progress notes.
     */
    protected PatientQuestionContainer getByPatientAndVisit(long visitId) {
        return DatabaseHelper.get().getQuestions().getByPatientAndVisit(context, patientId, visitId);
    }

    /**
     * Chooses where stored answers for non-editable documents come from: the patient screen reads
     * patient-level answers; a read-only visit reads that visit, logging and returning null when
     * it has no id; an editable new visit returns null because nothing is stored for it yet; an
     * editable saved visit reads that visit.
     */
    protected PatientQuestionContainer getQuestionsThatWeHaveAnswersForButMayNotHaveTemplatesFor(Map<Long, Boolean> onlyShowTheseTemplateIds) {
        if(!onVisitScreen(onlyShowTheseTemplateIds)) {
            return getByPatientAndVisit(0L);
        } else if (onVisitScreen(onlyShowTheseTemplateIds) && isReadOnly) {
            if (existingVisitId <= 0) {
                String msg = "Trying to get template IDs for read-only visit with no visitId. PatientID=" + patientId;
                PMDUtils.logError(new Exception(msg), msg);
                return null;
            } else {
                return getByPatientAndVisit(existingVisitId);
            }
        } else if (onVisitScreen(onlyShowTheseTemplateIds) && existingVisitId <= 0){
            // the caller above has told us which templates we are showing.
            return null;
        } else if(onVisitScreen(onlyShowTheseTemplateIds) && existingVisitId > 0){
            return getByPatientAndVisit(existingVisitId);
        } else {
            return null;
        }
    }

    /**
     * Editable documents are added before non-editable ones because getNonEditableQuestions skips
     * any template already present in the map. The TreeMap treats keys that compare equal under
     * DocumentTitleComparator as the same key, and that comparator falls back to the template id,
     * so documents for different templates never collapse into one.
     */
    protected Map<UIDocumentData, List<UIQuestionData>> getMapOfDocumentsToQuestions(final Map<Long, Boolean> onlyShowTheseTemplateIds) {
        Map<UIDocumentData, List<UIQuestionData>> docs;

        final Map<Long, Template> allTemplates = getAllTemplates();

        docs = new TreeMap<UIDocumentData, List<UIQuestionData>>(new DocumentTitleComparator());

        getEditableQuestions(docs, onlyShowTheseTemplateIds, allTemplates);
        getNonEditableQuestions(docs, onlyShowTheseTemplateIds, allTemplates);

        return docs;
    }

    /**
     * All stored templates keyed by id, read once per build and shared by both passes.
     */
    private Map<Long, Template> getAllTemplates() {
        return PMDUtils.convertCollectionToMap(DatabaseHelper.get().getTemplates().getList(context), Template.getFunctionToGetId());
    }

    /**
     * Adds a document for each template the user may edit; a read-only layout adds none. On the
     * patient screen progress notes and archived templates are skipped. On a visit screen a
     * template is shown when it is in the filter, when it is a progress note with answers, or when
     * it has dirty answers. Each skipped template also loses its containers and dirty answers, so
     * later saves ignore it.
     */
    private void getEditableQuestions(final Map<UIDocumentData, List<UIQuestionData>> docs, final Map<Long, Boolean> onlyShowTheseTemplateIds, final Map<Long, Template> templateMap) {
        if (isReadOnly) {
            return;
        }

        for (Template template : templateMap.values()) {
            if(!onVisitScreen(onlyShowTheseTemplateIds)) {
                if (template.getTemplateData().isProgressNote || template.getTemplateData().isArchived) {
                    questions.remove(template.getId());
                    dirtyAnswers.remove(template.getId());
                    continue;
                }
            }

            Map<Long, Question> existingAnswers = getExistingAnswersForTemplate(template.getId(), templateMap, onlyShowTheseTemplateIds);

            boolean hasExistingAnswers = existingAnswers != null && !existingAnswers.isEmpty();
            // True only for a progress note that has at least one answer, which on a visit screen
            // keeps it shown even when the filter does not list it.
            boolean templatesShouldBeHiddenIfNoAnswers = template.getTemplateData().isProgressNote && hasExistingAnswers;
            boolean isDirty = dirtyAnswers.containsKey(template.getId());

            boolean filteringOnlyCertainTemplates = onlyShowTheseTemplateIds != null;
            boolean canShowTemplate = !filteringOnlyCertainTemplates || onlyShowTheseTemplateIds.containsKey(template.getId());
            // Example: with filter {5: true}, template 5 is kept; template 8, not a progress note
            // and with no dirty answers, is dropped and any containers it had are discarded.
            if(onVisitScreen(onlyShowTheseTemplateIds) && !canShowTemplate && !templatesShouldBeHiddenIfNoAnswers && !isDirty) {
                questions.remove(template.getId());
                dirtyAnswers.remove(template.getId());
                continue;
            }

            final List<UIQuestionData> editableQuestions = new ArrayList<>();
            for (final TemplateQuestionData question : template.getTemplateData().questions) {
                // Every question of the template is listed, answered or not; answers come from the
                // loaded map, and pending dirty values are applied later at display time.
                editableQuestions.add(buildEditableUIQuestionData(question, existingAnswers));
            }

            String updatedBy = null;
            long mostRecentlyUpdatedTimeServerTimestamp = 0;
            // The updated-by text comes from the answer with the largest server timestamp; the
            // strict comparison keeps the first of equal timestamps, and when no answer has a
            // timestamp above zero, the time stays 0 and the name null.
            if (existingAnswers != null) {
                // Get the most recent question in the group, and use that for display.
                for (final Question question : existingAnswers.values()) {
                    if (question.getUpdatedTimeServerTimestamp() > mostRecentlyUpdatedTimeServerTimestamp) {
                        mostRecentlyUpdatedTimeServerTimestamp = question.getUpdatedTimeServerTimestamp();
                        updatedBy = question.getUpdatedByPersonString();
                    }
                }
            }

            // A template with no questions gets no document; the rest are sorted by their ordering
            // value before being added.
            if (!editableQuestions.isEmpty()) {
                Collections.sort(editableQuestions, new UIQuestionDataComparator());

                // The document is marked editable, and its required flag comes from the filter
                // map, false when absent or on the patient screen.
                docs.put(new UIDocumentData(template.getId(), template.getLabel(), true, mostRecentlyUpdatedTimeServerTimestamp, updatedBy, isTemplateRequired(onlyShowTheseTemplateIds, template.getId()), template.getSortWeights()),
                    editableQuestions);
            }
        }
    }

    /**
     * Copies type, options and colors from the template question and sets the answer only when a
     * stored row exists for the question id; a question with no row keeps no answer.
     */
    private UIQuestionData buildEditableUIQuestionData(TemplateQuestionData question, final Map<Long, Question> existingAnswers) {
        final UIQuestionData qData = new UIQuestionData(question.id, question.label, question.ordering);

        qData.setType(question.type);
        qData.setAnswerOptions(question.answerOptions);
        qData.setAnswerColors(question.questionAnswerColors);

        if (existingAnswers != null) {
            Question questionDbRow = existingAnswers.get(question.id);
            if (questionDbRow != null) {
                // A checkbox with no stored answer is shown as "No".
                if (questionDbRow.getAnswerValue() == null && qData.getType() == TYPE_CHECKBOX) {
                    qData.setAnswer("No");
                } else {
                    qData.setAnswer(questionDbRow.getAnswerValue());
                }
            }
        }

        return qData;
    }

    /**
     * Adds a non-editable document for each template with stored answers that was not already
     * added as editable and is not archived. A template id missing from the template table counts
     * as not archived, so answers to such a template still show, titled from the answers
     * themselves.
     */
    private void getNonEditableQuestions(final Map<UIDocumentData, List<UIQuestionData>> docs, final Map<Long, Boolean> onlyShowTheseTemplateIds, final Map<Long, Template> templates) {
        final PatientQuestionContainer questions = getQuestionsThatWeHaveAnswersForButMayNotHaveTemplatesFor(onlyShowTheseTemplateIds);
        if(questions == null) {
            return;
        }

        for(Long templateId : questions.getTemplateIds()) {
            if (alreadyProcessedThisTemplate(templateId, docs) || templateIsArchived(templateId, templates)) {
                continue;
            }

            final List<UIQuestionData> nonEditableQuestions = new ArrayList<>();

            // The result is checked for null below, where the sort weight and question types fall
            // back for a template that cannot be found.
            Template template = DatabaseHelper.get().getTemplates().getTemplate(templateId, context);
            Map<Long, Question> questionsMap = questions.getQuestions(templateId);

            String documentTitle = null;
            String updatedBy = null;
            long mostRecentlyUpdatedTimeServerTimestamp = 0;

            if(questionsMap != null) {
                List<Question> questionsList = new ArrayList<>(questionsMap.values());
                // Answers are put in ordering order, so the title taken in the loop below ends as
                // the document title of the last answer in that order.
                Collections.sort(questionsList, new QuestionOrderComparator());

                for (final Question question : questionsList) {
                    nonEditableQuestions.add(buildNonEditableUIQuestionData(template, question));

                    documentTitle = question.getDocumentTitle();
                    // Same rule as the editable pass: the strictly newest server timestamp picks
                    // the updated-by name.
                    if (question.getUpdatedTimeServerTimestamp() > mostRecentlyUpdatedTimeServerTimestamp) {
                        mostRecentlyUpdatedTimeServerTimestamp = question.getUpdatedTimeServerTimestamp();
                        updatedBy = question.getUpdatedByPersonString();
                    }
                }
            }

            if (!nonEditableQuestions.isEmpty()) {
                SortWeight sortWeight = template != null ? template.getSortWeights() : SortWeight.empty();
                // Non-editable documents are never marked required.
                docs.put(new UIDocumentData(templateId, documentTitle, false, mostRecentlyUpdatedTimeServerTimestamp, updatedBy, false, sortWeight), nonEditableQuestions);
            }
        }
    }

    /**
     * Builds the row from the stored answer alone, taking type and colors from the template
     * question with the same id when the template has one; otherwise the type and colors are left
     * unset.
     */
    private UIQuestionData buildNonEditableUIQuestionData(Template template, Question question) {
        final UIQuestionData qData = new UIQuestionData(question.getQuestionId(), question.getQuestionLabel(), question.getOrdering());
        qData.setAnswer(question.getAnswerValue());

        if(template != null) {
            Optional<TemplateQuestionData> templateQuestion = template.getTemplateData().questions.stream()
                .filter(q -> q.id == question.getQuestionId())
                .findFirst();

            if (templateQuestion.isPresent()) {
                qData.setType(templateQuestion.get().type);
                qData.setAnswerColors(templateQuestion.get().questionAnswerColors);
            }
        }

        return qData;
    }

    /**
     * Linear scan of the keys because the map is keyed by document, not by template id.
     */
    private boolean alreadyProcessedThisTemplate(Long templateId, final Map<UIDocumentData, List<UIQuestionData>> docs) {
        for(UIDocumentData d : docs.keySet()) {
            if(templateId.equals(d.getTemplateId())){
                return true;
            }
        }
        return false;
    }

    /**
     * False for a template id not in the map.
     */
    private boolean templateIsArchived(Long templateId, final Map<Long, Template> allTemplates) {
        return allTemplates.containsKey(templateId) && allTemplates.get(templateId).getTemplateData().isArchived;
    }

    /**
     * The filter value is the required flag; a template missing from it, or a null filter, is not
     * required.
     */
    private boolean isTemplateRequired(Map<Long, Boolean> onlyShowTheseTemplateIds, long templateId) {
        if (onlyShowTheseTemplateIds != null) {
            Boolean required = onlyShowTheseTemplateIds.get(templateId);
            if (required != null) {
                return required;
            }
        }

        return false;
    }

    /**
     * Supplied by the host screen to launch an editor; addAnswerOnClickListener passes
     * RESULT_QUESTION_UPDATED as the code.
     */
    protected abstract void startActivityForResult(ActivityForResultHelper helper, int resultCode);

    /**
     * The same listener goes on the row and the button so a tap anywhere on the row opens the
     * editor. The intent helper is created once per row and refilled with the document and
     * question objects on every tap before launching.
     */
    protected void addAnswerOnClickListener(final View view, final View buttonView, final UIDocumentData documentData, final UIQuestionData questionData, final DocumentQuestionIntentHelper intentHelper) {
        final View.OnClickListener clickListener = v -> {
            intentHelper.withUiDocumentData(documentData).withUiQuestionData(questionData);
            startActivityForResult(intentHelper.forActivityResult(), RESULT_QUESTION_UPDATED);
        };

        buttonView.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
    }

    /**
     * Opens a date picker seeded from the current answer. Calendar months count from 0, so an
     * answer in the third month gives month 2 in the arguments; a blank or unparseable answer
     * leaves today's date. The picked date is formatted back with DATE_FORMAT and recorded through
     * answerChanged.
     */
    protected void addDateAnswerOnClickListener(final View view, final View buttonView, final UIDocumentData documentData, final UIQuestionData questionData) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                final Calendar calendar = Calendar.getInstance();
                if (!StringUtils.isBlank(questionData.getAnswer())) {
                    try {
                        // Convert date to a date object easily accessible to the date picker dialog
                        final Date possibleDate = DATE_FORMAT.parse(questionData.getAnswer());
                        calendar.setTime(possibleDate);
                    } catch (Throwable thr) {
                        // An unparseable answer leaves the picker on today's date.
                    }
                }

                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);

                final Bundle args = new Bundle();
                args.putInt("year", year);
                args.putInt("month", month);
                args.putInt("day", day);

                final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(final DatePicker view, final int year, final int month,
                                          final int day) {
                        //update the calendar to selected values
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        answerChanged(documentData.getTemplateId(), questionData.getQuestionId(), DATE_FORMAT.format(calendar.getTime()), null);
                        dateOrTimeChosenAndAnswerSet();
                    }
                };

                final DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setDatePickerListener(listener);
                datePickerFragment.setArguments(args);

                // The layout's context must be an Activity here, or the cast throws.
                datePickerFragment.show(((Activity) context).getFragmentManager(), "datePicker");
            }
        };

        buttonView.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
    }

    /**
     * Opens a 24-hour time picker seeded by parsing the current answer with
     * TimeSpanFieldParser.parseComponent and titled with the question label; the picked hour and
     * minute are printed back with printComponent and recorded through answerChanged. The context
     * must be a PMDActivity for the cast.
     */
    protected void addTimeOnClickListener(final View view, final View buttonView, final UIDocumentData documentData, final UIQuestionData questionData) {
        View.OnClickListener clickListener = v -> TimePickerDialog.newInstance(TimeSpanFieldParser.parseComponent(questionData.getAnswer()))
                .setTitle(questionData.getLabel())
                .setAs24Hour(true)
                .setTimePickedListener((hour, minute) -> {
                    answerChanged(documentData.getTemplateId(), questionData.getQuestionId(), TimeSpanFieldParser.printComponent(new LocalTime(hour, minute)), null);
                    dateOrTimeChosenAndAnswerSet();
                }).show(((PMDActivity)context).getSupportFragmentManager(), "timePicker");

        buttonView.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
    }


    /**
     * Each tap builds a fresh listener that edits one half of the span, keeping the other half
     * from the answer as re-parsed at pick time. Example: with no answer, tapping start sets
     * showEndTimeNext, so the picked time is recorded as the start with notifyChosen false, the
     * listener flips to end time and an end picker opens; its pick is recorded as the end and only
     * then fires dateOrTimeChosenAndAnswerSet.
     */
    protected void addTimeSpanOnClickListener(final View buttonView, final UIDocumentData documentData, final UIQuestionData questionData, final boolean isEndTime) {
        buttonView.setOnClickListener(v -> {
            TimeSpanFieldParser parsedAnswer = TimeSpanFieldParser.tryParse(questionData.getAnswer());
            // The picker opens on the current start or end time, or with no time when the answer
            // is missing or cannot be parsed.
            LocalTime existingTime = parsedAnswer != null ? (isEndTime ? parsedAnswer.getEndTime() : parsedAnswer.getStartTime()) : null;

            // True only for the start button when there is no end time yet; tapping end, or start
            // when an end exists, edits just that one time.
            boolean showEndTimeNext = !isEndTime && (parsedAnswer == null || parsedAnswer.getEndTime() == null);
            TimePickerDialog.TimePickedListener onTimeChosen = new TimePickerDialog.TimePickedListener() {
                // Held per listener because the chained end picker reuses this listener's
                // updateAnswers after the start has been stored.
                private boolean listenerIsEndTime = isEndTime;

                @Override
                public void onTimePicked(int hour, int minute) {
                    if (showEndTimeNext) {
                        // notifyChosen is false so the hook does not fire between the start and
                        // end pickers.
                        updateAnswers(hour, minute, false);
                        // From here on this listener writes end times, which the chained picker
                        // below relies on.
                        listenerIsEndTime = true;

                        // Follow the start time with a picker for the end time
                        TimePickerDialog.newInstance()
                                .setTitle(context, R.string.Visits_TimeSpan_End_Title)
                                .setAs24Hour(true)
                                .setTransitionType(4)
                                .setTimePickedListener(this::updateAnswers)
                                .show(((PMDActivity)context).getSupportFragmentManager(), "timePicker");
                    } else {
                        updateAnswers(hour, minute);
                    }
                }

                private void updateAnswers(int hour, int minute) {
                    updateAnswers(hour, minute, true);
                }

                // The other half is read from questionData's answer at this moment; a missing or
                // unparseable answer leaves it null.
                private void updateAnswers(int hour, int minute, boolean notifyChosen) {
                    LocalTime newTime = new LocalTime(hour, minute);
                    TimeSpanFieldParser existingParsedAnswer = TimeSpanFieldParser.tryParse(questionData.getAnswer());

                    TimeSpanFieldParser newParsedAnswer;
                    if (!listenerIsEndTime) {
                        LocalTime currentEndTime = existingParsedAnswer != null ? existingParsedAnswer.getEndTime() : null;
                        newParsedAnswer = new TimeSpanFieldParser(newTime, currentEndTime);
                    } else {
                        LocalTime currentStartTime = existingParsedAnswer != null ? existingParsedAnswer.getStartTime() : null;
                        newParsedAnswer = new TimeSpanFieldParser(currentStartTime, newTime);
                    }

                    // The span is stored as the text TimeSpanFieldParser prints.
                    answerChanged(documentData.getTemplateId(), questionData.getQuestionId(), newParsedAnswer.print(), null);

                    if (notifyChosen) {
                        dateOrTimeChosenAndAnswerSet();
                    }
                }
            };

            TimePickerDialog.newInstance(existingTime)
                    .setTitle(context, isEndTime ? R.string.Visits_TimeSpan_End_Title : R.string.Visits_TimeSpan_Start_Title)
                    .setAs24Hour(true)
                    .setTransitionType(4)
                    .setTimePickedListener(onTimeChosen)
                    .show(((PMDActivity) context).getSupportFragmentManager(), "timePicker");
        });
    }

    /**
     * Called after a date, time or time-span answer is recorded and after a time span is cleared;
     * it does nothing here.
     */
    protected void dateOrTimeChosenAndAnswerSet() {
        // allow override
    }

    /**
     * Editable documents always count, even if no question is displayable, and the display loop
     * then still keeps an empty box off screen; non-editable documents need at least one
     * displayable question.
     */
    private static boolean anyQuestionsToDisplay(UIDocumentData documentData, List<UIQuestionData> questions) {
        if (documentData.isEditable()) {
            return true;
        }

        if (questions != null && !questions.isEmpty()) {
            for (UIQuestionData question : questions) {
                if (TemplateAndDocumentLayout.isQuestionDisplayable(documentData, question)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Editable questions show when labeled, even without an answer; everything else, including an
     * editable question with a blank label, needs both a label and an answer. Example: a
     * non-editable question labeled Weight with a blank answer is hidden.
     */
    private static boolean isQuestionDisplayable(UIDocumentData documentData, UIQuestionData question) {
        // If the question is editable, we will display it with whatever answer it has.
        // (A question label with a blank answer)
        if ((documentData.isEditable() && !StringUtils.isBlank(question.getLabel())))
        {
            return true;
        }
        // If the question is not editable, we will display it only if it has a label and an answer
        // (No label means that the question doesn't display, no answer means the question doesn't show)
        else if (StringUtils.isBlank(question.getLabel()) || StringUtils.isBlank(question.getAnswer()))
        {
            return false;
        }

        return true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * The displayed container, when there is one, shows the new answer and color; the answer is
     * recorded as dirty either way, so it can be saved even when its row is not on screen. The
     * color is not kept in dirtyAnswers.
     */
    public void answerChanged(long templateId, long questionId, String answer, String answerColor ) {
        Map<Long, QuestionContainer> buttons = this.questions.get(templateId);
        if(buttons != null) {
            QuestionContainer button = buttons.get(questionId);
            if (button != null) {
                button.onAnswerChanged(answer, answerColor);
            }
        }

        setLocalAnswer(templateId, questionId, answer);
        dirty = true;
    }

    /**
     * Looks up a question id without knowing its template by scanning every template's dirty map;
     * if more than one holds the id, HashMap iteration order decides which answer is returned. A
     * stored null also returns null.
     */
    public String getDirtyAnswer(long questionId) {
        Iterator<Map<Long, String>> iterator = dirtyAnswers.values().iterator();

        Map<Long, String> value;

        while (iterator.hasNext()) {
            value = iterator.next();

            if (value.containsKey(questionId)) {
                return value.get(questionId);
            }
        }

        return null;
    }

    /**
     * Null means no pending edit; an empty string is a pending edit that clears the answer.
     */
    protected String getExistingLocalAnswerIfDirty(long templateId, long questionId) {
        Map<Long, String> dirtyAnswers = this.dirtyAnswers.get(templateId);

        if(dirtyAnswers == null) {
            return null;
        }

        return dirtyAnswers.get(questionId);
    }

    /**
     * Creates the template's dirty map on first use and replaces any earlier pending value; it
     * does not set dirty, which each caller in this class does right after.
     */
    protected void setLocalAnswer(long templateId, long questionId, String answer) {
        Map<Long, String> dirtyAnswers = this.dirtyAnswers.get(templateId);

        if(dirtyAnswers == null) {
            dirtyAnswers = new HashMap<>();
            this.dirtyAnswers.put(templateId, dirtyAnswers);
        }

        dirtyAnswers.put(questionId, answer);
    }

    /**
     * True for any recorded value, empty or null included.
     */
    public boolean isQuestionDirty(long templateId, long questionId) {
        Map<Long, String> dirtyAnswers = this.dirtyAnswers.get(templateId);

        if(dirtyAnswers == null) {
            return false;
        }

        return dirtyAnswers.containsKey(questionId);
    }

    /**
     * False for an empty map left behind for the template.
     */
    public boolean hasDirtyAnswers(long templateId) {
        Map<Long, String> dirtyAnswers = this.dirtyAnswers.get(templateId);

        return dirtyAnswers != null && !dirtyAnswers.isEmpty();
    }

    /**
     * True once any container for the template is registered, until getEditableQuestions removes
     * the template.
     */
    public boolean isTemplateBeingDisplayed(long templateId) {
        if(questions == null) {
            return false;
        }

        return questions.containsKey(templateId);
    }

    /**
     * Checks each displayed container in map iteration order and returns the first failure with
     * that container's message; the context argument is used only to build that message.
     */
    public EditValidationResult areDisplayedQuestionsSaveable(final Context context) {
        if(questions == null) {
            return EditValidationResult.forValid();
        }

        for(Map.Entry<Long, Map<Long, QuestionContainer>> docQuestion : questions.entrySet()) {
            if(docQuestion == null) {
                continue;
            }

            for(QuestionContainer question : docQuestion.getValue().values()) {
                if(!isQuestionSaveable(question)) {
                    return EditValidationResult.forInvalid(question.getUnsaveableDisplayError(context), R.id.sync_error, question);
                }
            }
        }

        return EditValidationResult.forValid();
    }

    /**
     * The container decides, told whether the user has a pending edit for it.
     */
    public boolean isQuestionSaveable(QuestionContainer button) {
        return button.isAnswerSaveable(isQuestionDirty(button.getTemplateId(), button.getQuestionId()));
    }

    /**
     * For each displayed question of the template, an answer counts when the container's current
     * answer is valid or the pending dirty value is; but a valid container answer does not help
     * when a pending value exists and the container rejects it. A template with no displayed
     * questions returns false.
     */
    public boolean doAllQuestionsHaveAnswers(long templateId) {
        Map<Long, QuestionContainer> buttons = this.questions.get(templateId);

        if (buttons == null) {
            return false;
        }

        Iterator<Long> iterator = buttons.keySet().iterator();

        while (iterator.hasNext()) {
            long questionId = iterator.next();

            QuestionContainer button = buttons.get(questionId);

            boolean haveAnswerFromButton = button != null && button.isAnswerValid();
            String localAnswer = getExistingLocalAnswerIfDirty(templateId, questionId);
            // Without a container the pending value only has to be non-blank.
            boolean haveThisLocalAnswer = button != null ? button.isAnswerValid(localAnswer) : !StringUtils.isBlank(localAnswer);

            if (!haveAnswerFromButton && !haveThisLocalAnswer) {
                return false;
            }

            if (haveAnswerFromButton && localAnswer != null && !haveThisLocalAnswer) {
                return false;
            }
        }

        return true;
    }

    /**
     * The returned collection is the map's live values view, so later registrations and removals
     * show through it; an unknown template gives an empty list.
     */
    public Collection<QuestionContainer> getDisplayedQuestionsForTemplate(long templateId) {
        Map<Long, QuestionContainer> buttons = this.questions.get(templateId);

        if(buttons != null) {
            return buttons.values();
        }

        return Collections.emptyList();
    }

    /**
     * Scans every template, since containers are keyed by template first.
     */
    public boolean isQuestionBeingDisplayed(long questionId) {
        if(questions == null) {
            return false;
        }

        for(Long templateId : questions.keySet()) {
            Map<Long, QuestionContainer> questionsForTemplate = this.questions.get(templateId);
            if(questionsForTemplate == null) {
                continue;
            }

            if(questionsForTemplate.containsKey(questionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A pending dirty value wins over the container's answer; a question with no container, or
     * whose template id is zero or less, gives null even if a dirty value exists.
     */
    public String getAnswerForQuestion(long questionId) {
        Long templateId = getTemplateIdForQuestion(questionId);

        if(templateId == null || templateId <= 0) {
            return null;
        }

        String answer = getExistingLocalAnswerIfDirty(templateId, questionId);
        if(answer == null) {
            Map<Long, QuestionContainer> button = this.questions.get(templateId);
            if(button != null) {
                QuestionContainer q = button.get(questionId);
                if(q != null) {
                    answer = q.getAnswer();
                }
            }
        }
        return answer;
    }

    /**
     * Returns the first template, in HashMap iteration order, whose containers include this
     * question id.
     */
    private Long getTemplateIdForQuestion(long questionId) {
        if(questions == null) {
            return null;
        }

        for(Long templateId : questions.keySet()) {
            Map<Long, QuestionContainer> questionsForTemplate = this.questions.get(templateId);
            if(questionsForTemplate == null) {
                continue;
            }

            if(questionsForTemplate.containsKey(questionId)) {
                return templateId;
            }
        }

        return null;
    }

    /**
     * Uses the patient this layout was built for.
     */
    public final void saveInDatabaseAndSync(final long visitId) {
        saveInDatabaseAndSync(patientId, visitId);
    }

    /**
     * Walks every displayed question, but saveQuestion returns early for one without a pending
     * value, so only edited questions that are on screen get written; pending values for templates
     * not displayed are skipped. Neither dirtyAnswers nor dirty is cleared afterwards.
     */
    public final void saveInDatabaseAndSync(final long patientIdToUse, final long visitId) {
        String userName = fetchVisitUserName();
        for(Long templateId : questions.keySet()) {
            for(Long questionId : questions.get(templateId).keySet()) {
                saveQuestion(templateId, questionId, visitId, patientIdToUse, userName);
            }
        }
    }

    /**
     * Unlike saveInDatabaseAndSync, this writes every pending value, displayed or not, always for
     * the constructor's patient.
     */
    public final void saveDirtyQuestionsInDatabaseAndSync(final long visitId) {
        String username = fetchVisitUserName();
        if(dirtyAnswers == null || dirtyAnswers.isEmpty()) {
            return;
        }

        for(Long templateId : dirtyAnswers.keySet()) {
            Map<Long, String> answers = dirtyAnswers.get(templateId);
            if(answers != null) {
                for(Long questionId : answers.keySet()) {
                    saveQuestion(templateId, questionId, visitId, patientId, username);
                }
            }
        }
    }

    /**
     * Falls back to the literal (unknown) when no user info is stored.
     */
    private String fetchVisitUserName() {
        UserInfo userInfo = DatabaseHelper.get().getUserInfo().getUserInfo(context);
        if (userInfo == null) {
            return "(unknown)";
        } else {
            return userInfo.getUsername();
        }
    }

    /**
     * Builds an unsaved Question stamped with the current time, copying labels, ordering, census
     * and shared flags from the template and its question.
     */
    private Question createQuestion(Template template, TemplateQuestionData question, String answer, long patientId, long visitId, String userName) throws EncryptionException {
        return Question.createFromValues(
            context,
            patientId,
            visitId,
            template.getId(),
            question.id,
            question.isShowOnCensus,
            System.currentTimeMillis(),
            question.ordering,
            question.label,
            answer,
            template.getLabel(),
            userName,
            template.getTemplateData().isShared);
    }

    /**
     * Writes one pending answer: templates that are not progress notes are stored at patient level
     * with visit 0 whatever visitId was given. An existing row is updated with the new answer and
     * timestamp, otherwise a new row is inserted, and either path broadcasts. A local change
     * record is then queued and a sync requested, so each saved question triggers its own sync
     * request. If the database step throws, it is logged and the change is still queued with
     * newQuestionId left at 0; only a serialization failure stops before the sync.
     */
    private void saveQuestion(long templateId, long questionId, long visitId, long patientId, String visitUserName) {
        String localAnswer = getExistingLocalAnswerIfDirty(templateId, questionId);
        if (localAnswer == null) {
            return;
        }

        long newQuestionId = 0;
        Template template = DatabaseHelper.get().getTemplates().getTemplate(templateId, context);
        if(!template.getTemplateData().isProgressNote) {
            visitId = 0;
        }

        try {
            Question question = DatabaseHelper.get().getQuestions().getBulkInserter(context).getQuestionByPatientVisitTemplateQuestion(context, patientId, visitId, templateId, questionId);
            if(question != null) {
                newQuestionId = question.getId();
                question.setAnswerValue(context, localAnswer);
                question.setUpdatedTimeServerTimestamp(System.currentTimeMillis());

                DatabaseHelper.get().getQuestions().updateQuestionAndBroadcast(question, context);
            } else {
                question = createQuestion(template, getTemplateQuestionData(template, questionId), localAnswer, patientId, visitId, visitUserName);
                newQuestionId = DatabaseHelper.get().getQuestions().insertQuestionAndBroadcast(question, context);
            }
        } catch(Exception ex) {
            PMDUtils.logError(ex, "Unable to save new copy of questionId=" + questionId + " for patientId=" + patientId );
        }

        try {
            // The record carries the database row id and the template question id, with the visit
            // id after the patient-level override above.
            final DocumentAnswerUpdatedChange docAnswerUpdatedEvent = new DocumentAnswerUpdatedChange(newQuestionId, patientId, visitId, questionId, templateId, localAnswer, context, LocalChange.DOCUMENT_ANSWER_CHANGED);
            DatabaseHelper.get().getLocalChanges().getBulkInserter(context).insertSingleRecord(docAnswerUpdatedEvent);
        } catch (IOException e) {
            PMDUtils.logError(e, "Error trying to serialize patient for sync as the user is saving the clinical note screen.");
            return;
        }

        SyncActions.syncNow(context);
    }

    /**
     * Linear search by id; null when the template has no such question.
     */
    private TemplateQuestionData getTemplateQuestionData(Template template, long questionId) {
        for(TemplateQuestionData question : template.getTemplateData().questions) {
            if(question.id == questionId) {
                return question;
            }
        }
        return null;
    }

    private static class DocumentQuestionIntentHelperStub {
        UIDocumentData uiDocumentData;
        UIQuestionData uiQuestionData;
        boolean restrictToNumericKeyboard;
    }

    private static class DocumentQuestionResultIntentHelperStub {
        long questionId;
        long templateId;
        String answer;
        String color;
        boolean isDirty;
    }

    /**
     * Sorts a copy with the comparator UIDocumentData gives for this weight context; the input is
     * not changed, and Collections.sort is stable, so ties keep the input order.
     */
    public static Collection<UIDocumentData> sortDocumentsForContext(final Collection<UIDocumentData> docs, final WeightContext weightContext) {
        ArrayList<UIDocumentData> list = new ArrayList<>(docs);
        Collections.sort(list, UIDocumentData.getSortComparator(weightContext));
        return list;
    }

    /**
     * The only test for the visit screen: any non-null filter, even an empty map, counts.
     */
    private boolean onVisitScreen(Map<Long, Boolean> onlyShowTheseTemplateIds) {
        return onlyShowTheseTemplateIds != null;
    }

    /**
     * Bundle keys for the two values kept across recreation.
     */
    private static class SavedInstanceBundleKeys {
        public static final String DIRTY_ANSWERS = "TemplateAndDocumentLayout.dirtyAnswers";
        public static final String DIRTY = "TemplateAndDocumentLayout.dirty";
    }

    /**
     * Ascending by ordering; a null left side sorts first, and a null pair compares as -1 rather
     * than 0.
     */
    protected static class QuestionOrderComparator implements Comparator<Question> {
        public QuestionOrderComparator() { }

        @Override
        public int compare(final Question lhs, final Question rhs) {
            if (lhs == null) {
                return -1;
            }

            if (rhs == null) {
                return 1;
            }

            return new Integer(lhs.getOrdering()).compareTo(rhs.getOrdering());
        }
    }

    /**
     * Editable documents come first, then documents sort by label, then by template id. A null
     * label sorts first.
     */
    protected static class DocumentTitleComparator implements Comparator<UIDocumentData> {
        public DocumentTitleComparator() { }

        @Override
        public int compare(final UIDocumentData lhs, final UIDocumentData rhs) {
            if (lhs == null) {
                return -1;
            }

            if (rhs == null) {
                return 1;
            }

            // Editable template documents make their way to the top of the list
            if (lhs.isEditable() && !rhs.isEditable()) {
                return -1;
            }

            if (!lhs.isEditable() && rhs.isEditable()) {
                return 1;
            }

            // Sort both lists by their labels
            if (lhs.getLabel() == null && rhs.getLabel() == null) {
                // Without the template id tie-break, two documents with no label would compare
                // equal and the TreeMap in getMapOfDocumentsToQuestions would keep only one of
                // them.
                return Long.compare(lhs.getTemplateId(), rhs.getTemplateId());
            }

            if (lhs.getLabel() == null) {
                return -1;
            }

            if (rhs.getLabel() == null) {
                return 1;
            }

            // String.compareTo compares character codes, so uppercase letters sort before
            // lowercase: Zebra comes before apple.
            int labelCompare = lhs.getLabel().compareTo(rhs.getLabel());

            if (labelCompare == 0) {
                // Equal labels fall back to template id so different templates with one title stay
                // separate keys.
                return Long.compare(lhs.getTemplateId(), rhs.getTemplateId());
            }

            return labelCompare;
        }
    }

    /**
     * Ascending by ordering; Collections.sort is stable, so questions with equal ordering keep the
     * template's question order.
     */
    protected static class UIQuestionDataComparator implements Comparator<UIQuestionData> {
        public UIQuestionDataComparator() { }

        @Override
        public int compare(final UIQuestionData lhs, final UIQuestionData rhs) {
            if (lhs == null) {
                return -1;
            }

            if (rhs == null) {
                return 1;
            }

            Integer lhsOrdering = Integer.valueOf(lhs.getOrdering());
            Integer rhsOrdering = Integer.valueOf(rhs.getOrdering());

            return lhsOrdering.compareTo(rhsOrdering);
        }
    }
}
