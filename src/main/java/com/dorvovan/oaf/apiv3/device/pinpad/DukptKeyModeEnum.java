package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * DUKPT key variant: request, response, or both.
 */
public enum DukptKeyModeEnum {
    REQUEST,
    RESPONSE,
    REQUEST_AND_RESPONSE
}
