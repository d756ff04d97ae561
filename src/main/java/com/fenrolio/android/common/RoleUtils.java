/*
 * Translates the role id stored on the signed-in user's profile into the role version of the app
 * the user sees, and answers feature questions from it. Helpers that take a Context look up the
 * current user's profile through DatabaseHelper. Helpers that take a Profile read its role id
 * directly. Both paths end in the long-based getRoleVersionOfApp or isMessagingOnlyVersionOfApp.
 * The allow methods first reject a null profile and messaging-only roles, then test the mapped
 * role version.
 */
package com.fenrolio.android.common;

import android.content.Context;

import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.singletons.Singletons;

public class RoleUtils {
    /**
     * ROLE_PCP is only ever returned by getRoleVersionOfApp; a stored role id of 3 maps to
     * NO_KNOWN_ROLE there.
     */
    public static final long NO_KNOWN_ROLE = -1L;
    public static final long ROLE_DOCTOR = 1L;
    public static final long ROLE_NURSE_OR_STAFF = 2L;
    public static final long ROLE_PCP = 3L;
    public static final long ROLE_MESSAGING_ONLY = 20L;
    public static final long ROLE_PATIENT = 30L;

    /**
     * Compares the raw stored role id rather than the mapped version, so only a stored 30 counts;
     * a user stored with role 20 does not.
     */
    public static boolean isPatient(Context appContext) {
        return getRoleId(appContext) == ROLE_PATIENT;
    }

    public static long getRoleVersionOfApp(final Context appContext) {
        return getRoleVersionOfApp(appContext, getRoleId(appContext));
    }

    public static InitializedObservable<Long> observeRoleVersionOfApp(final Context appContext) {
        return Singletons.getUserProfileManager().observeRoleVersionOfApp(appContext.getApplicationContext());
    }

    public static long getRoleVersionOfApp(final Context appContext, final Profile profile) {
        if (profile == null) {
            return RoleUtils.NO_KNOWN_ROLE;
        }

        long dbRoleId = profile.getRoleId();
        return getRoleVersionOfApp(appContext, dbRoleId);
    }

    /**
     * Example: stored 30 maps to ROLE_MESSAGING_ONLY (20). Stored 1 maps to ROLE_PCP (3) when
     * preferences mark the company as PCP-only, otherwise to ROLE_DOCTOR. The 0 from getRoleId and
     * any unlisted id fall to NO_KNOWN_ROLE.
     */
    public static long getRoleVersionOfApp(final Context appContext, final long dbRoleId) {
        // Database roles 4 and 8 are treated as nurse/staff as well
        if (dbRoleId == RoleUtils.ROLE_NURSE_OR_STAFF || dbRoleId == 4L || dbRoleId == 8L) {
            return RoleUtils.ROLE_NURSE_OR_STAFF;
        } else if (dbRoleId == RoleUtils.ROLE_DOCTOR && UserPreferencesManager.getAccessor(appContext).isPcpOnlyCompany()) {
            return RoleUtils.ROLE_PCP;
        } else if (dbRoleId == RoleUtils.ROLE_DOCTOR) {
            return RoleUtils.ROLE_DOCTOR;
        } else if (dbRoleId == RoleUtils.ROLE_PATIENT || dbRoleId == RoleUtils.ROLE_MESSAGING_ONLY) {
            return RoleUtils.ROLE_MESSAGING_ONLY;
        } else {
            return RoleUtils.NO_KNOWN_ROLE;
        }
    }

    /**
     * With no stored profile this returns 0, which matches no role constant, so every comparison
     * made by callers fails.
     */
    static long getRoleId(final Context context) {
        long userId = DatabaseHelper.get().getUniqueIds().getUserId(context);
        Profile profile = DatabaseHelper.get().getProfiles().getProfile(userId, context);

        if (profile != null) {
            return profile.getRoleId();
        }

        return 0;
    }

    public static boolean isMessagingOnlyVersionOfApp(final Context appContext) {
        return isMessagingOnlyVersionOfApp(getRoleId(appContext));
    }

    /**
     * A null profile is reported and then treated as messaging-only by returning true; the allow
     * methods check for null first so they never reach this.
     */
    public static boolean isMessagingOnlyVersionOfApp(final Profile profile) {
        if (profile == null) {
            PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Trying to check isMessagingOnly on a null profile"));
            return true;
        }
        return isMessagingOnlyVersionOfApp(profile.getRoleId());
    }

    public static boolean isMessagingOnlyVersionOfApp(final long roleId) {
        return roleId == ROLE_MESSAGING_ONLY || roleId == ROLE_PATIENT;
    }

    /**
     * Tests the raw role id, so only role 1 passes, including doctors whose app version maps to
     * PCP.
     */
    public static boolean canRoleAddVisits(long roleId) {
        return roleId == ROLE_DOCTOR;
    }

    /**
     * Visits need both the raw role and the stored product line to allow them.
     */
    public static boolean canAddVisits(Context context, long roleId) {
        return canRoleAddVisits(roleId) && canProductLineAddVisits(context);
    }

    public static boolean canProductLineAddVisits(Context context) {
        UserPreferencesManager.ProductLine productLine = UserPreferencesManager.getProductLine(context);
        return productLine == UserPreferencesManager.ProductLine.CHARGE_CAPTURE_AND_MIPS || productLine == UserPreferencesManager.ProductLine.BILLING_SERVICES;
    }

    /**
     * Among non-null, non-messaging profiles, any mapped version other than PCP or nurse/staff
     * passes, including a role that maps to NO_KNOWN_ROLE.
     */
    public static boolean allowDrafts(final Context context, final Profile profile) {
        if (profile == null) {
            return false;
        }

        if (isMessagingOnlyVersionOfApp(profile)) {
            return false;
        }

        long userRole = RoleUtils.getRoleVersionOfApp(context, profile);

        return userRole != RoleUtils.ROLE_PCP && userRole != RoleUtils.ROLE_NURSE_OR_STAFF;
    }

    /**
     * Unlike drafts and appointments, census needs only a non-null profile that is not
     * messaging-only.
     */
    public static boolean allowCensus(final Profile profile) {
        if (profile == null) {
            return false;
        }

        if (isMessagingOnlyVersionOfApp(profile)) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same gate as allowDrafts.
     */
    public static boolean allowAppointments(final Context context, final Profile profile) {
        if (profile == null) {
            return false;
        }

        if (isMessagingOnlyVersionOfApp(profile)) {
            return false;
        }

        long userRole = RoleUtils.getRoleVersionOfApp(context, profile);
        return userRole != RoleUtils.ROLE_PCP && userRole != RoleUtils.ROLE_NURSE_OR_STAFF;
    }

}
