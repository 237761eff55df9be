/*
 * Stand-in for the terminal's driver (a device): serial ports and the peers wired to them.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 */
package com.obmelio.ddiinterface;

public class DdiSerial extends DdiKeys {
}
