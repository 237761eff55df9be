package com.dorvovan.oaf.apiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelio.ddiinterface.DdiSys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Model's answers for the terminal model and the system properties a terminal sets. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @After
    public void tearDown() {
        DdiSys.resetSys();
    }

    @Test
    public void pinPadKindFollowsTheModel() {
        ShadowBuild.setModel("G870");
        assertFalse(Model.isVirtualPinPad());
        ShadowBuild.setModel("N86");
        assertTrue(Model.isVirtualPinPad());
        assertFalse(Model.isPhysicalPinPad());

        ShadowSystemProperties.override("ro.xgd.type", "CT20P");
        assertTrue(Model.isPhysicalPinPad());
        // an empty ro.xgd.type falls back to Build.MODEL
        ShadowSystemProperties.override("ro.xgd.type", "");
        ShadowBuild.setModel("N80");
        assertTrue(Model.isPhysicalPinPad());
    }

    @Test
    public void modelNameComesFromTheTypePropertyThenBuild() {
        ShadowBuild.setModel("N86");
        assertEquals("N86", Model.getModel());
        ShadowSystemProperties.override("ro.xgd.type", "n5s");
        assertEquals("N5", Model.getModel());
        ShadowSystemProperties.override("ro.xgd.type", "N6S");
        assertEquals("N6", Model.getModel());
        ShadowSystemProperties.override("ro.xgd.type", "N62");
        assertEquals("N62", Model.getModel());
    }

    @Test
    public void beeperPropertyWinsOverModelAndBaseband() throws Exception {
        ShadowBuild.setModel("N3");
        ShadowSystemProperties.override("ro.xgd.beep.exist", "TRUE");
        bootModel();
        assertFalse(Model.isWithoutBeeper());
        ShadowSystemProperties.override("ro.xgd.beep.exist", "0");
        bootModel();
        assertTrue(Model.isWithoutBeeper());

        // no property: N3 and EC25 basebands have no beeper, other terminals have one
        ShadowSystemProperties.override("ro.xgd.beep.exist", "");
        bootModel();
        assertTrue(Model.isWithoutBeeper());
        ShadowBuild.setModel("N86");
        assertFalse(Model.isWithoutBeeper());
        ShadowSystemProperties.override("gsm.version.baseband", "ec25efar06a06m4g");
        bootModel();
        assertTrue(Model.isWithoutBeeper());
    }

    @Test
    public void secondDisplayIsWhatTheCoProcessorDetects() {
        assertFalse(Model.isSecondDisplay());
        DdiSys.attachExtendLcd(true);
        assertTrue(Model.isSecondDisplay());
    }

    /** Model reads the beeper and baseband properties once, at class load: read them again as at boot. */
    private static void bootModel() throws Exception {
        String[][] fieldAndReader = {{"sBasebandVer", "getBasebandVer"}, {"mIsExistBeeper", "getBeeperProperty"}};
        for (String[] fr : fieldAndReader) {
            Method reader = Model.class.getDeclaredMethod(fr[1]);
            reader.setAccessible(true);
            Field field = Model.class.getDeclaredField(fr[0]);
            field.setAccessible(true);
            field.set(null, reader.invoke(null));
        }
    }
}
