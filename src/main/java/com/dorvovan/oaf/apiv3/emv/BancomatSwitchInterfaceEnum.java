package com.dorvovan.oaf.apiv3.emv;

/**
 * The interface a Bancomat card asked to switch to.
 */
public enum BancomatSwitchInterfaceEnum {
    ENUM_GPO,
    ENUM_TERMINAL,
    ENUM_UNKNOW
}
