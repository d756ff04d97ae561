/*
 * Builds and reads the extras of an Intent that opens a database-backed list screen. It adds a
 * data type, an optional secondary data type, a title, ids to bring to the top and a parent item
 * id to the selection and filtering support inherited from
 * BaseDatabaseInsertableListActivityIntentHelper. Setters write into the wrapped Intent and return
 * the helper so calls can be chained, and the self-referencing parameter T lets subclasses keep
 * their own type through the chain. A helper built from a Context fills the Intent before launch,
 * and one built from a received Intent reads the same keys back.
 */
package com.fenrolio.android.searchablelists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrolio.android.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DatabaseInsertableListIntentHelper<T extends DatabaseInsertableListIntentHelper> extends BaseDatabaseInsertableListActivityIntentHelper<T> {

	/**
	 * Returned by getParentItemId when no parent id has been stored.
	 */
	public static final long PARENT_ID_NONE = -1;
	private static final String KEY_PARENT_ID = "parentId";

    /**
     * Keys stored directly in the Intent's extras, unlike KEY_PARENT_ID, which lives in the custom
     * bundle.
     */
    private static final class Extras {
        static final String DATA_TYPE = "dataType";
        static final String SECONDARY_DATA_TYPE = "secondaryDataType";
        static final String TITLE = "title";
        static final String TITLE_RES = "titleRes";
        static final String BRING_TO_TOP = "bringToTop";
    }
	
	protected DatabaseInsertableListIntentHelper(Context context) {
		super(context);
	}
	
	protected DatabaseInsertableListIntentHelper(Context context, Class<?> activityClass) {
		super(context, activityClass);
	}

	protected DatabaseInsertableListIntentHelper(Intent intent) {
		super(intent);
	}
	
	/**
	 * Stores the DataType's database int. These setters are protected, so only subclasses choose
	 * the type, and they return the raw helper rather than T.
	 */
	protected DatabaseInsertableListIntentHelper withDataType(DataType dataType) {
		return withDataType(dataType.getDbType());
	}
	
	protected DatabaseInsertableListIntentHelper withDataType(int dataTypeDbType) {
	    getIntent().putExtra(Extras.DATA_TYPE, dataTypeDbType);
	    return this;
	}

    /**
     * Returns 0 when no data type was set.
     */
    public int getDataType() {
        return getIntent().getIntExtra(Extras.DATA_TYPE, 0);
    }

    protected DatabaseInsertableListIntentHelper withSecondaryDataType(DataType dataType) {
        return withSecondaryDataType(dataType.getDbType());
    }

    protected DatabaseInsertableListIntentHelper withSecondaryDataType(int dataTypeDbType) {
        getIntent().putExtra(Extras.SECONDARY_DATA_TYPE, dataTypeDbType);
        return this;
    }

    public int getSecondaryDataType() {
        return getIntent().getIntExtra(Extras.SECONDARY_DATA_TYPE, 0);
    }

    /**
     * TITLE_RES is cleared first because getTitle prefers it whenever that key exists, so an
     * earlier resource title would otherwise win over this string.
     */
    public T withTitle(String title) {
          getIntent().removeExtra(Extras.TITLE_RES);
          getIntent().putExtra(Extras.TITLE, title);
          return (T) this;
    }

    /**
     * Mirrors the string overload: it removes TITLE so only the resource form remains.
     */
    public T withTitle(int titleRes) {
          getIntent().removeExtra(Extras.TITLE);
          getIntent().putExtra(Extras.TITLE_RES, titleRes);
          return (T) this;
    }

    /**
     * Resolves the resource through the caller's Context. With neither key present it falls
     * through to getStringExtra, which returns null.
     */
    public String getTitle(Context context) {
        if(getIntent().hasExtra(Extras.TITLE_RES)) {
    	    return context.getString(getIntent().getIntExtra(Extras.TITLE_RES, 0));
    	} else {
    		return getIntent().getStringExtra(Extras.TITLE);
    	}
    }
    
    /**
     * Wraps the single id in a one-element array for the inherited withSelectedIds.
     */
    public T withSelectedId(long selectedId) {
        return withSelectedIds(new long[] { selectedId });
    }

    /**
     * Each of these overrides delegates unchanged to the inherited method and declares it public
     * here, returning T.
     */
    @Override
    public T withAllowDeselect() {
        return super.withAllowDeselect();
    }

    @Override
    public T withAllowDeselect(boolean allowDesectNotNull) {
        return super.withAllowDeselect(allowDesectNotNull);
    }

    @Override
    public T withFilterByIds(List<Long> filterByIds) {
        return super.withFilterByIds(filterByIds);
    }
    @Override
    public T withFilterByIds(long[] filterByIds) {
        return super.withFilterByIds(filterByIds);
    }

    /**
     * Wraps the id in a one-element list so both overloads share one storage path.
     */
    public T withBringToTop(long id) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        return withBringToTop(ids);
    }

    /**
     * Stored under BRING_TO_TOP through the inherited putExtra. getBringToTop reads it back with
     * getListOfLongExtra.
     */
    public T withBringToTop(List<Long> ids) {
        putExtra(Extras.BRING_TO_TOP, ids, null);
        return (T) this;
    }

    public List<Long> getBringToTop() {
        return getListOfLongExtra(Extras.BRING_TO_TOP);
    }

	/**
	 * Kept in the custom bundle, not in the Intent extras directly.
	 */
	public T withParentItemId(long templateNoteId) {
		getOrCreateCustomBundle().putLong(KEY_PARENT_ID, templateNoteId);
		return (T) this;
	}

	/**
	 * Even a read goes through getOrCreateCustomBundle, so calling this attaches an empty bundle
	 * if none exists. It returns PARENT_ID_NONE (-1) when the key is absent.
	 */
	public long getParentItemId() {
		return getOrCreateCustomBundle().getLong(KEY_PARENT_ID, PARENT_ID_NONE);
	}

	/**
	 * Returns null when the selection array is null or empty. For example, {42, 7} gives 42.
	 */
	public Long getFirstSelectionOrNull() {
		final long[] selectedIds = getSelectedIds();
		if(selectedIds != null && selectedIds.length > 0) {
			return selectedIds[0];
		}
		else {
			return null;
		}
	}

	/**
	 * Maps "no selection" to 0.
	 */
	public long getFirstSelectionOrZero() {
		Long id = getFirstSelectionOrNull();
		return id != null ? id : 0;
	}

	/**
	 * When getCustomBundle returns null, a new empty Bundle is created and handed to
	 * withCustomBundle before it is returned. Otherwise the existing bundle is returned.
	 */
	protected Bundle getOrCreateCustomBundle() {
		Bundle customBundle = getCustomBundle();
		if(customBundle == null) {
			customBundle = new Bundle();
			withCustomBundle(customBundle);
		}
		return customBundle;
	}
}
