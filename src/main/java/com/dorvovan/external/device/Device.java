package com.dorvovan.external.device;

import com.dorvovan.external.comm.CommInterface;

/**
 * An external device driven over one communication link. open(CommInterface) closes and reopens
 * the link and starts a new frame subject on it; close() releases both.
 */
public interface Device {

    /**
     * @return 0 on success, -2 for a null link, or the link's commOpen error
     */
    int open(CommInterface commInterface);

    void close();

    /**
     * @return true while no link or no subject is held
     */
    boolean isDeviceClosed();
}
