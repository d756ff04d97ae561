/*
 * Stores edit rules in SQLite and serves them from a memory cache. The data lives in a main edits
 * table keyed by id, plus eleven side tables that each hold one kind of input condition, output
 * list or secondary code per edit, linked by an editId column. The schema is built by onCreate or
 * extended by the upgrade methods. Writes go through the insert, count and delete statement lists
 * handed to BulkInserter, and deleteEditAndExtras removes one edit from all twelve tables.
 * refreshCache reads every edit row, adds a built-in edit, then has populateExtrasForEdits fill
 * each edit's collections with one query per side table, before publishing the list that getList
 * returns under a shared lock.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Edit;
import com.fenrolio.android.data.EditAgeTrigger;
import com.fenrolio.android.data.EditAnswerTrigger;
import com.fenrolio.android.data.EditTemplateOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every SQL statement is concatenated once, at class initialization, from the column and table
 * constants below. Renaming a constant rewrites every statement that uses it, but tables already
 * on a device keep their old names, so a rename needs a matching schema change.
 */
public final class EditTableHelper implements TableHelper<Edit> {
    /**
     * The main table's key column is spelled id directly in its statements, not through
     * COLUMN_EDIT_ID. The same holds for shortName and description. Those literals and these
     * constants must be kept in step by hand.
     */
    private static final String EDITS_TABLE_NAME = "edits";
    private static final String COLUMN_EDIT_ID = "editId";
    private static final String COLUMN_SHORT_NAME = "shortName";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_WHERE_TO_SHOW_ERROR = "whereToShowError";
    /**
     * Both date columns are INTEGER. Rows present when upgradeToSupportEditDates runs get 0 from
     * the ALTER defaults. Tables built by onCreate declare no default, so a row holds whatever the
     * insert binds there.
     */
    private static final String COLUMN_DATE_FROM = "dateFrom";
    private static final String COLUMN_DATE_TO = "dateTo";

    private static final String EDIT_INPUT_LOCATIONS_TABLE_NAME = "editsInputLocations";
    private static final String EDIT_INPUT_LOCATIONS_COLUMN_LOCATION_ID = "locationId";

    private static final String EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME = "editsInputDemographics";
    private static final String EDIT_INPUT_DEMOGRAPHICS_COLUMN_DEMOGRAPHIC = "demographic";

    private static final String EDIT_INPUT_DIAGNOSES_TABLE_NAME = "editsInputDiagnoses";
    private static final String EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID = "diagnosisId";

    private static final String EDIT_INPUT_CHARGES_TABLE_NAME = "editsInputCharges";
    private static final String EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID = "chargeId";

    private static final String EDIT_INPUT_AGE_RANGES_TABLE_NAME = "editsInputAgeRanges";
    private static final String EDIT_INPUT_AGE_RANGES_COLUMN_TYPE_OF_CHECK = "typeOfCheck";
    /**
     * The columns are stored under the short names minTrigger and maxTrigger; only the constant
     * names are long.
     */
    private static final String EDIT_INPUT_AGE_RANGES_COLUMN_MIN_NUMBER_TRIGGERING =
            "minTrigger";
    private static final String EDIT_INPUT_AGE_RANGES_COLUMN_MAX_NUMBER_TRIGGERING =
            "maxTrigger";

    private static final String EDIT_INPUT_ANSWERS_TABLE_NAME = "editsInputAnswers";
    /**
     * answerValue is declared collate nocase, so SQL comparisons on that column ignore ASCII
     * letter case. Each row is read back as one EditAnswerTrigger built from questionId and
     * answerValue.
     */
    private static final String EDIT_INPUT_ANSWERS_COLUMN_QUESTION_ID = "questionId";
    private static final String EDIT_INPUT_ANSWERS_COLUMN_ANSWER_VALUE = "answerValue";

    private static final String EDIT_OUTPUT_CHARGES_TABLE_NAME = "editsOutputCharges";
    private static final String EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ID = "chargeId";
    /**
     * The order columns are only used to sort: each output select orders by them, and no handler
     * reads the order value itself.
     */
    private static final String EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ORDER = "chargeOrder";

    private static final String EDIT_OUTPUT_DIAGNOSES_TABLE_NAME = "editsOutputDiagnoses";
    private static final String EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID = "diagnosisId";
    private static final String EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ORDER = "diagnosisOrder";

    private static final String EDIT_OUTPUT_TEMPLATES_TABLE_NAME = "editsOutputTemplates";
    private static final String EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ID = "templateId";
    private static final String EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ORDER = "templateOrder";
    private static final String EDIT_OUTPUT_TEMPLATES_COLUMN_IS_REQUIRED = "isRequired";

    /**
     * Each row in the two secondary tables carries a TEXT code in addition to the numeric id.
     * Their indexes pair editId with the code rather than with the id. populateExtrasForEdits
     * reads back only editId and the numeric id.
     */
    private static final String EDITS_IN_SECONDARY_ICD_TABLE = "Edits_In_ICD_Secondary";
    private static final String EDITS_IN_SECONDARY_ICD_CODE = "ICD_Code";
    private static final String EDITS_IN_SECONDARY_CPT_TABLE = "Edits_In_CPT_Secondary";
    private static final String EDITS_IN_SECONDARY_CPT_CODE = "CPT_Code";

    /**
     * Bound positionally in the column order editId, diagnosisId, ICD_Code.
     */
    public static final String SQL_EDIT_SECONDARY_ICD_INSERT =
            "INSERT INTO " + EDITS_IN_SECONDARY_ICD_TABLE
                    + " (" + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + ", "
                    + EDITS_IN_SECONDARY_ICD_CODE
                    + ") VALUES (?, ?, ?);";
    /**
     * The WHERE clause spells editId literally rather than using COLUMN_EDIT_ID, so renaming that
     * constant would not change this statement.
     */
    public static final String SQL_EDIT_INPUT_SECONDARY_DIAGNOSES_DELETE =
            "DELETE FROM " + EDITS_IN_SECONDARY_ICD_TABLE + " WHERE editId = ?";

    public static final String SQL_EDIT_SECONDARY_CPT_INSERT =
            "INSERT INTO " + EDITS_IN_SECONDARY_CPT_TABLE
                    + " (" + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID + ", "
                    + EDITS_IN_SECONDARY_CPT_CODE
                    + ") VALUES (?, ?, ?);";
    public static final String SQL_EDIT_INPUT_SECONDARY_CHARGES_DELETE =
            "DELETE FROM " + EDITS_IN_SECONDARY_CPT_TABLE + " WHERE editId = ?";

    /**
     * id INTEGER PRIMARY KEY makes id an alias of the SQLite rowid, so each id appears at most
     * once. SQL_EDIT_INSERT's INSERT OR REPLACE depends on this key to overwrite an edit that
     * arrives again under the same id.
     */
    private static final String SQL_EDIT_CREATE = "CREATE TABLE " + EDITS_TABLE_NAME + " ("
            + "id INTEGER PRIMARY KEY,"
            + "shortName TEXT,description TEXT,"
            + COLUMN_WHERE_TO_SHOW_ERROR
            + " TEXT,"
            + COLUMN_DATE_FROM
            + " INTEGER,"
            + COLUMN_DATE_TO
            + " INTEGER"
            + "); ";
    /**
     * Side tables have no key or uniqueness constraint, so the same editId and locationId pair can
     * be stored twice. The location loader merges such repeats because it collects ids in a
     * HashSet.
     */
    private static final String SQL_EDIT_INPUT_LOCATIONS_CREATE =
            "CREATE TABLE " + EDIT_INPUT_LOCATIONS_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_INPUT_LOCATIONS_COLUMN_LOCATION_ID + " INTEGER);";
    private static final String SQL_EDIT_INPUT_DEMOGRAPHICS_CREATE =
            "CREATE TABLE " + EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_INPUT_DEMOGRAPHICS_COLUMN_DEMOGRAPHIC + " INTEGER);";
    private static final String SQL_EDIT_INPUT_DIAGNOSES_CREATE =
            "CREATE TABLE " + EDIT_INPUT_DIAGNOSES_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + " INTEGER);";
    private static final String SQL_EDIT_INPUT_CHARGES_CREATE =
            "CREATE TABLE " + EDIT_INPUT_CHARGES_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID + " INTEGER);";
    /**
     * One row per age trigger. Its three integers are passed to EditAgeTrigger in the order
     * typeOfCheck, min, max.
     */
    private static final String SQL_EDIT_INPUT_AGE_RANGES_CREATE =
            "CREATE TABLE " + EDIT_INPUT_AGE_RANGES_TABLE_NAME + " ("
                    + COLUMN_EDIT_ID
                    + " INTEGER, "
                    + EDIT_INPUT_AGE_RANGES_COLUMN_TYPE_OF_CHECK + " INTEGER, "
                    + EDIT_INPUT_AGE_RANGES_COLUMN_MIN_NUMBER_TRIGGERING + " INTEGER, "
                    + EDIT_INPUT_AGE_RANGES_COLUMN_MAX_NUMBER_TRIGGERING + " INTEGER);";
    /**
     * No order column here, so answer triggers come back in whatever order SQLite returns the
     * rows.
     */
    private static final String SQL_EDIT_INPUT_ANSWERS_CREATE =
            "CREATE TABLE " + EDIT_INPUT_ANSWERS_TABLE_NAME + " ("
                    + COLUMN_EDIT_ID
                    + " INTEGER, "
                    + EDIT_INPUT_ANSWERS_COLUMN_QUESTION_ID + " INTEGER, "
                    + EDIT_INPUT_ANSWERS_COLUMN_ANSWER_VALUE + " TEXT collate nocase);";
    /**
     * Output tables carry an order column next to each id, so their loaders can build ordered
     * lists instead of sets.
     */
    private static final String SQL_EDIT_OUTPUT_CHARGES_CREATE =
            "CREATE TABLE " + EDIT_OUTPUT_CHARGES_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ID + " INTEGER,"
                    + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ORDER + " INTEGER);";
    private static final String SQL_EDIT_OUTPUT_DIAGNOSES_CREATE =
            "CREATE TABLE " + EDIT_OUTPUT_DIAGNOSES_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + " INTEGER,"
                    + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ORDER + " INTEGER);";
    /**
     * isRequired comes before templateOrder here, whereas the upgrade path appends isRequired with
     * ALTER TABLE after templateOrder. Every statement names its columns, so this difference in
     * physical column order does not change any result.
     */
    private static final String SQL_EDIT_OUTPUT_TEMPLATES_CREATE =
            "CREATE TABLE " + EDIT_OUTPUT_TEMPLATES_TABLE_NAME
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ID + " INTEGER,"
                    + EDIT_OUTPUT_TEMPLATES_COLUMN_IS_REQUIRED + " INTEGER,"
                    + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ORDER + " INTEGER);";

    /**
     * The secondary ICD table reuses the diagnosisId column name from the input diagnoses table,
     * and SQL_EDIT_SECONDARY_ICD_SELECT reads it by that same constant.
     */
    private static final String SQL_EDIT_SECONDARY_ICD_CREATE =
            "CREATE TABLE " + EDITS_IN_SECONDARY_ICD_TABLE
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + " INTEGER,"
                    + EDITS_IN_SECONDARY_ICD_CODE + " TEXT);";
    private static final String SQL_EDIT_SECONDARY_CPT_CREATE =
            "CREATE TABLE " + EDITS_IN_SECONDARY_CPT_TABLE
                    + " (" + COLUMN_EDIT_ID + " INTEGER,"
                    + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID + " INTEGER,"
                    + EDITS_IN_SECONDARY_CPT_CODE + " TEXT);";

    /**
     * Each index leads with editId, which serves both the editId IN lookups and the editId = ?
     * deletes. For the two-column side tables the index also holds the other column, so SQLite can
     * answer their selects from the index alone.
     */
    private static final String SQL_EDIT_INPUT_LOCATIONS_CREATE_INDEX =
            "CREATE INDEX IndexInputLocationsByEditId ON "
                    + EDIT_INPUT_LOCATIONS_TABLE_NAME
                    + "(" + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_LOCATIONS_COLUMN_LOCATION_ID + "); ";
    private static final String SQL_EDIT_INPUT_DEMOGRAPHICS_CREATE_INDEX =
            "CREATE INDEX IndexInputDemographicsByEditId ON "
                    + EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME
                    + "(" + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_DEMOGRAPHICS_COLUMN_DEMOGRAPHIC + "); ";
    private static final String SQL_EDIT_INPUT_DIAGNOSES_CREATE_INDEX =
            "CREATE INDEX IndexInputDiagnosesByEditId ON "
                    + EDIT_INPUT_DIAGNOSES_TABLE_NAME
                    + "(" + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + "); ";
    private static final String SQL_EDIT_INPUT_CHARGES_CREATE_INDEX =
            "CREATE INDEX IndexInputChargesByEditId ON "
                    + EDIT_INPUT_CHARGES_TABLE_NAME
                    + "(" + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID + "); ";
    /**
     * The age-range index holds typeOfCheck but not min or max, so the select still reads those
     * two from the table rows.
     */
    private static final String SQL_EDIT_INPUT_AGE_RANGES_CREATE_INDEX =
            "CREATE INDEX IndexInputAgeRangesByEditId ON "
                    + EDIT_INPUT_AGE_RANGES_TABLE_NAME + " ("
                    + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_AGE_RANGES_COLUMN_TYPE_OF_CHECK + "); ";
    /**
     * Pairs editId with questionId. answerValue is not in the index, so the answers select reads
     * it from the table rows.
     */
    private static final String SQL_EDIT_INPUT_ANSWERS_CREATE_INDEX =
            "CREATE INDEX IndexInputAnswersByEditId ON "
                    + EDIT_INPUT_ANSWERS_TABLE_NAME + " ("
                    + COLUMN_EDIT_ID + ", "
                    + EDIT_INPUT_ANSWERS_COLUMN_QUESTION_ID + "); ";
    private static final String SQL_EDIT_OUTPUT_CHARGES_CREATE_INDEX =
            "CREATE INDEX IndexOutputChargesByEditId ON "
                    + EDIT_OUTPUT_CHARGES_TABLE_NAME
                    + "(" + COLUMN_EDIT_ID + ", "
                    + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ID + "); ";
    private static final String SQL_EDIT_OUTPUT_DIAGNOSES_CREATE_INDEX =
            "CREATE INDEX IndexOutputDiagnosesByEditId ON "
                    + EDIT_OUTPUT_DIAGNOSES_TABLE_NAME
                    + "("
                    + COLUMN_EDIT_ID + ", "
                    + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + ");";
    private static final String SQL_EDIT_OUTPUT_TEMPLATES_CREATE_INDEX =
            "CREATE INDEX IndexOutputTemplatesByEditId ON "
                    + EDIT_OUTPUT_TEMPLATES_TABLE_NAME
                    + "("
                    + COLUMN_EDIT_ID + ", "
                    + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ID + ");";

    /**
     * Pairs editId with the TEXT code column while the loader selects the numeric id. Lookups by
     * editId still use the index through its leading column.
     */
    private static final String SQL_EDIT_SECONDARY_ICD_INDEX =
            "CREATE INDEX IndexSecondaryICDEdit ON "
                    + EDITS_IN_SECONDARY_ICD_TABLE
                    + "("
                    + COLUMN_EDIT_ID + ", "
                    + EDITS_IN_SECONDARY_ICD_CODE + "); ";
    private static final String SQL_EDIT_SECONDARY_CPT_INDEX =
            "CREATE INDEX IndexSecondaryCPTEdit ON "
                    + EDITS_IN_SECONDARY_CPT_TABLE
                    + "("
                    + COLUMN_EDIT_ID + ", "
                    + EDITS_IN_SECONDARY_CPT_CODE + "); ";

    /**
     * INSERT OR REPLACE on the id key replaces a re-sent edit's main row. The side-table inserts
     * are plain INSERTs, so unless that edit's side rows are deleted first, the old ones stay next
     * to the new.
     */
    public static final String SQL_EDIT_INSERT = "INSERT OR REPLACE INTO " + EDITS_TABLE_NAME
            + " (id, shortName, description, " + COLUMN_WHERE_TO_SHOW_ERROR
            + ", "
            + COLUMN_DATE_FROM
            + ", "
            + COLUMN_DATE_TO
            + ") VALUES (?, ?, ?, ?, ?, ?);";
    /**
     * Registered as the count-by-primary-key statement. Because id is the primary key, the count
     * for one id is 0 or 1.
     */
    public static final String SQL_SELECT_EDIT_COUNT_BY_ID = "SELECT COUNT(*) FROM "
            + EDITS_TABLE_NAME
            + " WHERE id = ?";
    /**
     * Removes the main row. The eleven side-table deletes bind the same value, but to editId.
     */
    public static final String SQL_EDIT_DELETE = "DELETE FROM " + EDITS_TABLE_NAME + " WHERE id = ?";
    /**
     * Each insert takes positional parameters in its listed column order; for locations that is
     * (editId, locationId). Whoever binds them must follow that order.
     */
    public static final String SQL_EDIT_INPUT_LOCATIONS_INSERT = "INSERT INTO "
            + EDIT_INPUT_LOCATIONS_TABLE_NAME + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_INPUT_LOCATIONS_COLUMN_LOCATION_ID + ") VALUES (?, ?);";
    public static final String SQL_EDIT_INPUT_LOCATIONS_DELETE =
            "DELETE FROM " + EDIT_INPUT_LOCATIONS_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_INPUT_DEMOGRAPHICS_INSERT = "INSERT INTO "
            + EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_INPUT_DEMOGRAPHICS_COLUMN_DEMOGRAPHIC + ") VALUES (?, ?);";
    public static final String SQL_EDIT_INPUT_DEMOGRAPHICS_DELETE = "DELETE FROM "
            + EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_INPUT_DIAGNOSES_INSERT = "INSERT INTO "
            + EDIT_INPUT_DIAGNOSES_TABLE_NAME
            + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + ") VALUES (?, ?);";
    public static final String SQL_EDIT_INPUT_DIAGNOSES_DELETE = "DELETE FROM "
            + EDIT_INPUT_DIAGNOSES_TABLE_NAME
            + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_INPUT_CHARGES_INSERT = "INSERT INTO "
            + EDIT_INPUT_CHARGES_TABLE_NAME + " ("
            + COLUMN_EDIT_ID + ", " + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID
            + ") VALUES (?, ?);";
    public static final String SQL_EDIT_INPUT_CHARGES_DELETE = "DELETE FROM "
            + EDIT_INPUT_CHARGES_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_INPUT_AGE_RANGES_INSERT = "INSERT INTO "
            + EDIT_INPUT_AGE_RANGES_TABLE_NAME
            + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_INPUT_AGE_RANGES_COLUMN_TYPE_OF_CHECK + ", "
            + EDIT_INPUT_AGE_RANGES_COLUMN_MIN_NUMBER_TRIGGERING + ", "
            + EDIT_INPUT_AGE_RANGES_COLUMN_MAX_NUMBER_TRIGGERING + ") VALUES (?, ?, ?, ?);";
    public static final String SQL_EDIT_INPUT_AGE_RANGES_DELETE = "DELETE FROM "
            + EDIT_INPUT_AGE_RANGES_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_INPUT_ANSWERS_INSERT = "INSERT INTO "
            + EDIT_INPUT_ANSWERS_TABLE_NAME
            + " ("
            + COLUMN_EDIT_ID + ", "
            + EDIT_INPUT_ANSWERS_COLUMN_QUESTION_ID + ", "
            + EDIT_INPUT_ANSWERS_COLUMN_ANSWER_VALUE + ") VALUES (?, ?, ?);";
    public static final String SQL_EDIT_INPUT_ANSWERS_DELETE = "DELETE FROM "
            + EDIT_INPUT_ANSWERS_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_OUTPUT_CHARGES_INSERT = "INSERT INTO "
            + EDIT_OUTPUT_CHARGES_TABLE_NAME
            + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ID + ", "
            + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ORDER + ") VALUES (?, ?, ?);";
    public static final String SQL_EDIT_OUTPUT_CHARGES_DELETE = "DELETE FROM "
            + EDIT_OUTPUT_CHARGES_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_OUTPUT_DIAGNOSES_INSERT = "INSERT INTO "
            + EDIT_OUTPUT_DIAGNOSES_TABLE_NAME
            + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID + ", "
            + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ORDER + ") VALUES (?, ?, ?);";
    public static final String SQL_EDIT_OUTPUT_DIAGNOSES_DELETE = "DELETE FROM "
            + EDIT_OUTPUT_DIAGNOSES_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";
    public static final String SQL_EDIT_OUTPUT_TEMPLATES_INSERT = "INSERT INTO "
            + EDIT_OUTPUT_TEMPLATES_TABLE_NAME
            + " (" + COLUMN_EDIT_ID + ", "
            + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ID + ", "
            + EDIT_OUTPUT_TEMPLATES_COLUMN_IS_REQUIRED + ", "
            + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ORDER + ") VALUES (?, ?, ?, ?);";
    public static final String SQL_EDIT_OUTPUT_TEMPLATES_DELETE = "DELETE FROM "
            + EDIT_OUTPUT_TEMPLATES_TABLE_NAME + " WHERE " + COLUMN_EDIT_ID + " = ?";

    /**
     * Every drop uses IF EXISTS, so dropTablesIfExists also runs on a fresh database where none of
     * these tables exist yet.
     */
    private static final String SQL_EDIT_DROP = "DROP TABLE IF EXISTS " + EDITS_TABLE_NAME + ";";

    /**
     * DEFAULT 0 makes rows already present when the column is added read 0 instead of NULL.
     */
    private static final String SQL_ALTER_EDITS_TABLE_ADD_FROM_DATE =
            "ALTER TABLE " + EDITS_TABLE_NAME + " ADD COLUMN " + COLUMN_DATE_FROM
                    + " INTEGER DEFAULT 0;";
    private static final String SQL_ALTER_EDITS_TABLE_ADD_TO_DATE =
            "ALTER TABLE " + EDITS_TABLE_NAME + " ADD COLUMN " + COLUMN_DATE_TO
                    + " INTEGER DEFAULT 0;";

    private static final String SQL_EDIT_INPUT_LOCATIONS_DROP =
            "DROP TABLE IF EXISTS " + EDIT_INPUT_LOCATIONS_TABLE_NAME
                    + ";";
    private static final String
            SQL_EDIT_INPUT_DEMOGRAPHICS_DROP = "DROP TABLE IF EXISTS " + EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME + ";";
    private static final String
            SQL_EDIT_INPUT_DIAGNOSES_DROP = "DROP TABLE IF EXISTS " + EDIT_INPUT_DIAGNOSES_TABLE_NAME + ";";
    private static final String
            SQL_EDIT_INPUT_CHARGES_DROP = "DROP TABLE IF EXISTS " + EDIT_INPUT_CHARGES_TABLE_NAME + ";";
    private static final String
            SQL_EDIT_INPUT_AGE_RANGES_DROP = "DROP TABLE IF EXISTS " + EDIT_INPUT_AGE_RANGES_TABLE_NAME + ";";
    private static final String
            SQL_EDIT_INPUT_ANSWERS_DROP = "DROP TABLE IF EXISTS " + EDIT_INPUT_ANSWERS_TABLE_NAME + ";";
    private static final String
            SQL_EDIT_OUTPUT_CHARGES_DROP = "DROP TABLE IF EXISTS " + EDIT_OUTPUT_CHARGES_TABLE_NAME + ";";
    private static final String SQL_EDIT_OUTPUT_DIAGNOSES_DROP =
            "DROP TABLE IF EXISTS " + EDIT_OUTPUT_DIAGNOSES_TABLE_NAME + ";";
    private static final String SQL_EDIT_OUTPUT_TEMPLATES_DROP =
            "DROP TABLE IF EXISTS " + EDIT_OUTPUT_TEMPLATES_TABLE_NAME + ";";
    /**
     * Added without a default, so template rows present before this migration hold NULL in
     * isRequired rather than 0 or 1.
     */
    private static final String SQL_EDIT_OUTPUT_TEMPLATES_ADD_COLUMN_IS_REQUIRED = "ALTER TABLE "
            + EDIT_OUTPUT_TEMPLATES_TABLE_NAME + " ADD COLUMN " + EDIT_OUTPUT_TEMPLATES_COLUMN_IS_REQUIRED + " INTEGER;";
    private static final String SQL_EDIT_SECONDARY_ICD_DROP =
            "DROP TABLE IF EXISTS " + EDITS_IN_SECONDARY_ICD_TABLE + ";";
    private static final String SQL_EDIT_SECONDARY_CPT_DROP =
            "DROP TABLE IF EXISTS " + EDITS_IN_SECONDARY_CPT_TABLE + ";";


    /**
     * One static lock serializes getList and refreshCache across all instances, while cachedEdits
     * belongs to each instance. A null cachedEdits means the list has not been built yet, and
     * getList loads it on demand.
     */
    private static final Object recacheEditsLock = new Object();
    // Cache edits in memory for quick lookup.
    private List<Edit> cachedEdits = null;

    /**
     * Called to create the necessary tables.
     *
     * @param database The database to create the tables in.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Invalidate memory cache.
        cachedEdits = null;

        // Dropping first lets onCreate rebuild the full current schema even over tables left in
        // the database. Without it, the first CREATE TABLE that meets an existing table would
        // throw.
        dropTablesIfExists(database);
        // Each table is created before its index, since CREATE INDEX needs the table to exist.
        database.execSQL(SQL_EDIT_CREATE);
        database.execSQL(SQL_EDIT_INPUT_LOCATIONS_CREATE);
        database.execSQL(SQL_EDIT_INPUT_LOCATIONS_CREATE_INDEX);
        database.execSQL(SQL_EDIT_INPUT_DEMOGRAPHICS_CREATE);
        database.execSQL(SQL_EDIT_INPUT_DEMOGRAPHICS_CREATE_INDEX);
        database.execSQL(SQL_EDIT_INPUT_DIAGNOSES_CREATE);
        database.execSQL(SQL_EDIT_INPUT_DIAGNOSES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_INPUT_CHARGES_CREATE);
        database.execSQL(SQL_EDIT_INPUT_CHARGES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_INPUT_AGE_RANGES_CREATE);
        database.execSQL(SQL_EDIT_INPUT_AGE_RANGES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_INPUT_ANSWERS_CREATE);
        database.execSQL(SQL_EDIT_INPUT_ANSWERS_CREATE_INDEX);
        database.execSQL(SQL_EDIT_OUTPUT_CHARGES_CREATE);
        database.execSQL(SQL_EDIT_OUTPUT_CHARGES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_OUTPUT_DIAGNOSES_CREATE);
        database.execSQL(SQL_EDIT_OUTPUT_DIAGNOSES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_OUTPUT_TEMPLATES_CREATE);
        database.execSQL(SQL_EDIT_OUTPUT_TEMPLATES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_SECONDARY_ICD_CREATE);
        database.execSQL(SQL_EDIT_SECONDARY_ICD_INDEX);
        database.execSQL(SQL_EDIT_SECONDARY_CPT_CREATE);
        database.execSQL(SQL_EDIT_SECONDARY_CPT_INDEX);
    }

    /**
     * Creates a BulkInserter for inserting Edits.
     *
     * @param context Context.
     * @return BulkInserter for inserting Edits and their extras.
     */
    @Override
    public BulkInserter<Edit> getBulkInserter(final Context context) {
        // Twelve insert strings: the main row, then one per side and secondary table. The list
        // holds SQL text only, and BulkInserter receives it unchanged.
        final List<String> sqlInsertStatements = new ArrayList<String>();
        sqlInsertStatements.add(SQL_EDIT_INSERT);
        sqlInsertStatements.add(SQL_EDIT_INPUT_LOCATIONS_INSERT);
        sqlInsertStatements.add(SQL_EDIT_INPUT_DEMOGRAPHICS_INSERT);
        sqlInsertStatements.add(SQL_EDIT_INPUT_DIAGNOSES_INSERT);
        sqlInsertStatements.add(SQL_EDIT_INPUT_CHARGES_INSERT);
        sqlInsertStatements.add(SQL_EDIT_INPUT_AGE_RANGES_INSERT);
        sqlInsertStatements.add(SQL_EDIT_INPUT_ANSWERS_INSERT);
        sqlInsertStatements.add(SQL_EDIT_OUTPUT_CHARGES_INSERT);
        sqlInsertStatements.add(SQL_EDIT_OUTPUT_DIAGNOSES_INSERT);
        sqlInsertStatements.add(SQL_EDIT_OUTPUT_TEMPLATES_INSERT);
        sqlInsertStatements.add(SQL_EDIT_SECONDARY_ICD_INSERT);
        sqlInsertStatements.add(SQL_EDIT_SECONDARY_CPT_INSERT);

        // Only the main table is counted, because the id key lives there; side rows have no key of
        // their own.
        final List<String> sqlCountByPrimaryKeyStatements = new ArrayList<String>();
        sqlCountByPrimaryKeyStatements.add(SQL_SELECT_EDIT_COUNT_BY_ID);

        // These twelve strings must equal the keys that deleteEditAndExtras looks up, because that
        // method finds each compiled statement by its exact SQL text.
        final List<String> sqlDeleteStatements = new ArrayList<String>();
        sqlDeleteStatements.add(SQL_EDIT_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_LOCATIONS_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_DEMOGRAPHICS_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_DIAGNOSES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_CHARGES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_AGE_RANGES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_ANSWERS_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_OUTPUT_CHARGES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_OUTPUT_DIAGNOSES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_OUTPUT_TEMPLATES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_SECONDARY_DIAGNOSES_DELETE);
        sqlDeleteStatements.add(SQL_EDIT_INPUT_SECONDARY_CHARGES_DELETE);

        // BulkInserter receives this helper, the context's database adapter and the three lists.
        // deleteRecordAndExtrasForCleanupAfterAllOrNothingSync later reads the compiled deletes
        // back from it.
        return new BulkInserter<Edit>(this,
                DatabaseAdapter.get(context), sqlInsertStatements, sqlCountByPrimaryKeyStatements,
                sqlDeleteStatements);
    }

    /**
     * Deletes one edit from the main table and all eleven side tables, using one compiled
     * statement per table, each bound to editId at parameter 1. The map must hold a statement for
     * every delete string listed in getBulkInserter. A missing key makes get return null, and the
     * next bindLong throws NullPointerException after the earlier deletes have already run. An id
     * with no stored rows is not an error; each statement simply matches nothing.
     */
    public static final void deleteEditAndExtras(final long editId,
                                                 final Map<String, SQLiteStatement> compiledDeletes) {
        SQLiteStatement statement;

        statement = compiledDeletes.get(SQL_EDIT_DELETE);
        statement.bindLong(1, editId);
        // The bound DELETE is run through executeInsert and its return value is ignored; only the
        // removal of rows matters here.
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_LOCATIONS_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_DEMOGRAPHICS_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_DIAGNOSES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_CHARGES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_AGE_RANGES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_ANSWERS_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_OUTPUT_CHARGES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_OUTPUT_DIAGNOSES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_OUTPUT_TEMPLATES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_SECONDARY_DIAGNOSES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();

        statement = compiledDeletes.get(SQL_EDIT_INPUT_SECONDARY_CHARGES_DELETE);
        statement.bindLong(1, editId);
        statement.executeInsert();
    }

    /**
     * Drops all twelve tables this helper creates. SQLite drops a table's indexes along with it,
     * so no DROP INDEX statements are needed.
     */
    private final void dropTablesIfExists(final SQLiteDatabase database) {
        database.execSQL(SQL_EDIT_DROP);
        database.execSQL(SQL_EDIT_INPUT_LOCATIONS_DROP);
        database.execSQL(SQL_EDIT_INPUT_DEMOGRAPHICS_DROP);
        database.execSQL(SQL_EDIT_INPUT_DIAGNOSES_DROP);
        database.execSQL(SQL_EDIT_INPUT_CHARGES_DROP);
        database.execSQL(SQL_EDIT_INPUT_AGE_RANGES_DROP);
        database.execSQL(SQL_EDIT_INPUT_ANSWERS_DROP);
        database.execSQL(SQL_EDIT_OUTPUT_DIAGNOSES_DROP);
        database.execSQL(SQL_EDIT_OUTPUT_CHARGES_DROP);
        database.execSQL(SQL_EDIT_OUTPUT_TEMPLATES_DROP);
        database.execSQL(SQL_EDIT_SECONDARY_ICD_DROP);
        database.execSQL(SQL_EDIT_SECONDARY_CPT_DROP);
    }

    /**
     * Loads the input, output and secondary data of the given edits from the database.
     *
     * @param editsThatNeedExtras Edits keyed by id.
     * @param dataAdapter         Database adapter, or null to obtain one from the context.
     * @param context             Context.
     */
    public final void populateExtrasForEdits(final Map<Long, Edit> editsThatNeedExtras,
                                                   DatabaseAdapter dataAdapter, final Context context) {
        // Sanity check inputs.
        if ((editsThatNeedExtras == null) || editsThatNeedExtras.isEmpty()) {
            // nothing to do.
            return;
        }

        // A null adapter is replaced with one from the context. refreshCache passes its own
        // adapter, so the main select and these side queries go through the same one.
        if (dataAdapter == null) {
            dataAdapter = DatabaseAdapter.get(context);
        }

        QueryResultHandler<Void> handler;
        String sql;

        // Each handler reads its cursor by column position, so the indexes here must match the
        // column order of the SELECT it serves. For locations, locationId is column 0 and editId
        // is column 1.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long locationId;
                long editId;
                Edit edit;

                while (cursor.moveToNext()) {
                    locationId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    // A row whose editId has no entry in the map is skipped rather than raising an
                    // error.
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Set<Long> set = edit.getInputLocationIds();
                        // The set is created only when the edit's first row arrives. An edit with
                        // no rows in this table keeps whatever its getter returned before, which
                        // may be null.
                        if (set == null) {
                            set = new HashSet<Long>();
                            edit.setInputLocationIds(set);
                        }
                        // The HashSet merges repeated rows: two rows of location 7 for edit 3
                        // leave edit 3 holding just {7}.
                        set.add(locationId);
                    }

                }
            }
        };
        // PMDUtils.addListToQuery turns the template containing PMDUtils.LIST_PLACEHOLDER and the
        // map's Edit values into the final query text. The same values collection is reused for
        // every side table, and null is passed as the selection arguments.
        sql = PMDUtils.addListToQuery(SQL_EDIT_INPUT_LOCATIONS_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long demographicId;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    demographicId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Set<Long> set = edit.getInputDemographicsIds();
                        if (set == null) {
                            set = new HashSet<Long>();
                            edit.setInputDemographicsIds(set);
                        }
                        set.add(demographicId);
                    }

                }
            }
        };
        // Same pattern as locations: column 0 is read as a long and added to the edit's
        // demographics set, column 1 is the editId.
        sql = PMDUtils.addListToQuery(SQL_EDIT_INPUT_DEMOGRAPHICS_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long diagnosisId;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    diagnosisId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Set<Long> set = edit.getInputDiagnosisIds();
                        if (set == null) {
                            set = new HashSet<Long>();
                            edit.setInputDiagnosisIds(set);
                        }
                        set.add(diagnosisId);
                    }

                }
            }
        };
        // Same pattern again: input diagnosis ids are gathered into a set, so each id appears once
        // per edit.
        sql = PMDUtils.addListToQuery(SQL_EDIT_INPUT_DIAGNOSES_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long chargeId;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    chargeId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Set<Long> set = edit.getInputChargeIds();
                        if (set == null) {
                            set = new HashSet<Long>();
                            edit.setInputChargeIds(set);
                        }
                        set.add(chargeId);
                    }

                }
            }
        };
        // Input charge ids are gathered into a set in the same way, so row order and repeats are
        // lost.
        sql = PMDUtils.addListToQuery(SQL_EDIT_INPUT_CHARGES_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // Age rows carry four columns: typeOfCheck, min and max at 0 to 2, and editId last at 3,
        // unlike the two-column tables where editId is column 1.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                int typeOfCheck;
                int minValue;
                int maxValue;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    typeOfCheck = cursor.getInt(0);
                    minValue = cursor.getInt(1);
                    maxValue = cursor.getInt(2);
                    editId = cursor.getLong(3);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Collection<EditAgeTrigger> triggers = edit.getInputAgeTriggers();
                        if (triggers == null) {
                            // Triggers go into an ArrayList, so duplicate age rows are kept as
                            // separate EditAgeTrigger objects rather than merged.
                            triggers = new ArrayList<EditAgeTrigger>();
                            edit.setInputAgeTriggers(triggers);
                        }
                        triggers.add(new EditAgeTrigger(typeOfCheck, minValue, maxValue));
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_INPUT_AGE_RANGES_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // Answer rows hold questionId at 0, answerValue read as a String at 1, and editId at 2.
        // Each row becomes its own trigger in a list, so repeats are kept.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                String answerValue;
                long questionId;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    questionId = cursor.getLong(0);
                    answerValue = cursor.getString(1);
                    editId = cursor.getLong(2);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Collection<EditAnswerTrigger> triggers = edit.getInputAnswerTriggers();
                        if (triggers == null) {
                            triggers = new ArrayList<EditAnswerTrigger>();
                            edit.setInputAnswerTriggers(triggers);
                        }
                        triggers.add(new EditAnswerTrigger(questionId, answerValue));
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_INPUT_ANSWERS_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // Output charge rows arrive sorted by chargeOrder across all requested edits together, and
        // each row is appended to its edit's list, so every list ends up in ascending chargeOrder.
        // Example: rows (charge 5, edit 1, order 1), (charge 9, edit 2, order 1), (charge 4, edit
        // 1, order 2) give edit 1 the list [5, 4] and edit 2 the list [9].
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long chargeId;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    chargeId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        List<Long> ids = edit.getOutputChargeIds();
                        if (ids == null) {
                            ids = new ArrayList<Long>();
                            edit.setOutputChargeIds(ids);
                        }
                        // A List keeps duplicates, so a charge stored twice for one edit appears
                        // twice, in its order position.
                        ids.add(Long.valueOf(chargeId));
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_OUTPUT_CHARGES_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // Same approach as output charges: the ids come sorted by diagnosisOrder, and each edit's
        // list keeps that order.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long diagnosisId;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    diagnosisId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        List<Long> ids = edit.getOutputDiagnosisIds();
                        if (ids == null) {
                            ids = new ArrayList<Long>();
                            edit.setOutputDiagnosisIds(ids);
                        }
                        ids.add(Long.valueOf(diagnosisId));
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_OUTPUT_DIAGNOSES_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // Template rows list templateId, editId, isRequired, so here editId is column 1 and the
        // flag is column 2, matching SQL_EDIT_OUTPUT_TEMPLATES_SELECT.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long templateId;
                boolean isRequired;
                long editId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    templateId = cursor.getLong(0);
                    editId = cursor.getLong(1);
                    // Only a stored 1 counts as required; 0 or any other number reads as false.
                    isRequired = cursor.getLong(2) == 1L;
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        List<EditTemplateOutput> templates = edit.getOutputTemplates();
                        if (templates == null) {
                            templates = new ArrayList<EditTemplateOutput>();
                            edit.setOutputTemplateIds(templates);
                        }
                        templates.add(new EditTemplateOutput(templateId, isRequired));
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_OUTPUT_TEMPLATES_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // The secondary selects put editId first, so this handler reads editId from column 0 and
        // the diagnosis id from column 1, the reverse of the input handlers. The ICD_Code text is
        // not selected, so it never reaches the Edit.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long editId;
                long diagnosisId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    editId = cursor.getLong(0);
                    diagnosisId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Set<Long> ids = edit.getSecondaryDiagnosisIds();
                        if (ids == null) {
                            ids = new HashSet<Long>();
                            edit.setSecondaryDiagnosisIds(ids);
                        }
                        ids.add(diagnosisId);
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_SECONDARY_ICD_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);

        // Same reversed column order as the secondary diagnoses: editId at 0, charge id at 1. The
        // ids are merged into a set, and the CPT_Code text is not read.
        handler = new QueryResultHandler<Void>() {
            @Override
            public void handleResult(final Cursor cursor) {
                long editId;
                long chargeId;
                Edit edit;
                while (cursor.moveToNext()) {
                    // Add.
                    editId = cursor.getLong(0);
                    chargeId = cursor.getLong(1);
                    edit = editsThatNeedExtras.get(editId);
                    if (edit != null) {
                        Set<Long> ids = edit.getSecondaryChargeIds();
                        if (ids == null) {
                            ids = new HashSet<Long>();
                            edit.setSecondaryChargeId(ids);
                        }
                        ids.add(chargeId);
                    }
                }
            }
        };
        sql = PMDUtils.addListToQuery(SQL_EDIT_SECONDARY_CPT_SELECT, editsThatNeedExtras.values());
        dataAdapter.rawQuery(sql, null, handler);
    }

    /**
     * Returns a cached copy of all the Edits.  If no cached copy exists, it populates the cache.
     *
     * @param context Context.
     * @return List of cached Edits.
     */
    @Override
    public final List<Edit> getList(final Context context) {
        // The edits are built inside the lock, so no caller sees a half-built list. Java monitors
        // are reentrant, so calling refreshCache while holding the lock does not deadlock. The
        // returned list is the cached instance itself, shared by every caller until a later
        // refresh replaces the field with a new list.
        synchronized (recacheEditsLock) {
            if (cachedEdits == null) {
                refreshCache(context);
            }
            return cachedEdits;
        }
    }

    /**
     * Refreshes the cached copy of the Edits.
     *
     * @param context Context.
     */
    @Override
    public final void refreshCache(final Context context) {
        synchronized (recacheEditsLock) {
            // edits keeps the select's row order with the built-in edit first. map indexes the
            // same objects by id so populateExtrasForEdits can attach side rows to them.
            final List<Edit> edits = new ArrayList<Edit>();
            // Map for easy lookup when getting extras.
            final Map<Long, Edit> map = new HashMap<Long, Edit>();

            QueryResultHandler<Edit> handler;

            handler = new QueryResultHandler<Edit>() {
                @Override
                public void handleResult(final Cursor cursor) {
                    // The built-in edit is rebuilt on every refresh with id 0, a one-element set
                    // holding 1L, and the consult charge ids. Its name and description come from
                    // string resources read through the context at that moment.
                    final Set<Long> standardExamsCodes = new HashSet<Long>();
                    standardExamsCodes.add(1L);
                    // Built-in edit that requires a referring physician for consult charges.
                    final Edit urgentCareEdit = new Edit(0L,
                            context.getString(R.string.visit_save_error_requires_referring),
                            context.getString(R.string.visit_save_error_requires_referring),
                            "referring", 0L, 0L,
                            null,
                            standardExamsCodes,
                            null,
                            null,
                            getConsultChargeIds(context),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    );
                    // Because it sits in the map under id 0, any side rows stored with editId 0
                    // would also be added to its collections.
                    edits.add(urgentCareEdit);
                    // If a database row also has id 0, the later map.put replaces this entry. Side
                    // rows for id 0 then attach to the database edit, while both edits remain in
                    // the list.
                    map.put(urgentCareEdit.getId(), urgentCareEdit);
                    // Edit.createFromCursor receives the cursor positioned on a row of
                    // SQL_EDIT_SELECT_ALL, whose columns are id, shortName, description,
                    // whereToShowError, dateFrom, dateTo in that order.
                    while (cursor.moveToNext()) {
                        // Add.
                        final Edit edit = Edit.createFromCursor(cursor);
                        edits.add(edit);
                        map.put(edit.getId(), edit);
                    }
                }
            };
            DatabaseAdapter dataAdapter = DatabaseAdapter.get(context);
            // The main select has no ORDER BY, so the edits after the built-in one follow whatever
            // order SQLite returns.
            dataAdapter.rawQuery(SQL_EDIT_SELECT_ALL, null, handler);

            // Populate extras.
            populateExtrasForEdits(map, dataAdapter, context);

            // The field is assigned only after every extras query has run. If any query throws,
            // the previous cache stays in place and no partly filled list is published.
            cachedEdits = edits;
        }

    }

    private Set<Long> getConsultChargeIds(final Context context) {
        final List<Long> consultCodes = DatabaseHelper.get().getCharges().getListOfConsultCodes(context);
        // An empty consult list is given the single value -1, so the set returned is never empty.
        if (consultCodes.isEmpty()) {
            consultCodes.add(-1L);
        }

        // Copying into a HashSet merges repeated codes into one entry.
        return new HashSet<Long>(consultCodes);
    }

    @Override
    public String getTableName() {
        // Reports only the main table; the side and secondary tables are not named here.
        return EDITS_TABLE_NAME;
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(final long id,
                                                                     final BulkInserter<Edit> bulkInserter) {
        // Reuses the deletes that BulkInserter compiled from the list built in getBulkInserter, so
        // the lookup keys inside deleteEditAndExtras match.
        Map<String, SQLiteStatement> compiledDeletes = bulkInserter.getCompiledDeleteStatements();
        deleteEditAndExtras(id, compiledDeletes);
    }

    /**
     * Neither CREATE TABLE nor CREATE INDEX uses IF NOT EXISTS, so this migration must run once,
     * on a database that lacks both tables, or execSQL throws. The templates table it creates
     * already includes the isRequired column.
     */
    public void upgradeToSupportAgeBasedEditsAndTemplateOutputs(final SQLiteDatabase database) {
        database.execSQL(SQL_EDIT_INPUT_AGE_RANGES_CREATE);
        database.execSQL(SQL_EDIT_INPUT_AGE_RANGES_CREATE_INDEX);
        database.execSQL(SQL_EDIT_OUTPUT_TEMPLATES_CREATE);
        database.execSQL(SQL_EDIT_OUTPUT_TEMPLATES_CREATE_INDEX);
    }

    /**
     * ALTER TABLE ADD COLUMN fails if isRequired already exists, and
     * SQL_EDIT_OUTPUT_TEMPLATES_CREATE already declares it. So this applies only to template
     * tables that lack the column.
     */
    public void upgradeToSupportTemplateIsRequiredFlag(final SQLiteDatabase database) {
        database.execSQL(SQL_EDIT_OUTPUT_TEMPLATES_ADD_COLUMN_IS_REQUIRED);
    }

    /**
     * Creates the answers table and its index. The same run-once rule applies, since there is no
     * IF NOT EXISTS.
     */
    public void upgradeToSupportEditInputAnswers(final SQLiteDatabase database) {
        database.execSQL(SQL_EDIT_INPUT_ANSWERS_CREATE);
        database.execSQL(SQL_EDIT_INPUT_ANSWERS_CREATE_INDEX);
    }

    /**
     * Creates both secondary tables, each followed by its index. It must run only on a database
     * that lacks them.
     */
    public void upgradeToSupportCodeCombinationEdits(final SQLiteDatabase database) {
        database.execSQL(SQL_EDIT_SECONDARY_ICD_CREATE);
        database.execSQL(SQL_EDIT_SECONDARY_ICD_INDEX);

        database.execSQL(SQL_EDIT_SECONDARY_CPT_CREATE);
        database.execSQL(SQL_EDIT_SECONDARY_CPT_INDEX);
    }

    /**
     * Each ALTER fails if its column already exists, and SQL_EDIT_CREATE already declares both, so
     * this applies only to an edits table built without them.
     */
    public void upgradeToSupportEditDates(final SQLiteDatabase database) {
        database.execSQL(SQL_ALTER_EDITS_TABLE_ADD_FROM_DATE);
        database.execSQL(SQL_ALTER_EDITS_TABLE_ADD_TO_DATE);
    }

    /**
     * These select templates still contain PMDUtils.LIST_PLACEHOLDER and are only used after
     * PMDUtils.addListToQuery. They are declared after the methods, but as static finals they are
     * set during class initialization, before any method can read them.
     */
    private static final String SQL_EDIT_INPUT_LOCATIONS_SELECT = "SELECT "
            + EDIT_INPUT_LOCATIONS_COLUMN_LOCATION_ID
            + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_INPUT_LOCATIONS_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    private static final String SQL_EDIT_INPUT_DEMOGRAPHICS_SELECT = "SELECT "
            + EDIT_INPUT_DEMOGRAPHICS_COLUMN_DEMOGRAPHIC
            + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_INPUT_DEMOGRAPHICS_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    private static final String SQL_EDIT_INPUT_DIAGNOSES_SELECT = "SELECT "
            + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID
            + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_INPUT_DIAGNOSES_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    private static final String SQL_EDIT_INPUT_CHARGES_SELECT = "SELECT "
            + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID
            + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_INPUT_CHARGES_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    /**
     * This column order sets the cursor indexes the age handler reads: typeOfCheck 0, min 1, max
     * 2, editId 3.
     */
    private static final String SQL_EDIT_INPUT_AGE_RANGES_SELECT = "SELECT "
            + EDIT_INPUT_AGE_RANGES_COLUMN_TYPE_OF_CHECK + ", "
            + EDIT_INPUT_AGE_RANGES_COLUMN_MIN_NUMBER_TRIGGERING + ", "
            + EDIT_INPUT_AGE_RANGES_COLUMN_MAX_NUMBER_TRIGGERING + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_INPUT_AGE_RANGES_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    /**
     * This column order sets the indexes the answers handler reads: questionId 0, answerValue 1,
     * editId 2.
     */
    private static final String SQL_EDIT_INPUT_ANSWERS_SELECT = "SELECT "
            + EDIT_INPUT_ANSWERS_COLUMN_QUESTION_ID + ", "
            + EDIT_INPUT_ANSWERS_COLUMN_ANSWER_VALUE + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_INPUT_ANSWERS_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    /**
     * ORDER BY chargeOrder applies to all edits in the IN list together. One edit's rows need not
     * be adjacent, but they come out in ascending order. Rows with equal order values have no
     * defined order among themselves.
     */
    private static final String SQL_EDIT_OUTPUT_CHARGES_SELECT = "SELECT "
            + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ID
            + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_OUTPUT_CHARGES_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER
            + " ORDER BY "
            + EDIT_OUTPUT_CHARGES_COLUMN_CHARGE_ORDER;

    /**
     * Sorted by diagnosisOrder in the same way, which gives each edit's output diagnosis list its
     * order.
     */
    private static final String SQL_EDIT_OUTPUT_DIAGNOSES_SELECT = "SELECT "
            + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID
            + ", "
            + COLUMN_EDIT_ID
            + " FROM "
            + EDIT_OUTPUT_DIAGNOSES_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER
            + " ORDER BY "
            + EDIT_OUTPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ORDER;

    /**
     * editId comes first here, unlike the input selects, and the secondary handlers read column 0
     * as editId to match.
     */
    private static final String SQL_EDIT_SECONDARY_ICD_SELECT = "SELECT "
            + COLUMN_EDIT_ID
            + ", "
            + EDIT_INPUT_DIAGNOSES_COLUMN_DIAGNOSIS_ID
            + " FROM "
            + EDITS_IN_SECONDARY_ICD_TABLE
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    /**
     * Same layout as the ICD select: editId, then chargeId. The CPT_Code text is left out.
     */
    private static final String SQL_EDIT_SECONDARY_CPT_SELECT = "SELECT "
            + COLUMN_EDIT_ID
            + ", "
            + EDIT_INPUT_CHARGES_COLUMN_CHARGE_ID
            + " FROM "
            + EDITS_IN_SECONDARY_CPT_TABLE
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER;

    /**
     * isRequired is the third column, read at index 2. Rows are sorted by templateOrder, so each
     * edit's template list keeps that order.
     */
    private static final String SQL_EDIT_OUTPUT_TEMPLATES_SELECT = "SELECT "
            + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ID
            + ", "
            + COLUMN_EDIT_ID
            + ", "
            + EDIT_OUTPUT_TEMPLATES_COLUMN_IS_REQUIRED
            + " FROM "
            + EDIT_OUTPUT_TEMPLATES_TABLE_NAME
            + " WHERE "
            + COLUMN_EDIT_ID
            + " IN "
            + PMDUtils.LIST_PLACEHOLDER
            + " ORDER BY "
            + EDIT_OUTPUT_TEMPLATES_COLUMN_TEMPLATE_ORDER;
    /**
     * These six columns feed Edit.createFromCursor. Reordering them changes what each cursor index
     * holds for that method.
     */
    private static final String SQL_EDIT_SELECT_ALL = "SELECT id, shortName, description"
            + ", "
            + COLUMN_WHERE_TO_SHOW_ERROR
            + ", "
            + COLUMN_DATE_FROM
            + ", "
            + COLUMN_DATE_TO
            + " FROM "
            + EDITS_TABLE_NAME;
}
