/*
 * Stand-in for the terminal's driver (a device): HSM storage: custom info, RSA and SM2 keys, serial numbers.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 */
package com.obmelio.ddiinterface;

public class DdiHsm extends DdiCards {
}
