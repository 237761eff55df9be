package com.dorvovan.oaf.apiv3.device.scanner;

/**
 * Scanner settings: bulk (continuous) mode, the interval between two results in bulk mode (ms),
 * auto focus and the camera preview.
 */
public class ScannerCfgEntity {

    private boolean bulkMode;
    private int interval;
    private boolean autoFocus;
    private boolean needPreview;

    public boolean isBulkMode() {
        return bulkMode;
    }

    public void setBulkMode(boolean bulkMode) {
        this.bulkMode = bulkMode;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setNeedPreview(boolean needPreview) {
        this.needPreview = needPreview;
    }
}
