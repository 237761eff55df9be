/*
 * Barcode formats; PrinterImpl.appendBarcode accepts only CODE_128, else returns -30001.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum BarcodeFormatEnum {
    CODE_128
}
