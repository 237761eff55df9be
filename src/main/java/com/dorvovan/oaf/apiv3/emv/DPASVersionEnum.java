package com.dorvovan.oaf.apiv3.emv;

/**
 * Discover D-PAS kernel versions; sent to the kernel as ordinal plus one.
 */
public enum DPASVersionEnum {
    DPAS_VERSION_1,
    DPAS_VERSION_2
}
