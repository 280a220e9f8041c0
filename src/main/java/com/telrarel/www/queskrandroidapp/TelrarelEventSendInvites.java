/*
 * Declares no fields or methods; an instance carries only its type.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventSendInvites {
}
