package com.dorvovan.oaf.apiv3.device.reader;

/**
 * A slot watched during a card search. The constructor opens the slot, each run() is one poll (a
 * hit is reported to the search's {@link SlotMonitorListener}), close() releases the slot.
 */
interface Monitor {

    void run();

    void close();
}
