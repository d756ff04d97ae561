/*
 * Reply to an add-contacts request: how many contacts were added and their names.
 */
package com.fenrolio.android;

import java.util.ArrayList;
import java.util.Collection;

public class AddContactsResponse {

    public int count;
    public Collection<String> namesAdded = new ArrayList<>();

}
