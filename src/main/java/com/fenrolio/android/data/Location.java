/*
 * Holds a place where care is given: a numeric id, a name, a deleted flag and a place-of-service
 * code, kept as an immutable value. Instances are read from a sync data stream or from a database
 * cursor and are written back to SQLite through the bound insert and delete statements inherited
 * from DatabaseInsertable. Two static tables turn a place-of-service code into a display name, and
 * both are filled once in static initialisers when the class loads. The column and stream read
 * orders below must match whatever writes those rows and streams.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Location extends DatabaseInsertable implements Serializable {

    /**
     * This is the code that the place-of-service map names "Other".
     */
    public static final String OTHER_POS_CODE = "99";
    private static final long serialVersionUID = 1L;
    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "Location");
    /**
     * Maps each code string to its display name. Codes found neither here nor in the unassigned
     * set resolve to null.
     */
    private static final Map<String, String> sPlaceOfServiceMap = new HashMap<>();

    static {
        sPlaceOfServiceMap.put("1", "Pharmacy");
        sPlaceOfServiceMap.put("2", "Telehealth Provided Other than in Patient’s Home");
        sPlaceOfServiceMap.put("3", "School");
        sPlaceOfServiceMap.put("4", "Homeless Shelter");
        sPlaceOfServiceMap.put("5", "Indian Health Service Free-standing Facility");
        sPlaceOfServiceMap.put("6", "Indian Health ServiceProvider-based Facility");
        sPlaceOfServiceMap.put("7", "Tribal 638 Free-standing Facility");
        sPlaceOfServiceMap.put("8", "Tribal 638 Provider-based Facility");
        sPlaceOfServiceMap.put("9", "Prison/ Correctional Facility");
        sPlaceOfServiceMap.put("10", "Telehealth Provided in Patient’s Home");
        sPlaceOfServiceMap.put("11", "Office");
        sPlaceOfServiceMap.put("12", "Home");
        sPlaceOfServiceMap.put("13", "Assisted Living Facility");
        sPlaceOfServiceMap.put("14", "Group Home");
        sPlaceOfServiceMap.put("15", "Mobile Unit");
        sPlaceOfServiceMap.put("16", "Temporary Lodging");
        sPlaceOfServiceMap.put("17", "Walk-in Retail Health Clinic");
        sPlaceOfServiceMap.put("18", "Place of Employment-Worksite");
        sPlaceOfServiceMap.put("19", "Hospital Outpatient, Off Campus");
        sPlaceOfServiceMap.put("20", "Urgent Care Facility");
        sPlaceOfServiceMap.put("21", "Hospital Inpatient");
        sPlaceOfServiceMap.put("22", "Hospital Outpatient, On Campus");
        sPlaceOfServiceMap.put("23", "Hospital Emergency Room");
        sPlaceOfServiceMap.put("24", "Ambulatory Surgical Center");
        sPlaceOfServiceMap.put("25", "Birthing Center");
        sPlaceOfServiceMap.put("26", "Military Treatment Facility");
        sPlaceOfServiceMap.put("27", "Outreach Site/ Street");
        sPlaceOfServiceMap.put("31", "Skilled Nursing Facility");
        sPlaceOfServiceMap.put("32", "Nursing Facility");
        sPlaceOfServiceMap.put("33", "Custodial Care Facility");
        sPlaceOfServiceMap.put("34", "Hospice");
        sPlaceOfServiceMap.put("41", "Ambulance - Land");
        sPlaceOfServiceMap.put("42", "Ambulance – Air or Water");
        sPlaceOfServiceMap.put("49", "Independent Clinic");
        sPlaceOfServiceMap.put("50", "Federally Qualified Health Center");
        sPlaceOfServiceMap.put("51", "Inpatient Psychiatric Facility");
        sPlaceOfServiceMap.put("52", "Psychiatric Facility-Partial Hospitalization");
        sPlaceOfServiceMap.put("53", "Community Mental Health Center");
        sPlaceOfServiceMap.put("54", "Intermediate Care Facility/ Individuals with Intellectual Disabilities");
        sPlaceOfServiceMap.put("55", "Residential Substance Abuse Treatment Facility");
        sPlaceOfServiceMap.put("56", "Psychiatric Residential Treatment Center");
        sPlaceOfServiceMap.put("57", "Non-residential Substance Abuse Treatment Facility");
        sPlaceOfServiceMap.put("58", "Non-residential Opioid Treatment Facility");
        sPlaceOfServiceMap.put("60", "Mass Immunization Center");
        sPlaceOfServiceMap.put("61", "Comprehensive Inpatient Rehabilitation Facility");
        sPlaceOfServiceMap.put("62", "Comprehensive Outpatient Rehabilitation Facility");
        sPlaceOfServiceMap.put("65", "Dialysis Clinic");
        sPlaceOfServiceMap.put("66", "Programs of All-Inclusive Care for the Elderly (PACE) Center*");
        sPlaceOfServiceMap.put("71", "Public Health Clinic");
        sPlaceOfServiceMap.put("72", "Rural Health Clinic");
        sPlaceOfServiceMap.put("81", "Independent Laboratory");
        sPlaceOfServiceMap.put("99", "Other");
    }

    /**
     * Codes in this set resolve to "Unassigned" in getPlaceOfServiceName. The set is checked
     * before the map, so a code added here overrides any map entry for it.
     */
    public static final Set<String> UNASSIGNED_PLACE_OF_SERVICES = new HashSet<>();

    static {
        UNASSIGNED_PLACE_OF_SERVICES.addAll(Arrays.asList("28", "29", "30", "35", "36", "37", "38", "39", "40", "43",
                "44", "45", "46", "47", "48", "59", "63", "64", "67", "68", "69", "70", "73", "74", "75",
                "76", "77", "78", "79", "80", "82", "83", "84", "85", "86", "87", "88", "89", "90", "91",
                "92", "93", "94", "95", "96", "97", "98"));
    }

    private final long id;
    private final String name;
    private final boolean isDeleted;
    private final String placeOfServiceCode;

    /**
     * An id-only instance has a null name and code and is not deleted. On insert it is stored with
     * empty strings for both.
     */
    public Location(long id) {
        this(id, null, false, null);
    }

    private Location(long id, String name, boolean isDeleted, String placeOfServiceCode) {
        this.id = id;
        this.name = name;
        this.isDeleted = isDeleted;
        this.placeOfServiceCode = placeOfServiceCode;
    }

    /**
     * Reads fields in a fixed order that must match the stream's writer. For a live row the id
     * comes from the stream as an int, replacing the argument. For a deleted row no id is read and
     * the caller's id is kept. The name and the code follow as two UTF strings.
     */
    public static final Location createFromDataIncludingDeletedStatus(DataInputStream dataInputStream, long id, boolean isDeleted)
            throws IOException {
        if (!isDeleted) {
            id = dataInputStream.readInt();
        }
        String name = dataInputStream.readUTF();
        String placeOfService = dataInputStream.readUTF();
        return new Location(id, name, isDeleted, placeOfService);
    }

    /**
     * Binds id, name, deleted flag (1 or 0) and code to parameters 1 to 4. A null name or code is
     * stored as an empty string, so reading the row back gives "" rather than null.
     */
    @Override
    public final void prepareInsertQuery(SQLiteStatement insertStatement) {
        insertStatement.bindLong(1, id);
        insertStatement.bindString(2, name != null ? name : "");
        insertStatement.bindLong(3, isDeleted ? 1 : 0);
        insertStatement.bindString(4, placeOfServiceCode != null ? placeOfServiceCode : "");
    }

    @Override
    public final void prepareDeleteQuery(SQLiteStatement deleteStatement) {
        // Only the id is bound, so the delete statement must have the id as its single parameter.
        deleteStatement.bindLong(1, id);
    }

    @Override
    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final boolean isDeleted() {
        return isDeleted;
    }

    public String getPlaceOfServiceCode() {
        return placeOfServiceCode;
    }

    public String getPlaceOfServiceName() {
        return getPlaceOfServiceName(placeOfServiceCode);
    }

    /**
     * The unassigned set is checked first, then the map. For example "28" gives "Unassigned", "11"
     * gives "Office", and "100" or null gives null, because neither structure holds them.
     */
    public static String getPlaceOfServiceName(String posCode) {
        if (Location.UNASSIGNED_PLACE_OF_SERVICES.contains(posCode)) {
            return "Unassigned";
        } else {
            return sPlaceOfServiceMap.get(posCode);
        }
    }

    /**
     * Expects the columns in the order id, name, deleted, code. Any deleted value above zero
     * counts as deleted.
     */
    public static final Location createFromCursor(Cursor cursor) {
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        boolean isDeleted = cursor.getLong(2) > 0;
        String placeOfService = cursor.getString(3);
        return new Location(id, name, isDeleted, placeOfService);
    }

    @Override
    public final String toString() {
        // Returns the name, which is null for an instance built from an id alone.
        return getName();
    }

}
