/*
 * Checks Model's answers about the terminal by setting Build.MODEL and system properties through
 * Robolectric shadows, and the co-processor's extended LCD state through DdiSys. Model keeps the
 * baseband version and the beeper property in static fields. The beeper test therefore reloads
 * those fields by reflection after each property change, then restores the values loaded at first.
 * tearDown resets DdiSys so its state does not reach the next test.
 */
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
        // G870 answers as no virtual pin pad, and N86 answers as a virtual one but not a physical
        // one.
        assertFalse(Model.isVirtualPinPad());
        ShadowBuild.setModel("N86");
        assertTrue(Model.isVirtualPinPad());
        assertFalse(Model.isPhysicalPinPad());

        // A non-empty type property overrides Build.MODEL: the answer follows CT20P even though
        // the model still reads N86.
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
        // With no type property, the name is Build.MODEL. In the cases shown, a set property loses
        // a trailing s or S and is upper-cased, so n5s becomes N5, while N62 stays as it is.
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
        // The values as class loading stored them, put back in finally even when an assertion
        // fails.
        Object[] asLoaded = {field("sBasebandVer").get(null), field("mIsExistBeeper").get(null)};
        try {
            beeperAnswers();
        } finally {
            // leave Model as the process loaded it
            field("sBasebandVer").set(null, asLoaded[0]);
            field("mIsExistBeeper").set(null, asLoaded[1]);
        }
    }

    private void beeperAnswers() throws Exception {
        ShadowBuild.setModel("N3");
        // The property wins over the model: TRUE gives N3 a beeper, although N3 without the
        // property has none.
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
        // No reload here: the model is read on each call, so changing it alone changes the answer.
        assertFalse(Model.isWithoutBeeper());
        // With this EC25 baseband reloaded, even N86 answers as having no beeper.
        ShadowSystemProperties.override("gsm.version.baseband", "ec25efar06a06m4g");
        bootModel();
        assertTrue(Model.isWithoutBeeper());
    }

    @Test
    public void secondDisplayIsWhatTheCoProcessorDetects() {
        DdiSys.attachExtendLcd(false);
        assertFalse(Model.isSecondDisplay());
        DdiSys.attachExtendLcd(true);
        assertTrue(Model.isSecondDisplay());
    }

    /** Model reads the beeper and baseband properties once, at class load: read them again as at boot. */
    private static void bootModel() throws Exception {
        // The readers and the fields are private, so each is reached by reflection with access
        // enabled.
        field("sBasebandVer").set(null, reader("getBasebandVer").invoke(null));
        field("mIsExistBeeper").set(null, reader("getBeeperProperty").invoke(null));
    }

    private static Field field(String name) throws Exception {
        Field f = Model.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Method reader(String name) throws Exception {
        Method m = Model.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }
}
