package com.getcapacitor;

/**
 * Stand-in for the Capacitor library (not served here): the state of a plugin's permission alias.
 */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
