/*
 * Runs EmulatorDetector and CloneDetector on the Robolectric device, with Build values overridden
 * through ShadowBuild. Each test resets the cached detection first, so the detector computes its
 * result, flags and properties afresh. The getters for flags and info refuse to answer until
 * detection has run.
 */
package app.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import za.co.callevik.mxgalaxywars.AppTestBase;

/**
 * The detectors' decisions from what they read on this (Robolectric) device; the CPU they read
 * is the machine's own, so only decisions that don't depend on it are checked.
 */
public class DetectorsTest extends AppTestBase {

    /**
     * AppTestBase pins both detectors as already detected; clearing the flag makes the detection
     * in each test run for real.
     */
    @Before
    public void undetected() throws Exception {
        field(EmulatorDetector.class, "detected").set(null, false);
        field(CloneDetector.class, "detected").set(null, false);
    }

    @Test
    public void nothingIsReadBeforeDetection() {
        // Before getEmulatorType or getCloneType has run, these getters throw
        // IllegalStateException instead of returning empty results.
        assertThrows(IllegalStateException.class, EmulatorDetector::getFlags);
        assertThrows(IllegalStateException.class, CloneDetector::getInfo);
    }

    @Test
    public void threeEmulatorBuildValuesDecideAlone() {
        ShadowBuild.setProduct("sdk_gphone_x86");
        ShadowBuild.setManufacturer("Genymotion");
        ShadowBuild.setBrand("generic");
        // A radio version is set so that a missing radio does not add to the three emulator-like
        // values.
        ShadowBuild.setRadioVersion("1.0");

        assertEquals(2, EmulatorDetector.getEmulatorType(app));
        assertFalse(EmulatorDetector.isRealDevice());
        assertEquals("3", EmulatorDetector.getProperties().get("build.rating"));
        // The EmulatorFlags property is the flags value written as a decimal string.
        assertEquals(Long.toString(EmulatorDetector.getFlags()), EmulatorDetector.getProperties().get("EmulatorFlags"));
    }

    @Test
    public void aMissingRadioIsASignButNotAProof() {
        // A null radio version sets the flag tested below and raises the result to at least 1, yet
        // isRealDevice still reports a real device.
        ShadowBuild.setRadioVersion(null);

        int result = EmulatorDetector.getEmulatorType(app);

        assertTrue((EmulatorDetector.getFlags() & 2) != 0);
        assertTrue(result >= 1);
        assertTrue(EmulatorDetector.isRealDevice());
    }

    @Test
    public void filesOutsideTheAppsOwnDataPathMarkAClone() {
        // On this device the files directory lies outside the path the detector expects for the
        // app, so it reports clone type 2 and sets the lowest flag bit.
        assertEquals(2, CloneDetector.getCloneType(app));
        assertEquals(1, CloneDetector.getFlags() & 1);
        assertEquals(app.getFilesDir().getAbsolutePath(), CloneDetector.getInfo().get("FilesDir"));
        // FilesDir records the path that was checked, while CloneApp is left empty.
        assertEquals("", CloneDetector.getInfo().get("CloneApp"));
    }
}
