package com.fenrolio.android.singletons;

import android.content.Context;

import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.database.DatabaseHelper;

/**
 * This singleton manages retaining the user profile locally, so that any UI can use it
 * and know what the current user's role is. The profile is observable such that should the user
 * show up at a later time than the UI is initialized, the UI can still do logic with the profile data.
 */
public class UserProfileManager
{
    UserProfileManager()
    {
    }

    public InitializedObservable<Profile> observeUserProfile(Context context)
    {
        if (userProfileObservable == null)
        {
            // Built on the first call and cached; the context passed to later calls is ignored.
            userProfileObservable = DatabaseHelper.get().getUniqueIds().observeUserId(context)
                    .flatMap(id -> {
                        // an id of 0 means there is no user yet
                        if (id == 0L)
                        {
                            // User id 0 maps to a null profile, so subscribers and getUserProfile
                            // see null until a user exists.
                            return Observable.just(null);
                        }
                        else
                        {
                            return DatabaseHelper.get().getProfiles().observeUser(id);
                        }
                    })
                    .initialized();
        }
        return userProfileObservable;
    }

    public InitializedObservable<Long> observeRoleVersionOfApp(Context context)
    {
        if (roleObservable == null)
        {
            // The application context is captured because the subscription lives as long as this
            // manager.
            Context appContext = context.getApplicationContext();

            roleObservable = new InitializedObservable<>();
            observeUserProfile(appContext).subscribe( profile ->
                {
                    long newVersion = RoleUtils.getRoleVersionOfApp(appContext, profile);
                    Long previousVersion = roleObservable.getLast();

                    // The first value is always emitted; after that, only changes are emitted. The
                    // null check must come first, because comparing with a null Long would throw
                    // on unboxing.
                    if (previousVersion == null || newVersion != previousVersion)
                    {
                        roleObservable.onNext(newVersion);
                    }
                }
            );
        }

        return roleObservable;
    }

    public Profile getUserProfile(Context context)
    {
        // Null before the first emission or while there is no user.
        return observeUserProfile(context).getLast();
    }

    private InitializedObservable<Profile> userProfileObservable;
    private InitializedObservable<Long> roleObservable;
}
