/*
 * Defines three string constants in one place, so every caller uses the same spelling for these
 * shared names.
 */
package com.zalrarex.intellimobile.copicloud;

/**
 * Constants for communication.
 */
public class QuickstartPreferences {

    public static final String PUSH_TOKEN = "pushToken";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
