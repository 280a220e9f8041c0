/*
 * Has only an empty constructor and no fields, carrying just its type.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventScrollContactsUp {

    public TelrarelEventScrollContactsUp()
    {
    }
}
