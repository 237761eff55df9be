/*
 * Stand-in for the terminal's driver (a device): ICC/PSAM, RF and magstripe slots with simulated cards.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 */
package com.obmelio.ddiinterface;

public class DdiCards extends DdiSerial {
}
