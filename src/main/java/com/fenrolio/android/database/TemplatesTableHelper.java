/*
 * Stores templates as id, label and JSON rows and keeps two in-memory maps: template id to
 * template, and question id to the template that owns it. refreshCache rebuilds both maps under
 * one static lock and publishes the id map through an observable. Readers load the cache lazily on
 * first use. onCreate recreates the table, discards both maps and publishes an empty map.
 */
package com.fenrolio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.json.TemplateQuestionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TemplatesTableHelper implements TableHelper<Template> {
    private static final String TABLE_NAME = "templates";
    /**
     * There is no IF NOT EXISTS clause, so this relies on dropTablesIfExists running first in
     * onCreate.
     */
    private static final String SQL_CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY, " +
            "label TEXT collate nocase, " +
            "jsonData TEXT collate nocase" +
        ");";
    private static final String SQL_CREATE_INDEX1 = "CREATE INDEX TemplatesById ON " + TABLE_NAME + "(" + COLUMN_ID + ")";

    private static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    private static final String COLUMN_LABEL = "label";
    private static final String COLUMN_JSON_DATA = "jsonData";

    private static final String ALL_COLUMNS = COLUMN_ID + ", " + COLUMN_LABEL + ", " + COLUMN_JSON_DATA;

    /**
     * Inserting an id that already exists overwrites that row.
     */
    private static final String SQL_INSERT =
            "INSERT OR REPLACE INTO " + TABLE_NAME +
                    " (" + COLUMN_ID + ", " + COLUMN_LABEL + ", " + COLUMN_JSON_DATA + ")" +
                    " VALUES (?, ?, ?)";

    private static final String SQL_SELECT_TEMPLATES = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME;

    private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = ?";

    public InitializedObservable<Map<Long, Template>> observeTemplates() {
        return templatesObservable;
    }

    public Template getTemplate(final long id, final Context context) {
        synchronized (recacheTemplatesLock) {
            if (templateCache == null) {
                refreshCache(context);
            }
            return templateCache.get(id);
        }
    }

    public Iterator<QuestionsThatAreShowOnCensus> getQuestionsThatAreShowOnCensus(final Context context)
    {
        synchronized (recacheTemplatesLock)
        {
            if (templateCache == null)
            {
                refreshCache(context);
            }
            // The iterator reads templates through getList, which takes this same lock again; Java
            // monitors are reentrant, so this does not deadlock.
            return new TemplateQuestionShowOnCensusIterator(context);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nulling both caches makes the next read reload them from the new, empty table.
        this.templateCache = null;
        this.questionTemplateDataCache = null;
        dropTablesIfExists(db);
        db.execSQL(SQL_CREATE);
        db.execSQL(SQL_CREATE_INDEX1);
        templatesObservable.onNext(new HashMap<>());
    }

    private final void dropTablesIfExists(final SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * The lock is static, so it is shared by all instances, while the caches belong to each
     * instance.
     */
    private static final Object recacheTemplatesLock = new Object();
    private Map<Long, Template> templateCache = null;
    private Map<Long, Template> questionTemplateDataCache = null;

    /**
     * Starts with an empty map so the observable has a value before the first load.
     */
    private InitializedObservable<Map<Long, Template>> templatesObservable = new InitializedObservable<>(new HashMap<>());

    @Override
    public BulkInserter<Template> getBulkInserter(final Context context) {
        return new BulkInserter<>(this, DatabaseAdapter.get(context), SQL_INSERT, SQL_DELETE);
    }

    @Override
    public void refreshCache(final Context context) {
        synchronized (recacheTemplatesLock) {
            // The existing map is cleared and reused, so the same map object is passed to onNext
            // on each refresh.
            if (templateCache == null) {
                templateCache = new HashMap<>();
            }
            else {
                templateCache.clear();
            }

            final QueryResultHandler<Template> handler = new QueryResultHandler<Template>() {
                @Override
                public void handleResult(final Cursor cursor) {
                    // moveToNext starting from before the first row visits every row. If an id
                    // appears twice, the last row read wins.
                    while (cursor.moveToNext()) {
                        final Template t = Template.createFromCursor(cursor);
                        templateCache.put(t.getId(), t);
                    }
                }
            };
            DatabaseAdapter.get(context).rawQuery(SQL_SELECT_TEMPLATES, null, handler);

            // This must run after the query, because it reads templateCache.
            buildQuestionTemplateDataCache();

            templatesObservable.onNext(templateCache);
        }
    }

    private void buildQuestionTemplateDataCache() {
        if (questionTemplateDataCache == null) {
            questionTemplateDataCache = new HashMap<>();
        }
        else {
            questionTemplateDataCache.clear();
        }

        // If two templates share a question id, whichever one HashMap iteration reaches last owns
        // that entry.
        for (final Long templateId : templateCache.keySet()) {
            final Template template = templateCache.get(templateId);
            // Templates without parsed template data add no question entries.
            if (template != null && template.getTemplateData() != null) {
                for (final TemplateQuestionData question : template.getTemplateData().questions) {
                    questionTemplateDataCache.put(question.id, template);
                }
            }
        }
    }

    @Override
    public List<Template> getList(final Context context) {
        synchronized (recacheTemplatesLock) {
            if (templateCache == null) {
                refreshCache(context);
            }
            // Returns a copy, so callers cannot change the cache; the order follows HashMap
            // iteration and is unspecified.
            return new ArrayList<Template>(templateCache.values());
        }
    }

    public Template getTemplateForQuestion(final Context context, final long questionId) {
        synchronized (recacheTemplatesLock) {
            // Testing either cache works, because refreshCache always fills both together.
            if (questionTemplateDataCache == null) {
                refreshCache(context);
            }
            return questionTemplateDataCache.get(questionId);
        }
    }

    @Override
    public void deleteRecordAndExtrasForCleanupAfterAllOrNothingSync(long id, BulkInserter inserter) {
        // Deletion goes by id only, so a Template built from just the id is enough.
        inserter.deleteRecord(new Template(id));
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
