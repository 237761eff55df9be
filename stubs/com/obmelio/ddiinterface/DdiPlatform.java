/*
 * Stand-in for the terminal's driver (a device): platform and general interface calls.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 */
package com.obmelio.ddiinterface;

public class DdiPlatform extends DdiHsm {
}
