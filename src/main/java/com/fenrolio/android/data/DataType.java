package com.fenrolio.android.data;

import android.content.Context;
import android.text.TextUtils;

import com.fenrolio.android.R;

import java.util.HashMap;

/**
 * Enum used to help distinguish between different types of data. Each value carries a database type code, an
 * analytics label and an optional string resource for display to users.
 */
public enum DataType {
    /**
     * Each code must be unique, because the lookup map keeps only one value per code. The first
     * nineteen codes are single bits from 0x1 to 0x40000. Declaration order does not follow code
     * order: AWAY comes before VISIT_ATTACHMENTS.
     */
    LOCATIONS(0x1, "Locations", R.string.list_title_locations), //1
    PROFILES(0x2, "Profiles"), //2
    UNIQUE_IDS(0x4, "UniqueIDs"),//4
    REFERRALS(0x8, "Referrals"),//8
    PATIENTS(0x10, "Patients"),//16
    PREFERENCES(0x20, "Preferences"),//32
    VISITS(0x40, "Visits"),//64
    DIAGNOSES(0x80, "Diagnoses", R.string.list_title_diagnoses),//128
    CHARGES(0x100, "Charges", R.string.list_title_charges),//256
    APPOINTMENTS(0x200, "Appointments"),//512
    MODIFIERS(0x400, "Modifiers", R.string.list_title_modifiers),//1024
    EDITS(0x800, "Edits"),//2048
    MESSAGES(0x1000, "Messages", R.string.message_title),//4096
    TEMPLATES(0x2000, "Templates"),//8192
    QUESTIONS(0x4000, "Questions"),//16384
    CARE_TEAM(0x8000, "CareTeam"),//32768
    AWAY(0x20000, "Away"),//131072
    VISIT_ATTACHMENTS(0x10000, "VisitAttachments", R.string.visit_label_visit_attachments),//65536
    GROUPS(0x40000, "Groups"),//262144
    /**
     * From here on the codes are not single bits and overlap the flags above. For example,
     * CONTACTS 0x3 equals LOCATIONS | PROFILES, so none of these values can be combined or tested
     * as bit masks.
     */
    CENSUS_GROUPS(0x1853D3, "CensusGroups"),//1594323
    ACTIVE_PATIENTS(0x81BF1, "ActivePatients"), //531441
    FILTERS(0x2B3FB, "Filters"),//177147
    LOGIN_INFO(0xE6A9, "LoginInfo"),//59049
    SYNC_STATUS(0x4CE3, "SyncStatus"), //19683
    USER_INFO(0x19A1, "UserInfo"),//6561
    LOCAL_CHANGES(0x88B, "LocalChanges"),//2187
    HIGH_LEVEL_PROVIDERS(0x2D9, "HighLevelProviders"),//729
    MID_LEVEL_PROVIDERS(0xF3, "MidLevelProviders"),//243
    ALL_PROVIDERS(0x51, "Providers"),//81
    ATTACHMENTS(0x1B, "Attachments"),// 27
    WORKER_QUEUE(0x9, "WorkerQueue"), // 9
    CONTACTS(0x3, "Contacts"); // 3

    final private int dbType;
    // Label used for analytics, and the string resource shown to users (0 when there is none).
    final private String analyticsLabel;
    final private int userDisplayResId;

    /** Maps each database type code to its value. */
    static final HashMap<Integer, DataType> dbTypeLookup = new HashMap<Integer, DataType>();
    static {
        // Filled once at class load. A duplicate code would silently replace the earlier entry.
        for (DataType t : DataType.values()) {
            dbTypeLookup.put(t.getDbType(), t);
        }
    }

    /**
     * Returns null for a code that no value carries.
     */
    public static DataType fromDbType(int dbType) {
        return dbTypeLookup.get(dbType);
    }

    /** Returns the String returned by {@link #getAnalyticsLabel()}, or "Unknown" if that String is not defined */
    public static String getAnalyticsLabelOrUnknown(DataType type) {
        // A null type and an empty label both fall through to "Unknown".
        if( type != null )
        {
            String analyticsLabel = type.getAnalyticsLabel();
            if( !TextUtils.isEmpty(analyticsLabel))
            {
                return analyticsLabel;
            }
        }
        return "Unknown";
    }


    DataType( int newDbType, String newAnalyticsLabel, int newUserDisplayResId ) {
        dbType = newDbType;
        analyticsLabel = newAnalyticsLabel;
        userDisplayResId = newUserDisplayResId;
    }

    DataType( int newDbType, String newAnalyticsLabel ) {
        this( newDbType, newAnalyticsLabel, 0 );
    }

    public int getDbType() {
        return dbType;
    }

    public String getUserDisplayString( Context context ) {
        // Values built with the two-argument constructor have no resource and return null instead
        // of a string.
        if( userDisplayResId == 0 ) return null;

        return context.getString( userDisplayResId );
    }

    public String getAnalyticsLabel() {
        return analyticsLabel;
    }
}
