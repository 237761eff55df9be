package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * The record type definitions of a tag's NDEF file. The Type 4 tag holds one; its NDEF records
 * are built by the NDEF library, so nothing here is read yet.
 */
public class RTD {
}
