package com.dorvovan.oaf.apiv3;

import java.util.Map;

/**
 * Mobile network status reported by the system service.
 */
public interface onMobileDataNetworkListener {

    /** Data connection state of the SIM cards. */
    void onStatusChanged(Map stateInfo);

    /** Signal strength. */
    void onStrengthChanged(Map signalStrengthInfo);

    /** Service state (android.telephony.ServiceState values) and the operator's name. */
    void onServiceStatusChanged(int state, String operatorName);
}
