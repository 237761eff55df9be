package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Which reader a contactless search uses: the terminal's own (INNER) or the external PIN pad's
 * (OUTER).
 */
public enum ReaderTypeEnum {
    INNER,
    OUTER
}
