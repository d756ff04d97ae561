package com.fenrolio.android.data;

/**
 * Marker interface tagging entities as 'Locally Editable'.
 */
public interface LocallyEditable {
}
