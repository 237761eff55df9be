/*
 * Stand-in for the terminal's driver (a device), not the real native library: a simulated
 * terminal whose state is kept in memory. Its static ddi_* calls are written in parts by area
 * (DdiSys, DdiKeys, DdiSerial, DdiCards, DdiHsm, DdiPlatform, DdiLcd); callers reach all of them
 * as Ddi.ddi_*. Return codes: 0 success, negative errors, as the SDK's callers check them.
 */
package com.obmelio.ddiinterface;

public class Ddi extends DdiLcd {
}
