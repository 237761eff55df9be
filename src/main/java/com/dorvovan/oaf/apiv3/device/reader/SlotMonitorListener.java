package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Told by a {@link Monitor} when its slot has a card (or a failed read to report).
 */
interface SlotMonitorListener {

    void onResult(Monitor monitor, SlotResult result);
}
