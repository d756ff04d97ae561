/*
 * Request body listing the phone numbers of contacts to add. The constructor replaces the default
 * empty list with the given one.
 */
package com.fenrolio.android;

import java.util.ArrayList;
import java.util.List;

public class AddContactsRequest {

    public List<String> contactPhoneNumbers = new ArrayList<>();

    public AddContactsRequest(List<String> contactPhoneNumbers)
    {
        this.contactPhoneNumbers = contactPhoneNumbers;
    }
}
