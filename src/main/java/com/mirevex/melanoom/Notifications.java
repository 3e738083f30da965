/*
 * Integer ids for the app's notifications, one distinct value per kind.
 */
package com.mirevex.melanoom;

public class Notifications {
    public static final int SCHEDULE = 1;
    public static final int MESSAGE = 2;
    public static final int FEEDBACK_ERROR = 3;
    public static final int ENQUIRY_ERROR = 4;
}
