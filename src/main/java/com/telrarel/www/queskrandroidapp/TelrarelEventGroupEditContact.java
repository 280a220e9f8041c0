/*
 * Carries a count; the contact adapter posts it after each re-sort with the number of picked
 * contacts.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventGroupEditContact {
    public final int mAmount;

    public TelrarelEventGroupEditContact(int amount) {
        mAmount = amount;
    }
}
