package com.dorvovan.external.comm;

/**
 * A byte link to an external device (a serial port of the terminal, a USB CDC port, ...). The
 * frame layers ({@code ExternalComm}, {@code ElectronicSignComm}) talk through it.
 */
public interface CommInterface {

    /**
     * @return 0 when the link is open, negative on error
     */
    int commOpen();

    /**
     * @return the count of bytes written, negative on error
     */
    int commWrite(byte[] data, int len);

    /**
     * Reads what has arrived, without waiting for more.
     *
     * @return the count of bytes read, 0 when no data is there yet, negative on error
     */
    int commRead(byte[] data, int len);

    void commClearBuffer();

    void commClose();
}
