/*
 * Describes one entry of a location filter list, which is either a heading, a place-of-service
 * group with a code, or a single location with an id; it can also hold child locations. Equality
 * and hashing let items be found in sets and lists: places of service match by code, other items
 * by location id.
 */
package com.fenrolio.android.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class CensusLocationFilterAdapterItem {
    public final String name;

    public final Long locationId;

    public final boolean isPlaceOfService;

    public final String placeOfServiceCode;

    /**
     * Always starts as an empty ArrayList; the reference is final but the list itself can still
     * change.
     */
    public final List<CensusLocationFilterAdapterItem> locations;

    public final boolean isHeading;


    public CensusLocationFilterAdapterItem(final String name, final Long id,
      final boolean isPlaceOfService, final String code, final boolean isHeading) {
        super();
        this.name = name;
        this.locationId = id;
        this.isPlaceOfService = isPlaceOfService;
        this.placeOfServiceCode = code;
        this.isHeading = isHeading;
        this.locations = new ArrayList<>();
    }

    @Override
    public int hashCode() {
        // Hashes the location id, or the place-of-service code when the id is null. 29 and 43 are
        // the odd seed and multiplier the builder requires.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(29, 43);
        return hashCodeBuilder.append(locationId == null ? placeOfServiceCode : locationId)
            .toHashCode();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final CensusLocationFilterAdapterItem adapterItem = (CensusLocationFilterAdapterItem)object;

        // Which key is compared depends on this item's isPlaceOfService flag.
        return isPlaceOfService ? placeOfServiceCode.equals(adapterItem.placeOfServiceCode) :
            locationId.equals(adapterItem.locationId);
    }

    public boolean isUnassignedPos() {
        // True only for a place of service whose code is in Location.UNASSIGNED_PLACE_OF_SERVICES.
        return isPlaceOfService && Location.UNASSIGNED_PLACE_OF_SERVICES.contains(placeOfServiceCode);
    }
}
