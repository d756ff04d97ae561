/*
 * Models a rule, called an edit, with two sides: input conditions that decide whether it applies
 * to a visit, and output requirements that decide whether the visit satisfies it. An instance is
 * built in one of two ways. createFromData reads a binary sync stream, and its fixed read order
 * defines that format. createFromCursor reads one row and fills only the scalar columns, leaving
 * every collection null until the setters replace them. insertOrUpdateRecords writes the scalar
 * row and then one row per input and output item, using compiled statements the BulkInserter owns
 * and looks up by their exact SQL text. isTriggeredByVisit answers the input side, and
 * getVisitSatisfaction answers the output side.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.QuestionContainer;
import com.fenrolio.android.R;
import com.fenrolio.android.TemplateAndDocumentLayout;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.database.BulkInserter;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.EditTableHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.joda.time.LocalDate;

/**
 * The single-statement insert and delete hooks from DatabaseInsertable are refused, because one
 * edit spans many tables. Persistence goes through insertOrUpdateRecords and deleteRecords
 * instead.
 */
public final class Edit extends DatabaseInsertable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These codes are the values stored in demographicsInputIds. The demographic check compares
     * each stored value against them, and a stored value matching none of them is never reported
     * as violated.
     */
    public static final long DEMOGRAPHIC_REFERRAL_REQUIRED = 1L;
    private static final long DEMOGRAPHIC_PCP_REQUIRED = 2L;
    private static final long DEMOGRAPHIC_DOB = 3L;
    private static final long DEMOGRAPHIC_ADMIT_DATE = 4L;
    private static final long DEMOGRAPHIC_MUST_BE_MALE = 5L;
    private static final long DEMOGRAPHIC_MUST_BE_FEMALE = 6L;
    private static final long DEMOGRAPHIC_MUST_BE_UNDER_65 = 7L;
    private static final long DEMOGRAPHIC_MUST_BE_65_OR_OLDER = 8L;

    private final long id;
    private final String shortName;
    private final String description;
    /**
     * This is a raw key that getWhereToShowErrorResourceId turns into a view id. Only "referring"
     * and "patient" have their own targets.
     */
    private final String whereToShowError;

    /**
     * The input collections are mutable and may be null, as they are for a cursor-built instance.
     * isTriggeredByVisit treats null and empty alike, meaning that condition is not applied.
     */
    private Set<Long> locationInputIds;
    private Set<Long> demographicsInputIds;
    private Set<Long> diagnosisInputIds;
    private Set<Long> chargeInputIds;
    private Collection<EditAgeTrigger> ageTriggerInputs;
    private Collection<EditAnswerTrigger> answerTriggerInputs;

    /**
     * The outputs are ordered lists. insertOrUpdateRecords writes the charge and diagnosis outputs
     * into tables with an order column, passing true to insertList, and numbers the templates from
     * 1. The list position is therefore what gets stored as order.
     */
    private List<Long> chargeOutputIds;
    private List<Long> diagnosisOutputIds;
    private List<EditTemplateOutput> templateOutputs;

    /**
     * The secondary sets only narrow matches. In isTriggeredByVisit a secondary set must also
     * share an id with the encounter, whether or not the matching primary set is configured.
     */
    private Set<Long> secondaryDiagnosisInputIds;
    private Set<Long> secondaryChargeInputIds;
    /**
     * These values are stored and returned unchanged, and no method here compares them with a
     * visit date.
     */
    private final long dateFrom;
    private final long dateTo;

    /**
     * Each collection is kept by reference, so later changes the caller makes to it are seen here.
     * The parameter order differs from the order createFromData reads the fields, so match
     * arguments by name rather than by stream position.
     */
    public Edit(final long id, final String shortName, final String description, final String whereToShowError, final long dateFrom, final long dateTo,
                final Set<Long> locationInputIds, final Set<Long> demographicsInputIds,
                final Set<Long> diagnosisInputIds, final List<Long> chargeOutputIds, final Set<Long> chargeInputIds,
                final Collection<EditAgeTrigger> ageTriggerInputs, final Collection<EditAnswerTrigger> answerTriggerInputs,
                final List<Long> diagnosisOutputIds, final List<EditTemplateOutput> templateOutputs,
                final Set<Long> secondaryDiagnosisInputIds, final Set<Long> secondaryChargeInputIds) {
        super();
        this.id = id;
        this.shortName = shortName;
        this.description = description;
        this.whereToShowError = whereToShowError;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.locationInputIds = locationInputIds;
        this.demographicsInputIds = demographicsInputIds;
        this.diagnosisInputIds = diagnosisInputIds;
        this.chargeInputIds = chargeInputIds;
        this.ageTriggerInputs = ageTriggerInputs;
        this.answerTriggerInputs = answerTriggerInputs;
        this.chargeOutputIds = chargeOutputIds;
        this.diagnosisOutputIds = diagnosisOutputIds;
        this.templateOutputs = templateOutputs;
        this.secondaryDiagnosisInputIds = secondaryDiagnosisInputIds;
        this.secondaryChargeInputIds = secondaryChargeInputIds;
    }

    /**
     * Reads one edit, and the stream must contain its fields in exactly this sequence. First come
     * an int id and three UTF strings. Then six int sets: location, demographics, diagnosis,
     * secondary diagnosis, charge and secondary charge. Then the age triggers, the answer trigger,
     * two longs for the dates, two int lists for the charge and diagnosis outputs, and the
     * template outputs. Reordering any read desynchronises every field after it, and a truncated
     * stream surfaces as the EOFException that DataInputStream throws.
     */
    public static final Edit createFromData(final DataInputStream dataInputStream) throws IOException {
        // The id arrives as a four-byte int widened to long, so this path cannot carry ids outside
        // the int range.
        final long readId = dataInputStream.readInt();
        final String shortName = dataInputStream.readUTF();
        final String description = dataInputStream.readUTF();
        final String whereToShowError = dataInputStream.readUTF();

        final Set<Long> locationInputIds = PMDUtils.readIntSetFromDataStreamAsLongs(dataInputStream);
        final Set<Long> demographicsInputIds = PMDUtils.readIntSetFromDataStreamAsLongs(dataInputStream);
        final Set<Long> diagnosisInputIds = PMDUtils.readIntSetFromDataStreamAsLongs(dataInputStream);
        final Set<Long> secondaryDiagnosisInputIds = PMDUtils.readIntSetFromDataStreamAsLongs(dataInputStream);
        final Set<Long> chargeInputIds = PMDUtils.readIntSetFromDataStreamAsLongs(dataInputStream);
        final Set<Long> secondaryChargeInputIds = PMDUtils.readIntSetFromDataStreamAsLongs(dataInputStream);
        final Collection<EditAgeTrigger> ageTriggerInputs = Edit.readAgeInputsFromDataStream(dataInputStream);
        final Collection<EditAnswerTrigger> answerTriggerInputs = Edit.readAnswerInputsFromDataStream(dataInputStream);

        // The dates sit after the trigger sections rather than after the strings, and the writer
        // of the stream must use the same position.
        final long dateFrom = dataInputStream.readLong();
        final long dateTo = dataInputStream.readLong();

        // Both output lists are read as int lists and widened. Unlike the input sets, they keep
        // their stream order.
        final List<Long> chargeOutputIds = PMDUtils.readIntListFromDataStreamAsLongs(dataInputStream);
        final List<Long> diagnosisOutputIds = PMDUtils.readIntListFromDataStreamAsLongs(dataInputStream);
        final List<EditTemplateOutput> templateOutputs = Edit.readTemplateOutputsFromDataStream(dataInputStream);

        return new Edit(readId, shortName, description, whereToShowError, dateFrom, dateTo, locationInputIds, demographicsInputIds, diagnosisInputIds, chargeOutputIds, chargeInputIds, ageTriggerInputs, answerTriggerInputs, diagnosisOutputIds, templateOutputs, secondaryDiagnosisInputIds, secondaryChargeInputIds);
    }

    /**
     * The section is a count followed by a long template id and a boolean required flag per item.
     * For example, a count of 2 reads int, long, boolean, long, boolean. A negative count makes
     * the ArrayList constructor throw IllegalArgumentException before any item is read.
     */
    private static final List<EditTemplateOutput> readTemplateOutputsFromDataStream(final DataInputStream dataInputStream) throws IOException {
        final int dependentItemsCount = dataInputStream.readInt();
        final List<EditTemplateOutput> returnList = new ArrayList<EditTemplateOutput>(dependentItemsCount);

        for (int i = 0; i < dependentItemsCount; i++) {
            final EditTemplateOutput templateOutputToAdd = new EditTemplateOutput();
            templateOutputToAdd.setTemplateId(dataInputStream.readLong());
            templateOutputToAdd.setIsRequired(dataInputStream.readBoolean());
            returnList.add(templateOutputToAdd);
        }

        return returnList;
    }

    /**
     * The section is a count followed by three ints per trigger: check type, minimum and maximum.
     * A count of zero or less skips the loop and returns an empty collection, unlike the template
     * reader, which fails on a negative count.
     */
    private static Collection<EditAgeTrigger> readAgeInputsFromDataStream(final DataInputStream dataInputStream) throws IOException {
        final Collection<EditAgeTrigger> returnCollection = new ArrayList<EditAgeTrigger>();

        final int dependentItemsCount = dataInputStream.readInt();

        for (int i = 0; i < dependentItemsCount; i++) {
            final int readCheckType = dataInputStream.readInt();
            final int minTrigger = dataInputStream.readInt();
            final int maxTrigger = dataInputStream.readInt();
            final EditAgeTrigger loadedTrigger = new EditAgeTrigger(readCheckType, minTrigger, maxTrigger);
            returnCollection.add(loadedTrigger);
        }

        return returnCollection;
    }

    private static Collection<EditAnswerTrigger> readAnswerInputsFromDataStream(final DataInputStream dataInputStream) throws IOException {
        //Note: currently only supporting a single answer trigger config.
        final Collection<EditAnswerTrigger> returnCollection = new ArrayList<EditAnswerTrigger>();

        final boolean hasAnswerTrigger = dataInputStream.readBoolean(); //flag tells whether an answer trigger follows in the stream
        // When the flag is false nothing more is read for this section, so the next bytes in the
        // stream must be the two date longs.
        if (hasAnswerTrigger) {
            final long readQuestionId = dataInputStream.readLong();
            final String requiredAnswerValue = dataInputStream.readUTF();
            final EditAnswerTrigger loadedTrigger = new EditAnswerTrigger(readQuestionId, requiredAnswerValue);
            returnCollection.add(loadedTrigger);
        }
        return returnCollection;
    }

    /**
     * When clearExistingEdits is false, any rows already stored for this id are deleted first.
     * Without that step the plain INSERT statements for the child tables would add duplicate rows
     * on a re-sync. When it is true no deletion happens here. Every SQL key looked up below must
     * exist in the BulkInserter's maps, because a missing key yields null and the first bind call
     * then throws NullPointerException.
     */
    public final void insertOrUpdateRecords(final BulkInserter bulkInserter, final boolean clearExistingEdits) throws SQLException {
        final Map<String, SQLiteStatement> compiledStatementMap = bulkInserter.getCompiledInsertStatements();

        final Map<String, SQLiteStatement> compiledSelectStatementMap = bulkInserter.getCompiledSelectStatements();
        final Map<String, SQLiteStatement> compiledDeleteMap = bulkInserter.getCompiledDeleteStatements();

        if (!clearExistingEdits) {
            //remove the existing records of this edit before inserting it again
            final SQLiteStatement selectStatement = compiledSelectStatementMap.get("SELECT COUNT(*) FROM edits WHERE id = ?");
            selectStatement.bindLong(1, getId());
            // simpleQueryForLong returns the single COUNT(*) value, so any value above zero means
            // a prior copy of this edit exists.
            final long existingEditCount = selectStatement.simpleQueryForLong();
            if (existingEditCount > 0) {
                // Removal is delegated to EditTableHelper.deleteEditAndExtras with the same
                // compiled delete map.
                deleteRecords(compiledDeleteMap);
            }
        }

        // INSERT OR REPLACE lets the main row overwrite a same-id row even when the delete step
        // above was skipped. The strings pass through PMDUtils.notNull because
        // SQLiteStatement.bindString rejects null.
        SQLiteStatement queryToExecute = compiledStatementMap.get("INSERT OR REPLACE INTO edits (id, shortName, description, whereToShowError, dateFrom, dateTo) VALUES (?, ?, ?, ?, ?, ?);");
        queryToExecute.bindLong(1, this.id);
        queryToExecute.bindString(2, PMDUtils.notNull(this.shortName));
        queryToExecute.bindString(3, PMDUtils.notNull(this.description));
        queryToExecute.bindString(4, PMDUtils.notNull(this.whereToShowError));
        queryToExecute.bindLong(5, this.dateFrom);
        queryToExecute.bindLong(6, this.dateTo);
        queryToExecute.executeInsert();

        // The input tables are written through insertList with the order flag false, keyed by this
        // edit's id.
        queryToExecute = compiledStatementMap.get("INSERT INTO editsInputLocations (editId, locationId) VALUES (?, ?);");
        PMDUtils.insertList(queryToExecute, this.locationInputIds, getId(), false);

        queryToExecute = compiledStatementMap.get("INSERT INTO editsInputDemographics (editId, demographic) VALUES (?, ?);");
        PMDUtils.insertList(queryToExecute, this.demographicsInputIds, getId(), false);

        queryToExecute = compiledStatementMap.get("INSERT INTO editsInputDiagnoses (editId, diagnosisId) VALUES (?, ?);");
        PMDUtils.insertList(queryToExecute, this.diagnosisInputIds, getId(), false);

        queryToExecute = compiledStatementMap.get("INSERT INTO editsInputCharges (editId, chargeId) VALUES (?, ?);");
        PMDUtils.insertList(queryToExecute, this.chargeInputIds, getId(), false);

        queryToExecute = compiledStatementMap.get("INSERT INTO Edits_In_ICD_Secondary (editId, diagnosisId, ICD_Code) VALUES (?, ?, ?);");
        PMDUtils.insertList(queryToExecute, this.secondaryDiagnosisInputIds, getId(), false);

        queryToExecute = compiledStatementMap.get("INSERT INTO Edits_In_CPT_Secondary (editId, chargeId, CPT_Code) VALUES (?, ?, ?);");
        PMDUtils.insertList(queryToExecute, this.secondaryChargeInputIds, getId(), false);

        // One compiled statement is reused for every trigger. All four parameters are rebound
        // before each executeInsert, so no value carries over from the previous row. A null
        // collection writes nothing.
        if (this.ageTriggerInputs != null) {
            for (final EditAgeTrigger ageTriggerToSave : this.ageTriggerInputs) {
                final SQLiteStatement ageInputQueryToExecute = compiledStatementMap.get("INSERT INTO editsInputAgeRanges (editId, typeOfCheck, minTrigger, maxTrigger) VALUES (?, ?, ?, ?);");
                ageInputQueryToExecute.bindLong(1, this.id);
                ageInputQueryToExecute.bindLong(2, ageTriggerToSave.getTypeOfCheck());
                ageInputQueryToExecute.bindLong(3, ageTriggerToSave.getMinimumTrigger());
                ageInputQueryToExecute.bindLong(4, ageTriggerToSave.getMaximumTrigger());
                ageInputQueryToExecute.executeInsert();
            }
        }

        if (this.answerTriggerInputs != null) {
            for (final EditAnswerTrigger answerTrigger : this.answerTriggerInputs) {
                // The answer value is bound without the notNull guard used for the main row, so
                // each trigger must carry a non-null answer.
                final SQLiteStatement answerQueryToExecute = compiledStatementMap.get("INSERT INTO editsInputAnswers (editId, questionId, answerValue) VALUES (?, ?, ?);");
                answerQueryToExecute.bindLong(1, this.id);
                answerQueryToExecute.bindLong(2, answerTrigger.getQuestionId());
                answerQueryToExecute.bindString(3, answerTrigger.getAnswerValue());
                answerQueryToExecute.executeInsert();
            }
        }

        // Both output tables include an order column and are written with the order flag true.
        queryToExecute = compiledStatementMap.get("INSERT INTO editsOutputCharges (editId, chargeId, chargeOrder) VALUES (?, ?, ?);");
        PMDUtils.insertList(queryToExecute, this.chargeOutputIds, getId(), true);

        queryToExecute = compiledStatementMap.get("INSERT INTO editsOutputDiagnoses (editId, diagnosisId, diagnosisOrder) VALUES (?, ?, ?);");
        PMDUtils.insertList(queryToExecute, this.diagnosisOutputIds, getId(), true);

        insertTemplateOutputs(compiledStatementMap);

        // Only after every row for this edit is written is its id registered with the BulkInserter
        // through addToCleanupExtraRecordsAfterAllOrNothingSync.
        bulkInserter.addToCleanupExtraRecordsAfterAllOrNothingSync(this.id);
    }

    /**
     * Writes one row per template output, with templateOrder counting from 1 in list order and
     * isRequired stored as 1 or 0. For example, outputs A, B and C become orders 1, 2 and 3. A
     * null or empty list skips even the statement lookup.
     */
    private void insertTemplateOutputs(final Map<String, SQLiteStatement> compiledStatementMap) {
        if (this.templateOutputs != null && !this.templateOutputs.isEmpty()) {
            long orderIndex = 1;
            final SQLiteStatement templateStatement = compiledStatementMap.get("INSERT INTO editsOutputTemplates (editId, templateId, isRequired, templateOrder) VALUES (?, ?, ?, ?);");
            for (final EditTemplateOutput templateOutputToAdd : this.templateOutputs) {
                templateStatement.bindLong(1, getId());
                templateStatement.bindLong(2, templateOutputToAdd.getTemplateId());
                templateStatement.bindLong(3, templateOutputToAdd.isRequired() ? 1 : 0);
                templateStatement.bindLong(4, orderIndex);
                templateStatement.executeInsert();

                orderIndex++;
            }
        }
    }

    /**
     * Any statements EditTableHelper needs must be present in the supplied map.
     */
    public final void deleteRecords(final Map<String, SQLiteStatement> compiledDeleteStatements) {
        EditTableHelper.deleteEditAndExtras(getId(), compiledDeleteStatements);
    }

    /**
     * NotImplementedException is an unchecked exception, so a call through the DatabaseInsertable
     * type fails at runtime rather than at compile time.
     */
    @Override
    public final void prepareInsertQuery(final SQLiteStatement insertStatement) {
        throw new NotImplementedException("prepareInsertQuery should never be called on Edit object - use insertOrUpdateRecords instead.");
    }

    @Override
    public final void prepareDeleteQuery(final SQLiteStatement deleteStatement) {
        throw new NotImplementedException("prepareDeleteQuery should never be called on Edit object - use deleteRecords instead.");
    }

    @Override
    public final long getId() {
        return this.id;
    }

    public final String getShortName() {
        return this.shortName;
    }

    /**
     * When output templates exist, the message is a generic required-fields string from resources.
     * Otherwise it is the short name.
     */
    public String getWarningLabel(final Context context) {
        String warningTextToDisplay;

        if (getOutputTemplates() != null && !getOutputTemplates().isEmpty()) {
            //we have a template window to display -- so the error popup should actually provide info about
            //the question fields that are blocking the save.
            warningTextToDisplay = context.getString(R.string.save_error_required_fields);
        } else {
            warningTextToDisplay = this.shortName;
        }

        return warningTextToDisplay;
    }

    public final String getLongDescription() {
        return this.description;
    }

    /**
     * The string constant is the receiver of equals, so a null key falls through safely. For
     * example, "patient" maps to demographics_bar_container, and null or any unlisted value maps
     * to sync_error.
     */
    public final int getWhereToShowErrorResourceId() {
        if ("referring".equals(this.whereToShowError)) {
            return R.id.visit_button_visit_referring;
        } else if ("patient".equals(this.whereToShowError)) {
            return R.id.demographics_bar_container;
        }
        return R.id.sync_error;
    }

    public final long getDateFrom() {
        return dateFrom;
    }

    public final long getDateTo() {
        return dateTo;
    }

    /**
     * Reads columns 0 to 5 as id, short name, description, where-to-show key, date from and date
     * to, and the query must select them in that order. Every collection stays null. Until the
     * setters fill them, isTriggeredByVisit returns true for any visit, and getVisitSatisfaction
     * returns an invalid result, because isSatisfiedByVisit finds no outputs and returns false.
     */
    public static final Edit createFromCursor(final Cursor cursor) {
        final long id = cursor.getLong(0);
        final String shortName = cursor.getString(1);
        final String description = cursor.getString(2);
        final String whereToShowError = cursor.getString(3);
        final long dateFrom = cursor.getLong(4);
        final long dateTo = cursor.getLong(5);

        return new Edit(id, shortName, description, whereToShowError, dateFrom, dateTo, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * The setters below replace whole collections by reference. They are the only way to give a
     * cursor-built instance its inputs and outputs.
     */
    public final Set<Long> getInputLocationIds() {
        return this.locationInputIds;
    }

    public final void setInputLocationIds(final Set<Long> locationIds) {
        this.locationInputIds = locationIds;
    }

    public final Set<Long> getInputDemographicsIds() {
        return this.demographicsInputIds;
    }

    public final void setInputDemographicsIds(final Set<Long> demographicsIds) {
        this.demographicsInputIds = demographicsIds;
    }

    public final Set<Long> getInputDiagnosisIds() {
        return this.diagnosisInputIds;
    }

    public final void setInputDiagnosisIds(final Set<Long> diagnosisIds) {
        this.diagnosisInputIds = diagnosisIds;
    }

    public final Set<Long> getInputChargeIds() {
        return this.chargeInputIds;
    }

    public final void setInputChargeIds(final Set<Long> chargeIds) {
        this.chargeInputIds = chargeIds;
    }

    public Collection<EditAgeTrigger> getInputAgeTriggers() {
        return ageTriggerInputs;
    }

    public void setInputAgeTriggers(final Collection<EditAgeTrigger> ageTriggers) {
        this.ageTriggerInputs = ageTriggers;
    }

    public Collection<EditAnswerTrigger> getInputAnswerTriggers() {
        return answerTriggerInputs;
    }

    public void setInputAnswerTriggers(final Collection<EditAnswerTrigger> answerTriggers) {
        this.answerTriggerInputs = answerTriggers;
    }

    public final List<Long> getOutputChargeIds() {
        return this.chargeOutputIds;
    }

    public final void setOutputChargeIds(final List<Long> chargeOutputIds) {
        this.chargeOutputIds = chargeOutputIds;
    }

    public final List<Long> getOutputDiagnosisIds() {
        return this.diagnosisOutputIds;
    }

    public final void setOutputDiagnosisIds(final List<Long> diagnosisOutputIds) {
        this.diagnosisOutputIds = diagnosisOutputIds;
    }

    public List<EditTemplateOutput> getOutputTemplates() {
        return templateOutputs;
    }

    /**
     * Replaces the list of template outputs, which isSatisfiedByVisit and getWarningLabel both
     * check first.
     */
    public void setOutputTemplateIds(final List<EditTemplateOutput> templateIds) {
        this.templateOutputs = templateIds;
    }

    public final Set<Long> getSecondaryDiagnosisIds() {
        return secondaryDiagnosisInputIds;
    }

    public final void setSecondaryDiagnosisIds(final Set<Long> secondaryDiagnosisIds) {
        this.secondaryDiagnosisInputIds = secondaryDiagnosisIds;
    }

    public final Set<Long> getSecondaryChargeIds() {
        return secondaryChargeInputIds;
    }

    public final void setSecondaryChargeId(final Set<Long> secondaryChargeIds) {
        this.secondaryChargeInputIds = secondaryChargeIds;
    }

    /**
     * Delegates with requireDirty false, so required templates that are not displayed are always
     * checked against stored answers.
     */
    public EditValidationResult getVisitSatisfaction(final long patientId, final long visitId, final List<Long> encounterChargeIds, final List<Long> encounterDiagnosisIds, final TemplateAndDocumentLayout layout, final Context context) {
        return getVisitSatisfaction(patientId, visitId, encounterChargeIds, encounterDiagnosisIds, layout, false, context);
    }

    /**
     * When isSatisfiedByVisit returns true, getFieldSatisfaction still runs and can report a
     * displayed question that cannot be saved. When it returns false, the result is invalid with
     * the warning label, the target view id and no container. For example, with chargeOutputIds
     * {10} and encounter charges [7], containsAny is false, so the result is invalid with the
     * short name, provided no templates are set.
     */
    public EditValidationResult getVisitSatisfaction(final long patientId, final long visitId, final List<Long> encounterChargeIds, final List<Long> encounterDiagnosisIds, final TemplateAndDocumentLayout layout, final boolean requireDirty, final Context context) {
        final boolean showEditAsViolated = isSatisfiedByVisit(patientId, visitId, encounterChargeIds, encounterDiagnosisIds, layout, requireDirty, context);
        //We need to look for a blocking field here if nothing else is violated, so we don't simply
        //      rely on some other reason to show the popup to get called.
        if (showEditAsViolated) {
            return getFieldSatisfaction(patientId, visitId, encounterChargeIds, encounterDiagnosisIds, layout, context);
        } else {
            return EditValidationResult.forInvalid(getWarningLabel(context), getWhereToShowErrorResourceId(), null);
        }
    }

    /**
     * A null layout counts as valid. Otherwise, for each output template on screen, the first
     * displayed question that layout.isQuestionSaveable rejects becomes the invalid result. That
     * result carries the question's own error text, the sync_error view and the container.
     * Templates are checked in list order, whether or not they are required.
     */
    private EditValidationResult getFieldSatisfaction(final long patientId,
                                                      final long visitId, final List<Long> encounterChargeIds,
                                                      final List<Long> encounterDiagnosisIds, final TemplateAndDocumentLayout layout, final Context context) {

        if (layout == null) {
            return EditValidationResult.forValid();
        } else {
            if (getOutputTemplates() != null) {
                for (final EditTemplateOutput templateToSave : getOutputTemplates()) {
                    if (layout.isTemplateBeingDisplayed(templateToSave.getTemplateId())) {
                        final Collection<QuestionContainer> containers = layout.getDisplayedQuestionsForTemplate(templateToSave.getTemplateId());
                        for (final QuestionContainer container : containers) {
                            if (!layout.isQuestionSaveable(container)) {
                                return EditValidationResult.forInvalid(container.getUnsaveableDisplayError(context), R.id.sync_error, container);
                            }
                        }
                    }
                }
            }
        }
        return EditValidationResult.forValid();
    }

    /**
     * Only the first configured category decides, in the order templates, then charges, then
     * diagnoses. A non-empty template list returns immediately. A charge or diagnosis comparison
     * runs only when both the edit's list and the encounter's list are non-empty. For example,
     * with charge outputs {5} but an empty encounter charge list, the decision falls through to
     * the diagnoses. If nothing applies, the result is false.
     */
    private final boolean isSatisfiedByVisit(final long patientId, final long visitId, final List<Long> encounterChargeIds, final List<Long> encounterDiagnosisIds, final TemplateAndDocumentLayout layout, final boolean requireDirty, final Context context) {
        if (getOutputTemplates() != null && !getOutputTemplates().isEmpty()) {
            return areAllRequiredQuestionsAnswered(patientId, visitId, layout, requireDirty, context);
        }
        if (getOutputChargeIds() != null && !getOutputChargeIds().isEmpty() &&
                encounterChargeIds != null && !encounterChargeIds.isEmpty()) {
            return CollectionUtils.containsAny(getOutputChargeIds(), encounterChargeIds);
        }
        if (getOutputDiagnosisIds() != null && !getOutputDiagnosisIds().isEmpty() &&
                encounterDiagnosisIds != null && !encounterDiagnosisIds.isEmpty()) {
            return CollectionUtils.containsAny(getOutputDiagnosisIds(), encounterDiagnosisIds);
        }
        return false;
    }

    /**
     * Only required templates are examined. A template shown in the layout is judged by its
     * on-screen answers. Otherwise the stored answers for this patient and visit are loaded
     * through DatabaseHelper. Returns false on the first template with a missing answer, and true
     * when none fail or none are required.
     */
    private boolean areAllRequiredQuestionsAnswered(final long patientId, final long visitId, final TemplateAndDocumentLayout layout, final boolean requireDirty, final Context context) {
        for (final EditTemplateOutput template : getOutputTemplates()) {
            if (template.isRequired()) {
                if (layout != null && layout.isTemplateBeingDisplayed(template.getTemplateId())) {
                    if (!layout.doAllQuestionsHaveAnswers(template.getTemplateId())) {
                        return false; //it's displayed, so the on-screen answers are checked
                    }
                } else {
                    // When requireDirty is set and the layout holds unsaved answers for a template
                    // that is not displayed, the stored-answer check is skipped for that template.
                    // With a null layout this value is always false, so every required template
                    // goes to the database.
                    final boolean confirmedEmpty = requireDirty && layout != null && layout.hasDirtyAnswers(template.getTemplateId());
                    if (!confirmedEmpty && !DatabaseHelper.get().getTemplates().getTemplate(template.getTemplateId(), context).doAllQuestionsHaveAnswers(context, patientId, visitId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A PCP or referral id of zero or less counts as absent. The two sex rules read isMale, and
     * the two age rules do not fire when the date of birth is unknown.
     */
    private final boolean canEditApplyToVisitBasedOnDemographicCheck(final long recordedDemographic, final Patient patient, final long referringId) {
        //Note: this method returns true if violated, because it's used with an exists... check.
        boolean isViolated = false;

        if (recordedDemographic == Edit.DEMOGRAPHIC_PCP_REQUIRED) {
            isViolated = patient.getPcpId() <= 0;
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_REFERRAL_REQUIRED) {
            isViolated = referringId <= 0;
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_DOB) {
            isViolated = patient.getDob() == null;
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_ADMIT_DATE) {
            isViolated = patient.getAdmitDate() == null;
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_MUST_BE_MALE) {
            isViolated = !patient.isMale();
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_MUST_BE_FEMALE) {
            isViolated = patient.isMale();
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_MUST_BE_UNDER_65) {
            final LocalDate patientDob = patient.getDob();
            if (patientDob == null) {
                isViolated = false;
            } else {
                // The age is the whole-year difference from the profile calendar. A difference of
                // 64 passes the under-65 rule, while 65 violates it. The 65-or-older rule below is
                // the exact opposite at the same boundary.
                isViolated = PMDUtils.getYearDifference(PMDUtils.getProfileCalendar(), patientDob) >= 65;
            }
        } else if (recordedDemographic == Edit.DEMOGRAPHIC_MUST_BE_65_OR_OLDER) {
            final LocalDate patientDob = patient.getDob();
            if (patientDob == null) {
                isViolated = false;
            } else {
                isViolated = PMDUtils.getYearDifference(PMDUtils.getProfileCalendar(), patientDob) < 65;
            }
        }

        return isViolated;
    }

    /**
     * The sections run in order: location, demographics, diagnoses, secondary diagnoses, charges,
     * secondary charges, age and answers. Each configured section must pass, and the first failure
     * returns false. A null or empty section is skipped, so an edit with no inputs triggers on
     * every visit. patient is dereferenced by the age and answer sections and by most demographic
     * codes, so it must be non-null when those are configured.
     */
    public final boolean isTriggeredByVisit(final long locationId, final Patient patient, final long visitId, final long referringId, final List<Long> encounterDiagnosisIds, final List<Long> encounterChargeIds, final LocalDate visitDate, final TemplateAndDocumentLayout layout, final Context context) {
        //Location ids etc. are NOT referenced as the parent model objects themselves;
        //  only required values/IDs are passed in.

        //These are broken into IF statements because the relationship is "these non-empty rules
        //  which are added on top of each other".

        //LOCATIONS check
        if (getInputLocationIds() != null && !getInputLocationIds().isEmpty()) {
            // The long argument is autoboxed to Long, so contains compares by value against the
            // stored ids.
            if (!getInputLocationIds().contains(locationId)) {
                return false;
            }
        }

        //DEMOGRAPHICS check
        if (getInputDemographicsIds() != null && !getInputDemographicsIds().isEmpty()) {
            boolean foundViolatedDemographic = false;
            for (final Long recordedDemographic : getInputDemographicsIds()) {
                // The helper returns true when the condition is violated, so the edit triggers
                // when any listed demographic condition is violated.
                if (canEditApplyToVisitBasedOnDemographicCheck(recordedDemographic, patient, referringId)) {
                    foundViolatedDemographic = true;
                    break;
                }
            }
            if (!foundViolatedDemographic) {
                return false;
            }
        }

        //DIAGNOSES check
        if (getInputDiagnosisIds() != null && !getInputDiagnosisIds().isEmpty()) {
            // A null encounter list fails this section. An empty list also fails, because
            // containsAny then finds nothing.
            if (encounterDiagnosisIds == null) {
                return false;
            } else {
                //see if an ICD primary/secondary restriction applies
                if (CollectionUtils.containsAny(getInputDiagnosisIds(), encounterDiagnosisIds)) {
                    //there's a primary diag ID that is present, so the secondary diag ids decide
                    if (getSecondaryDiagnosisIds() == null || getSecondaryDiagnosisIds().isEmpty()) {
                        //Primary diag IDs are included; no secondary diag ID's are required, so we're good.
                    } else {
                        //Primary diag IDs are included AND secondary diag IDs are required
                        if (!CollectionUtils.containsAny(getSecondaryDiagnosisIds(), encounterDiagnosisIds)) {
                            //no match on secondary ICD's, so return false for didn't match this edit
                            return false;
                        }
                    }
                } else {
                    //secondary ids are irrelevant (since none of the encounterDiagnosisIds to check are primary!).
                    return false;
                }
            }
        }
        // This runs even when no primary diagnoses are configured, so a secondary-only edit still
        // requires one of these ids. For example, with secondary {3}, an encounter of [3] passes
        // and [4] returns false. With primary {1, 2} and secondary {7}, [2, 7] passes and [2]
        // fails.
        if (getSecondaryDiagnosisIds() != null && !getSecondaryDiagnosisIds().isEmpty()) {
            //only use secondary diag IDs if previous check (primary diag ID's check) did not exit early
            if (encounterDiagnosisIds == null) {
                return false;
            } else {
                if (!CollectionUtils.containsAny(getSecondaryDiagnosisIds(), encounterDiagnosisIds)) {
                    return false;
                }
            }
        }

        //CHARGES check
        if (getInputChargeIds() != null && !getInputChargeIds().isEmpty()) {
            //NOTE: these checks are very similar to the diagnoses input checks.
            if (encounterChargeIds == null) {
                return false;
            } else {
                //see if a CPT primary/secondary restriction applies
                if (CollectionUtils.containsAny(getInputChargeIds(), encounterChargeIds)) {
                    //there's a primary charge ID that is present, so the secondary charge ids decide
                    if (getSecondaryChargeIds() == null || getSecondaryChargeIds().isEmpty()) {
                        //Primary charge IDs are included; no secondary charge ID's are required, so we're good.
                    } else {
                        //Primary charge IDs are included AND secondary charge IDs are required
                        if (!CollectionUtils.containsAny(getSecondaryChargeIds(), encounterChargeIds)) {
                            //no match on secondary CPT's, so return false for didn't match this edit
                            return false;
                        }
                    }
                } else {
                    //secondary ids are irrelevant (since none of the encounterChargeIds to check are primary!)
                    return false;
                }
            }
        }
        // Mirrors the secondary diagnosis rule for charges. For example, with primary {20} and
        // secondary {30}, charges [20, 30] pass and [20] fail.
        if (getSecondaryChargeIds() != null && !getSecondaryChargeIds().isEmpty()) {
            //only use secondary charge IDs if previous check (primary charge ID's check) did not exit early
            if (encounterChargeIds == null) {
                return false;
            } else {
                if (!CollectionUtils.containsAny(getSecondaryChargeIds(), encounterChargeIds)) {
                    return false;
                }
            }
        }

        //AGE trigger(s) check
        if (getInputAgeTriggers() != null && !getInputAgeTriggers().isEmpty()) {
            // Any single matching trigger satisfies this section. Each trigger gets the patient's
            // date of birth, which may be null, together with the visit date.
            boolean foundAgeMatch = false;
            for (final EditAgeTrigger ageTrigger : getInputAgeTriggers()) {
                if (ageTrigger.appliesTo(patient.getDob(), visitDate)) {
                    foundAgeMatch = true;
                    break;
                }
            }
            if (!foundAgeMatch) {
                return false;
            }
        }

        //ANSWERS check
        if (getInputAnswerTriggers() != null && !getInputAnswerTriggers().isEmpty()) {
            // Any single matching answer trigger satisfies this section. The patient id comes from
            // the Patient object, while the visit id and layout are passed through unchanged.
            boolean foundAnswerMatch = false;
            for (final EditAnswerTrigger answerTrigger : getInputAnswerTriggers()) {
                if (answerTrigger.appliesTo(patient.getId(), visitId, layout, context)) {
                    foundAnswerMatch = true;
                    break;
                }
            }
            if (!foundAnswerMatch) {
                return false;
            }
        }

        //Note: output conditions are checked separately using getVisitSatisfaction.

        return true;
    }
}
