/*
 * Builds an in-memory tree of charge code groupings from the cached grouping rows, the charge list
 * and the grouping member rows, then publishes it and notifies observers. refresh runs under a
 * lock and works in order: it indexes charges by id, links each grouping under its parent or under
 * a sentinel root, attaches members to their groupings, and only then swaps in the new root.
 * getRoot therefore returns either the previous complete tree or the new one, and null until the
 * first refresh finishes.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.ChargeCodeGrouping;
import com.fenrolio.android.data.ChargeCodeGroupingEntry;
import com.fenrolio.android.data.ChargeCodeGroupingMember;
import com.fenrolio.android.data.ChargeCodeGroupingMemberEntry;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Delegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChargeCodeGroupingsManager
{
    private static final String LOG_TAG = "ChargeCodeGroupings";

    /**
     * refresh rebuilds these collections; allGroupings and groupingsById are cleared in place
     * rather than replaced.
     */
    private List<ChargeCode> allCodes = new LinkedList<>();
    private List<ChargeCodeGrouping> allGroupings = new LinkedList<>();
    private Map<Long, ChargeCodeGrouping> groupingsById = new HashMap<>();

    /**
     * Volatile, so a root assigned at the end of refresh is visible to getRoot on other threads.
     */
    private volatile ChargeCodeGrouping root;

    private InitializedObservable<ChargeCodeGroupingsManager> dataChangeObservable = new InitializedObservable<>(this);

    public InitializedObservable<ChargeCodeGroupingsManager> observeChanges()
    {
        return dataChangeObservable;
    }

    public ChargeCodeGrouping getRoot()
    {
        return root;
    }

    /**
     * A refresh is queued only while no tree exists. Calls made before the first refresh finishes
     * can each queue another one, and the lock runs them one after another.
     */
    public void prepAsync(final Context c)
    {
        if (root == null)
        {
            // The root will be null until refresh finishes, but we should prime it up now
            final Context appContext = c.getApplicationContext();
            Threading.runDatabaseWork(new Runnable()
            {
                @Override
                public void run()
                {
                    refresh(appContext);
                }
            });
        }
    }

    /**
     * Serializes refresh calls, so two rebuilds never interleave their clears and inserts into the
     * shared collections.
     */
    private final Object lock = new Object();

    public void refresh(Context c)
    {
        synchronized (lock)
        {
            DatabaseHelper db = DatabaseHelper.get();

            allCodes = db.getCharges().getList(c);

            Map<Long, ChargeCode> codes = new HashMap<>();
            // Without a charge list the codes map stays empty, so every member later fails its
            // code lookup and is logged.
            if (allCodes != null)
            {
                for (ChargeCode code : allCodes)
                {
                    codes.put(code.getId(), code);
                }
            }
            else
            {
                PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("No charge list when building groupings"));
            }

            allGroupings.clear();
            groupingsById.clear();
            // The sentinel root, with id -1, collects every grouping whose parent id is 0 or less.
            ChargeCodeGrouping newRoot = new ChargeCodeGrouping(new ChargeCodeGroupingEntry(-1));

            ChargeCodeGroupingsTableHelper groupingsTable = db.getChargeGroupings();
            // The groupings cache is refreshed first so that getList returns current rows. This
            // call also initializes the members table adapter, which loadAll needs further down.
            groupingsTable.refreshCache(c);
            // This local shadows the field of the same name, which is why the field is reached
            // through ChargeCodeGroupingsManager.this.
            List<ChargeCodeGroupingEntry> allGroupings = groupingsTable.getList(c);

            if (allGroupings != null)
            {
                // If we find an orphan entry, put it in here and handle it later
                Collection<ChargeCodeGrouping> orphans = new LinkedList<>();
                for (ChargeCodeGroupingEntry entry : allGroupings)
                {
                    ChargeCodeGrouping grouping = new ChargeCodeGrouping(entry);

                    ChargeCodeGroupingsManager.this.allGroupings.add(grouping);
                    groupingsById.put(grouping.getId(), grouping);

                    long parentId = entry.getParentId();
                    ChargeCodeGrouping parent;
                    // A parent id above 0 names another grouping. If that parent comes later in
                    // the position-ordered list, it is not registered yet, and this grouping
                    // becomes an orphan.
                    if (parentId > 0)
                    {
                        parent = getGrouping(parentId);
                    }
                    else
                    {
                        parent = newRoot;
                    }

                    if (parent != null)
                    {
                        parent.add(grouping);
                    }
                    else
                    {
                        // If we weren't able to find the parent now, hold it for later
                        orphans.add(grouping);
                    }
                }

                // Handle orphans now
                for (ChargeCodeGrouping orphan : orphans)
                {
                    // Every grouping is registered by now, so look the parent up again
                    ChargeCodeGrouping parent = getGrouping(orphan.getEntry().getParentId());
                    // For example, B (parent 9) is read before C (id 9), so B waits among the
                    // orphans and joins C here. A grouping whose parent never appears stays out of
                    // the tree but remains in groupingsById and allGroupings.
                    if (parent != null)
                    {
                        parent.add(orphan);
                    }
                }

                // Members are attached only after every grouping is registered, so each lookup by
                // grouping id sees the complete map.
                db.getChargeGroupings().getMembersTable().loadAll(new Delegate<ChargeCodeGroupingMemberEntry>()
                {
                    boolean hadCodeError = false;
                    boolean hadGroupingError = false;

                    @Override
                    public void execute(ChargeCodeGroupingMemberEntry entry)
                    {
                        ChargeCode code = codes.get(entry.getChargeId());
                        ChargeCodeGrouping grouping;

                        // A missing code is logged, but the member is still added with a null
                        // code. Only the first such case goes through PMDUtils.logWarning; later
                        // ones go to the app logger.
                        if (code == null)
                        {
                            String error = String.format("Can't find a charge code specified by a grouping member. GroupingID=%d ChargeId=%d", entry.getGroupingId(), entry.getChargeId());
                            if (!hadCodeError)
                            {
                                PMDUtils.logWarning(new IllegalArgumentException(error));
                                hadCodeError = true;
                            }
                            else
                            {
                                Singletons.getLogger().warning(LOG_TAG, error);
                            }
                        }

                        // A member whose grouping id is not registered is not added; the first
                        // such case with a non-negative grouping id is logged.
                        grouping = groupingsById.get(entry.getGroupingId());
                        if (grouping != null)
                        {
                            grouping.add(new ChargeCodeGroupingMember(entry, code));
                        }
                        else if (entry.getGroupingId() >= 0 && !hadGroupingError)
                        {
                            String error = String.format("Can't find a parent grouping specified by a grouping member. GroupingID=%d ChargeID=%d", entry.getGroupingId(), entry.getChargeId());
                            if (!hadGroupingError)
                            {
                                PMDUtils.logWarning(new IllegalArgumentException(error));
                                hadGroupingError = true;
                            }
                            else
                            {
                                Singletons.getLogger().warning(LOG_TAG, error);
                            }
                        }
                    }
                });
            }
            // The new root is assigned only after the tree is fully built, and then observers
            // receive this manager.
            root = newRoot;
            dataChangeObservable.onNext(this);
        }
    }

    private ChargeCodeGrouping getGrouping(long id)
    {
        return groupingsById.get(id);
    }
}
