package com.dorvovan.oaf.apiv3.device.usbserial;

/**
 * Which USB serial device to open and its line settings. Parity: 0 none, 1 odd, 2 even, 3 mark,
 * 4 space. Stop bits: 1, 2, or 3 for 1.5.
 */
public class UsbSerialCfgEntity {
    private int vid;
    private int pid;
    private int baudRate = 115200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    public UsbSerialCfgEntity(int vid, int pid, int baudRate, int dataBits, int stopBits, int parity) {
        this.vid = vid;
        this.pid = pid;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }
}
