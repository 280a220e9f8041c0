/*
 * Has no fields, so an instance carries nothing but its type.
 */
package com.telrarel.www.queskrandroidapp;

  public class TelrarelEventGroupInfo {
    public TelrarelEventGroupInfo() {
    }
}
