/*
 * Keeps the most recently loaded list of database records of one type and publishes it through an
 * observable. update hands fetchData to the fetcher, which reads the list for dataTypeId through
 * DatabaseHelper inside a performance trace and applies the optional map function. The result goes
 * to onDataFetched, which pushes it into dataObservable. obtainProvided and lookupIds both read
 * from that observable, so they reflect whatever the last update delivered. A map function takes
 * effect from the next fetch after setMapFunction.
 */
package com.fenrolio.android.database;

import android.content.Context;

import androidx.arch.core.util.Function;

import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.TrackedFirstGetter;
import com.fenrolio.android.data.DataType;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.MostRecentFetcher;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;
import com.raizlabs.coreutils.functions.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DatabaseInsertableProvider<T extends DatabaseInsertable> implements Provider<List<T>> {

    private final int dataTypeId;
    private final DataType dataType;
    /**
     * When null, fetchData copies the raw list into an ArrayList cast to T instead of mapping it.
     */
    private Function<List<? extends DatabaseInsertable>, List<T>> mapFunction;


    private InitializedObservable<List<T>> dataObservable = new InitializedObservable<>();
    private MostRecentFetcher<Context, List<T>> fetcher = new MostRecentFetcher<>(this::fetchData);

    public DatabaseInsertableProvider(final int dataTypeId) {
        this.dataTypeId = dataTypeId;
        this.dataType = com.fenrolio.android.data.DataType.fromDbType(dataTypeId);
    }

    @Override
    public List<T> obtainProvided() {
        return dataObservable.getLast();
    }

    public InitializedObservable<List<T>> observeData() {
        return dataObservable;
    }

    public void setMapFunction(Function<List<? extends DatabaseInsertable>, List<T>> mapFunction) {
        this.mapFunction = mapFunction;
    }

    public void update(Context context) {
        fetcher.fetch(context, this::onDataFetched);
    }

    public void updateAsync(final Context context) {
        // Runs the same update inside a Runnable given to Threading.runDatabaseWork, capturing the
        // context for that later call.
        Threading.runDatabaseWork(new Runnable() {
            @Override
            public void run() {
                update(context);
            }
        });
    }

    /**
     * Calls back with one entry per requested id, in the same order: the record with that id, or
     * null for a null id or one not in the list. Duplicate ids repeat their record, so for ids [5,
     * 9, 5] where only 5 exists the result is [r5, null, r5]. A null or empty ids list calls back
     * at once with an empty list.
     */
    public void lookupIds(final List<Long> ids,
                          final Delegate<List<T>> callback) {

        if (ListUtils.isEmpty(ids)) {
            callback.execute(new LinkedList<T>());
            return;
        }
        //Grab the contents when available
        InitializedObservable<List<T>> databaseInsertableObservable = this.observeData();
        TrackedFirstGetter getter = new TrackedFirstGetter();
        // The predicate rejects empty lists, so the lookup works only on published data that has
        // at least one record.
        getter.get(databaseInsertableObservable, data -> !ListUtils.isEmpty(data), dbInsertables -> {
            //Optimize search by converting the contents to a map of id -> DatabaseInsertable
            Set<Long> idsSet = new HashSet<>(ids);
            // With the id set above giving constant-time membership checks, this map keeps only
            // the records whose ids were asked for.
            HashMap<Long, DatabaseInsertable> databaseInsertableMap = new HashMap<>();
            for (DatabaseInsertable insertable : dbInsertables) {

                if (idsSet.contains(insertable.getId())) {
                    databaseInsertableMap.put(insertable.getId(), insertable);
                }
            }

            List<DatabaseInsertable> insertablesList = new LinkedList<>();
            for (Long id : ids) {
                DatabaseInsertable insert;
                if (id == null
                        || !databaseInsertableMap.containsKey(id)) {
                    insert = null;
                } else {
                    insert = databaseInsertableMap.get(id);
                }

                insertablesList.add(insert);
            }

            callback.execute((List<T>) insertablesList);
        });
    }


    private List<T> fetchData(final Context context) {
        final Context appContext = context.getApplicationContext();

        TimeTrace listFetch = Singletons.getPerformanceMonitoring().startTrace("ListFetch", com.fenrolio.android.data.DataType
                .getAnalyticsLabelOrUnknown(dataType));

        List<? extends DatabaseInsertable> list = DatabaseHelper.get()
                .getList(dataTypeId, appContext);

        // Finishing the trace here keeps the mapping step out of the measured time.
        listFetch.finish();

        if (mapFunction != null) return mapFunction.apply(list);
        return new ArrayList<>((List<? extends T>) list);
    }

    private void onDataFetched(List<T> data) {
        dataObservable.onNext(data);
    }
}
