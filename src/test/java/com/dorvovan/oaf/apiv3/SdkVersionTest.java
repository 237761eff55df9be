/*
 * Checks that constructing DeviceEngineImpl writes a JSON record of the calling package and the
 * SDK version into the terminal's config file, and merges it with records already there. setUp
 * creates the directory and deletes any old record, and tearDown deletes the record again, so each
 * test starts with no file. Records are read back, in file order, through DorvovanSdkVersion's
 * package util.
 */
package com.dorvovan.oaf.apiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The engine records the calling package and the SDK version in the terminal's config file. */
@RunWith(RobolectricTestRunner.class)
public class SdkVersionTest {

    // the terminal's config partition, where the SDK keeps the record
    private static final File RECORD = new File("/private/config/DorvovanSmartSDKInfo.txt");

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RECORD.getParentFile().mkdirs();
        // Fails early and names the directory when the machine cannot create it, instead of
        // failing later with no record.
        assertTrue("the terminal's " + RECORD.getParent() + " cannot be made", RECORD.getParentFile().isDirectory());
        RECORD.delete();
    }

    @After
    public void tearDown() {
        RECORD.delete();
    }

    @Test
    public void engineRecordsTheCallingPackageAndSdkVersion() {
        // the constructor APIProxy.getDeviceEngine calls (the process's engine may exist already)
        new DeviceEngineImpl(mContext);

        List<DorvovanSdkVersion.SmartSDKInfo> infos = readRecords();
        // From no file: one record, for this package, at the version this SDK build writes.
        assertEquals(1, infos.size());
        assertEquals(mContext.getPackageName(), infos.get(0).getpName());
        assertEquals("3.08.014", infos.get(0).getsVersion());
    }

    @Test
    public void newRecordReplacesThePackagesOldOneAndKeepsTheOthers() throws Exception {
        // An older record for this package, and one for another package that carries an extra rfu1
        // field.
        Files.write(RECORD.toPath(), ("{\"SmartSDKInfo\":["
                + "{\"packageName\":\"" + mContext.getPackageName() + "\",\"sdkVersion\":\"3.07.001\"},"
                + "{\"packageName\":\"org.example.other\",\"sdkVersion\":\"3.05.000\",\"rfu1\":\"x\"}]}")
                .getBytes(StandardCharsets.UTF_8));

        new DeviceEngineImpl(mContext);

        List<DorvovanSdkVersion.SmartSDKInfo> infos = readRecords();
        // The other package keeps its place and its rfu1 value; this package's old entry is gone
        // and the new one is appended, so it comes last.
        assertEquals(2, infos.size());
        assertEquals("org.example.other", infos.get(0).getpName());
        assertEquals("3.05.000", infos.get(0).getsVersion());
        assertEquals("x", infos.get(0).getRfu1());
        assertEquals(mContext.getPackageName(), infos.get(1).getpName());
        assertEquals("3.08.014", infos.get(1).getsVersion());
    }

    @Test
    public void engineWithoutContextRecordsNothing() {
        // Without a context nothing is written, and the file stays absent.
        new DeviceEngineImpl(null);
        assertFalse(RECORD.exists());
    }

    private static List<DorvovanSdkVersion.SmartSDKInfo> readRecords() {
        List<DorvovanSdkVersion.SmartSDKInfo> infos = new DorvovanSdkVersion().getDorvovanPackageUtil().getInfosList();
        assertTrue("no record", infos != null);
        return infos;
    }
}
