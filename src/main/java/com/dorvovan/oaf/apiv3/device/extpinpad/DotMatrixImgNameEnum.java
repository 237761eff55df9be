package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Names under which dot-matrix images are stored on the external PIN pad (at most 20 bytes each,
 * sent zero-padded to 20).
 */
public enum DotMatrixImgNameEnum {
    IMAGE_1("image1"),
    IMAGE_2("image2");

    private final String imgName;

    DotMatrixImgNameEnum(String imgName) {
        this.imgName = imgName;
    }

    public String getImgName() {
        return imgName;
    }
}
