package com.dorvovan.oaf.apiv3.platform;

/**
 * Beeper volume mode. The driver sees 0 for the system default, 1 for a custom volume and 2 for
 * any other mode.
 */
public enum BeepVolumeModeEnum {
    BEEP_MODE_SYSTEM_DEFAULT,
    BEEP_MODE_CUSTOM,
    BEEP_MODE_MUTE
}
