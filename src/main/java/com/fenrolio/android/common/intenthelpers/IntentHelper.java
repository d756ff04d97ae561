/*
 * Wraps an Intent and builds it up through chained calls that return the helper cast to the
 * self-type T, then launches it as an activity, an activity for result, a service, a foreground
 * service or a broadcast. The ActivityOptionsCompat set by the slide methods is shared state:
 * every activity launch checks it and passes its bundle when present, so the animation must be
 * chosen before starting. Long lists are written as long-array extras and read back from either a
 * long array or a joined string.
 */
package com.fenrolio.android.common.intenthelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.lang.StringUtils;

public class IntentHelper<T extends IntentHelper> {
    /**
     * Set by every constructor; every builder and start method works on this one instance.
     */
    private Intent intent;

    /**
     * Null until a slide method runs; while null, the start calls use the plain overloads with no
     * options bundle.
     */
    private ActivityOptionsCompat activityOptions;

    public IntentHelper(Context packageContext, Class<?> cls) {
        intent = new Intent(packageContext, cls);
    }

    public IntentHelper(String action) {
        intent = new Intent(action);
    }

    public IntentHelper(Intent intent) {
        // A null intent is replaced with an empty one, so getIntent does not return null.
        this.intent = intent != null ? intent : new Intent();
    }

    public IntentHelper() {
        this(new Intent());
    }

    public Intent getIntent() {
        return intent;
    }

    public T addFlags(int flags) {
        getIntent().addFlags(flags);
        // Unchecked cast: correct only when T is the runtime class of this helper, as in the
        // subclass declarations.
        return (T) this;
    }

    public T asNewTask() {
        return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public T asClearTask() {
        return addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public T asClearTop() {
        return addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    protected T asSlideOverFromRight(Context context) {
        // A later slide call replaces these options, so the last animation chosen wins.
        activityOptions = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.activity_freeze);
        return (T) this;
    }

    protected T asSlideOverFromBottom(Context context) {
        activityOptions = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_from_bottom, R.anim.activity_freeze);
        return (T) this;
    }

    protected void startActivity(Context context) {
        if(activityOptions == null) {
            context.startActivity(getIntent());
        } else {
            context.startActivity(getIntent(), activityOptions.toBundle());
        }
    }

    protected void startActivity(Fragment fragment) {
        if(activityOptions == null) {
            fragment.startActivity(getIntent());
        } else {
            fragment.startActivity(getIntent(), activityOptions.toBundle());
        }
    }

    protected void startActivity(android.app.Fragment fragment) {
        if(activityOptions == null) {
            fragment.startActivity(getIntent());
        } else {
            fragment.startActivity(getIntent(), activityOptions.toBundle());
        }
    }

    protected void startActivity(ActivityStartAdapter adapter) {
        adapter.startActivity(this);
    }

    protected void startActivityForResult(Activity activity, int requestCode) {
        if(activityOptions == null) {
            activity.startActivityForResult(getIntent(), requestCode);
        } else {
            activity.startActivityForResult(getIntent(), requestCode, activityOptions.toBundle());
        }
    }

    protected void startActivityForResult(Fragment fragment, int requestCode) {
        if(activityOptions == null) {
            fragment.startActivityForResult(getIntent(), requestCode);
        } else {
            fragment.startActivityForResult(getIntent(), requestCode, activityOptions.toBundle());
        }
    }

    protected ActivityForResultHelper forActivityResult() {
        return new ActivityForResultHelper(this);
    }

    protected void startService(Context context) {
        context.startService(getIntent());
    }

    protected void startForegroundService(Context context) {
        // startForegroundService exists only from API 26 (O); older versions fall back to a plain
        // startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(getIntent());
        } else {
            startService(context);
        }
    }

    protected void sendBroadcast(Context context) {
        context.sendBroadcast(getIntent());
    }

    protected T putExtra(String key, LongList list) {
        // A null list still calls putExtra, with a null array.
        long[] primitive = null;

        if(list != null) {
            primitive = list.toArray();
        }

        getIntent().putExtra(key, primitive);
        return (T) this;
    }

    protected T putExtra(String key, List<Long> list, Long defaultValue) {
        getIntent().putExtra(key, ListUtils.toPrimitiveArray(list, defaultValue));
        return (T) this;
    }

    protected List<Long> getListOfLongExtra(String key) {
        return getListOfLongExtra(key, false);
    }

    /**
     * coerce decides the result when the array extra is missing: an empty list if true, null if
     * false.
     */
    protected List<Long> getListOfLongExtra(String key, boolean coerce){
        List<Long> items = null;
        long[] longArray = getIntent().getLongArrayExtra(key);
        if(longArray != null) {
            items = ListUtils.toGenericList(longArray);
        } else if(coerce) {
            items = new ArrayList<>(0);
        }
        return items;
    }

    protected List<Long> getListOfLongFromJoinedStringExtra(String key) {
        return getListOfLongFromJoinedStringExtra(key, false);
    }

    /**
     * A blank or missing string counts as absent; with coerce false this returns null, with true
     * an empty list.
     */
    protected List<Long> getListOfLongFromJoinedStringExtra(String key, boolean coerce){
        List<Long> items = null;
        String value = getIntent().getStringExtra(key);

        if(StringUtils.isNotBlank(value)){
            items = PMDUtils.splitAndParse(value);
        } else if(coerce) {
            items = new ArrayList<>(0);
        }

        return items;
    }

    /**
     * The array lookup runs with coerce false so a missing array falls through to the
     * joined-string lookup, which alone applies coerce; for example, no array and no string with
     * coerce true gives an empty list.
     */
    protected List<Long> getListOfLongExtraOrLegacy(String key, boolean coerce) {
        List<Long> list = getListOfLongExtra(key, false);
        if(list == null) {
            list = getListOfLongFromJoinedStringExtra(key, coerce);
        }
        return list;
    }
}
