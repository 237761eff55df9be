/*
 * Stand-in for the terminal's driver (a device): system calls (firmware, model, security state).
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 */
package com.obmelio.ddiinterface;

public class DdiSys {
}
