/*
 * Robolectric tests of FingerprintWithMorpho that run it against DeviceAPI, whose setFinger
 * chooses which finger, or none, lies on the scanner. Before each test, the DeviceAPI singleton is
 * dropped by reflection, and the module is initialised with a time-out of 5. A test sets the
 * finger, registers a fresh Recorder for all four callbacks, starts one operation and calls await.
 * await runs the main looper until onComplete fires, so callbacks and progress messages are read
 * on the test thread. The assertions pin the result and progress codes each operation reports.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintWithMorphoTest {
    private FingerprintWithMorpho fp;

    /** Records what one operation reports through any of the four callbacks. */
    static class Recorder implements FingerprintWithMorpho.PtCaptureCallBack,
            FingerprintWithMorpho.TemplateVerifyCallBack, FingerprintWithMorpho.EnrollCallBack,
            FingerprintWithMorpho.IdentificationCallBack {
        final List<Integer> codes = new ArrayList<Integer>();
        final List<String> texts = new ArrayList<String>();
        boolean done;
        boolean success;
        byte[] data;
        int code;
        int id;
        String name;

        public void onComplete(boolean success, byte[] data, int resultCode) {
            this.data = data;
            // Stores the capture data, then shares the common completion path.
            onComplete(success, resultCode);
        }

        public void onComplete(boolean success, int id, String name, int resultCode) {
            this.id = id;
            this.name = name;
            onComplete(success, resultCode);
        }

        public void onComplete(boolean success, int resultCode) {
            this.success = success;
            this.code = resultCode;
            // done is set last, after success and code, and await polls it.
            done = true;
        }

        public void messageInfo(String msg, int resultCode) {
            // The two lists are appended together, so a code's index in codes finds its text in
            // texts.
            codes.add(resultCode);
            texts.add(msg);
        }
    }

    @Before
    public void init() throws Exception {
        // Sets DeviceAPI's static single to null so each test starts from a new instance. Two
        // tests both enroll id 7, which relies on this.
        Field single = DeviceAPI.class.getDeclaredField("single");
        single.setAccessible(true);
        single.set(null, null);
        fp = FingerprintWithMorpho.getInstance();
        assertTrue(fp.init());
        // 5 is set here because setTimeOut(4) is refused, as timeOutStopsAnOperationWithNoFinger
        // shows.
        assertTrue(fp.setTimeOut(5));
    }

    private Recorder recorder() {
        Recorder r = new Recorder();
        fp.setPtCaptureCallBack(r);
        fp.setTemplateVerifyCallBack(r);
        fp.setPtEnrollCallBack(r);
        fp.setIdentificationCallBack(r);
        return r;
    }

    private static Recorder await(Recorder r) throws InterruptedException {
        // Up to 1000 rounds of running due main-looper tasks and sleeping 10 ms, about 10 s. The
        // extra 30 ms and the final idle let messages posted just after onComplete arrive before
        // the test asserts on them.
        for (int k = 0; k < 1000 && !r.done; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("operation completed", r.done);
        return r;
    }

    private Recorder capture(String finger, boolean encrypt) throws InterruptedException {
        // The finger is placed before the Recorder is registered and the operation is started.
        DeviceAPI.getInstance().setFinger(finger);
        Recorder r = recorder();
        fp.startPtCapture(encrypt);
        return await(r);
    }

    private Recorder enroll(String finger, int id, String name) throws InterruptedException {
        DeviceAPI.getInstance().setFinger(finger);
        Recorder r = recorder();
        fp.startEnroll(id, name);
        return await(r);
    }

    private Recorder identify(String finger) throws InterruptedException {
        DeviceAPI.getInstance().setFinger(finger);
        Recorder r = recorder();
        fp.startIdentification();
        return await(r);
    }

    @Test
    public void initAndFreeSwitchPower() {
        assertTrue(fp.powerOn);
        assertTrue(fp.free());
        assertFalse(fp.powerOn);
    }

    @Test
    public void captureReportsProgressAndTheFingersTemplate() throws Exception {
        Recorder r = capture("alice", false);
        assertTrue(r.success);
        assertEquals(0, r.code);
        assertTrue(r.data.length > 0);
        // Progress codes 109, 100 and 107 and the final 0 must all appear. The text for 107 must
        // equal getStatusMsg(107).
        assertTrue(r.codes.containsAll(List.of(109, 100, 107, 0)));
        assertEquals(fp.getStatusMsg(107), r.texts.get(r.codes.indexOf(107)));
        // Capturing the same finger twice gives equal data, and a different finger gives different
        // data.
        assertArrayEquals(r.data, capture("alice", false).data);
        assertFalse(Arrays.equals(r.data, capture("bob", false).data));
    }

    @Test
    public void encryptedCaptureNeedsTheKey() throws Exception {
        // Without a loaded key, an encrypted capture fails with null data and reports 184 among
        // its messages.
        Recorder r = capture("alice", true);
        assertFalse(r.success);
        assertNull(r.data);
        assertTrue(r.codes.contains(184));
        // An empty key is refused; a 16-byte key is accepted.
        assertFalse(fp.setMorphoLoadKs(new byte[0]));
        assertTrue(fp.setMorphoLoadKs("0123456789abcdef".getBytes()));
        byte[] encrypted = capture("alice", true).data;
        assertNotNull(encrypted);
        // Encrypted data must differ from the plain capture of the same finger.
        assertFalse(Arrays.equals(encrypted, capture("alice", false).data));
    }

    @Test
    public void capturePKComp() throws Exception {
        DeviceAPI.getInstance().setFinger("alice");
        Recorder r = recorder();
        fp.startPtCapturePKComp(false);
        assertTrue(await(r).success);
        assertTrue(r.data.length > 0);
    }

    @Test
    public void verifyTemplateAgainstTheFinger() throws Exception {
        byte[] template = capture("alice", false).data;
        Recorder r = recorder();
        fp.startTemplateVerify(template, 0);
        assertTrue(await(r).success);
        DeviceAPI.getInstance().setFinger("bob");
        r = recorder();
        fp.startTemplateVerify(template, 0);
        assertFalse(await(r).success);
        r = recorder();
        // With a second argument of 1, only the message "failure" is reported once the looper is
        // idled; the test does not wait for completion.
        fp.startTemplateVerify(template, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure"), r.texts);
    }

    @Test
    public void enrollThenIdentify() throws Exception {
        assertTrue(enroll("alice", 7, "Alice").success);
        assertTrue(enroll("bob", 8, "Bob").success);
        Recorder r = identify("bob");
        assertTrue(r.success);
        assertEquals(8, r.id);
        assertEquals("Bob", r.name);
        r = identify("carol");
        // An unknown finger completes with false, id -1, an empty name and code -3, and reports -8
        // among its messages.
        assertEquals(List.of(false, -1, "", -3), List.of(r.success, r.id, r.name, r.code));
        assertTrue(r.codes.contains(-8));
    }

    @Test
    public void enrollRefusesEmptyNameAndUsedId() throws Exception {
        Recorder r = enroll("alice", 7, "");
        assertFalse(r.success);
        // An empty name is refused with the single message 203. Reusing id 7 for another finger
        // reports 248.
        assertEquals(List.of(203), r.codes);
        assertTrue(enroll("alice", 7, "Alice").success);
        r = enroll("bob", 7, "Bob");
        assertFalse(r.success);
        assertTrue(r.codes.contains(248));
    }

    @Test
    public void eraseEmptiesTheBase() throws Exception {
        assertTrue(enroll("alice", 1, "Alice").success);
        assertTrue(fp.morphoEraseAllBase());
        Recorder r = identify("alice");
        assertFalse(r.success);
        // After the erase, the enrolled finger is no longer found, and -11 is reported.
        assertTrue(r.codes.contains(-11));
    }

    @Test
    public void descriptorAndSerialNumber() {
        assertTrue(fp.getMorphoDescriptor().length() > 0);
        assertTrue(fp.getMorphoPIDSN().length() > 0);
        assertTrue(fp.free());
        // After free, getMorphoPIDSN returns an empty string.
        assertEquals("", fp.getMorphoPIDSN());
    }

    @Test
    public void securityLevel() {
        assertTrue(fp.setMorphoSecurityLevel(2));
        assertEquals(2, fp.getMorphoSecurityLevel());
        // Level 3 is refused, and the earlier level 2 stays.
        assertFalse(fp.setMorphoSecurityLevel(3));
        assertEquals(2, fp.getMorphoSecurityLevel());
    }

    @Test
    public void timeOutStopsAnOperationWithNoFinger() throws Exception {
        // Because 4 is refused, the time-out stays at 5 from init. A capture with no finger then
        // lasts at least 5000 ms and reports 201.
        assertFalse(fp.setTimeOut(4));
        long start = System.currentTimeMillis();
        Recorder r = capture(null, false);
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertFalse(r.success);
        assertTrue(r.codes.contains(201));
    }

    @Test
    public void theNextOperationKeepsItsOwnTimeOutAndProgress() throws Exception {
        // Timeline: the capture starts at about 0 s with no finger, so its own time-out would fall
        // near 5 s. The finger placed at 1 s lets the capture finish.
        DeviceAPI.getInstance().setFinger(null);
        recorder();
        fp.startPtCapture(false);
        Thread.sleep(1000);
        DeviceAPI.getInstance().setFinger("alice");
        // Spins until setTimeOut is accepted again, which happens once the finished capture no
        // longer keeps the module busy.
        while (!fp.setTimeOut(5)) {
            Thread.onSpinWait();
        }
        // Started at once, while the capture's time-out thread and progress poller still sleep.
        DeviceAPI.getInstance().setFinger(null);
        // Only the enroll callback gets the new Recorder, so its codes come from the enrollment
        // alone.
        Recorder r = new Recorder();
        fp.setPtEnrollCallBack(r);
        fp.startEnroll(1, "Alice");
        // Waits until about 5.5 s, past the point where the capture's 5 s time-out would have
        // fired but before the enrollment's own time-out near 6 s. The enrollment must still
        // succeed and report its own progress codes 109, 100 and 107.
        Thread.sleep(4500);
        DeviceAPI.getInstance().setFinger("alice");
        assertTrue(await(r).success);
        assertTrue(r.codes.containsAll(List.of(109, 100, 107)));
    }

    @Test
    public void secondStartWhileBusyGets202() throws Exception {
        DeviceAPI.getInstance().setFinger(null);
        Recorder r = recorder();
        fp.startPtCapture(false);
        // The second start is refused while the capture waits. Its only visible effect is the
        // single message "Fingerprint module busy".
        fp.startIdentification();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Fingerprint module busy"), r.texts);
        assertFalse(fp.morphoEraseAllBase());
        // While busy, morphoEraseAllBase returns false and getMorphoSecurityLevel returns -1.
        assertEquals(-1, fp.getMorphoSecurityLevel());
        DeviceAPI.getInstance().setFinger("alice");
        // The first capture still completes with data once a finger is placed.
        assertTrue(await(r).success);
        assertNotNull(r.data);
    }
}
