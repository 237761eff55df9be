package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * Serial line settings: baud rate, parity ('n', 'o' or 'e'), data bits and stop bits.
 */
public class SerialCfgEntity {
    private int baudRate;
    private char parity;
    private int dataBits;
    private int stopBits;

    public SerialCfgEntity(int baudRate, char parity, int dataBits, int stopBits) {
        this.baudRate = baudRate;
        this.parity = parity;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public char getParity() {
        return parity;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }
}
