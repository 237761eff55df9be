/*
 * Stand-in for the terminal's driver (a device): key store, DUKPT, PIN and the secure PIN pad.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 */
package com.obmelio.ddiinterface;

public class DdiKeys extends DdiSys {
}
