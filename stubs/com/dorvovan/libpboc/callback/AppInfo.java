/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see com.dorvovan.libpboc.EmvCore):
 * the applications offered for selection (onSelApp).
 */
package com.dorvovan.libpboc.callback;

import java.util.List;

public class AppInfo {
    private final List<CandidateAppInfo> appInfoList;
    private final List<String> appNameList;
    private final boolean firstSelect;

    public AppInfo(List<CandidateAppInfo> appInfoList, List<String> appNameList, boolean firstSelect) {
        this.appInfoList = appInfoList;
        this.appNameList = appNameList;
        this.firstSelect = firstSelect;
    }

    public List<CandidateAppInfo> getAppInfoList() {
        return appInfoList;
    }

    public List<String> getAppNameList() {
        return appNameList;
    }

    public boolean isFirstSelect() {
        return firstSelect;
    }
}
