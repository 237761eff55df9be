package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Why a magnetic track could not be read.
 */
public enum TrackErrorEnum {
    READ_ERROR,
    PARITY_ERROR,
    LRC_ERROR,
    NO_STRIPE,
    OTHER_ERROR
}
