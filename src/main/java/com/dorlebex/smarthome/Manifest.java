/*
 * Declares the app's custom permission name as a string constant.
 */
package com.dorlebex.smarthome;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dorlebex.smarthome.permission.JPUSH_MESSAGE";
    }
}
