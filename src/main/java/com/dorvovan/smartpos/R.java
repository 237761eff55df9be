package com.dorvovan.smartpos;

public final class R {

    private R() {
    }

    /**
     * 字符串
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
    }

}
