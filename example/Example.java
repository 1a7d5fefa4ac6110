/*
 * Runs each library operation once under Robolectric and prints what it returned as "job ->
 * result". The run first sets up the simulated host, then works the fingerprint module, then uses
 * the one RFIDWithUHFBluetooth singleton twice: in Bluetooth mode against the simulated
 * BluetoothUHFReader, then in USB mode, with free and init between. Synchronous calls are printed
 * at once. Fingerprint operations finish later: their callbacks append a line to the shared
 * results list, and await takes lines from the front while running the main looper. A result not
 * taken by its own await is therefore printed under the next job's name.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rscja.deviceapi.BluetoothUHFReader;
import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.FingerprintWithMorpho;
import com.rscja.deviceapi.RFIDWithUHFBluetooth;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.BankEnum;
import com.rscja.deviceapi.UHFReaderSimulator;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs every job of the library once and prints what each returned: `mvn -q test -Dtest=Example`.
 * The host's part (the service binding, the Bluetooth reader, the tags, the barcode, the finger)
 * comes first; the rest is what an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Shared by the simulated BluetoothUHFReader and the Bluetooth-mode connect call, so both name
     * the same device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Access password passed to every tag read, write, lock and authentication call in reader()
     * and authentication().
     */
    static final String PWD = "00000000";
    /**
     * The two EPCs placed on both simulated readers. EPC2's 24 hex digits make up 96 bits, the
     * count the filtered overloads in reader() compare, starting at 32 in the EPC bank.
     */
    static final String EPC1 = "300833B2DDD9014000000001";
    static final String EPC2 = "300833B2DDD9014000000002";
    /**
     * KEY and LV go only to uhfSetSM4Key. The later uhfGetSMKey call prints what the reader
     * returns for the same first argument, 2.
     */
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String LV = "00112233445566778899AABBCCDDEEFF";

    /**
     * Queue between the callbacks and await: each fingerprint onComplete appends one line, and
     * await removes lines from the front.
     */
    private final List<Object> results = new ArrayList<Object>();
    /**
     * Data of the most recent capture whose onComplete carried non-null data. When
     * startTemplateVerify reads it, it holds the data from startPtCapturePKComp, the last capture
     * before that call.
     */
    private byte[] template;

    private static void print(String job, Object result) {
        System.out.println(job + " -> " + result);
    }

    /** Waits on the main looper for an operation's onComplete. */
    private Object await(String job) throws InterruptedException {
        // Up to 1000 rounds, about 10 s: each round runs the main-looper tasks that are due and
        // then sleeps 10 ms. The loop stops as soon as any result is queued, so an operation that
        // needs longer prints "no result".
        for (int k = 0; k < 1000 && results.isEmpty(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Takes the oldest queued result. If none came, "no result" is printed and the queue stays
        // empty.
        Object result = results.isEmpty() ? "no result" : results.remove(0);
        print(job, result);
        return result;
    }

    /**
     * Puts the same two tags, each an EPC with a second hex string, on a simulated reader. It is
     * called for the Bluetooth reader and for the handset module, so both modes inventory the same
     * tags.
     */
    private void place(UHFReaderSimulator reader) {
        reader.placeTag(EPC1, "E2003412013AF00000000001");
        reader.placeTag(EPC2, "E2003412013AF00000000002");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ---- the host's part ----
        BluetoothUHFReader.bindService(app);
        BluetoothUHFReader btReader = new BluetoothUHFReader(ADDRESS);
        place(btReader.getReader());
        place(DeviceAPI.getInstance().getUHFModule());
        btReader.getReader().setBarcode("6901234567892");
        btReader.getReader().setBattery(87);
        // The finger on the scanner. fingerprint() changes it before each enroll or identification
        // and clears it with null at the end.
        DeviceAPI.getInstance().setFinger("alice");

        fingerprint();
        RFIDWithUHFBluetooth uhf = RFIDWithUHFBluetooth.getInstance();
        System.out.println("==== UHF reader, Bluetooth mode ====");
        // The mode is chosen before init. The same singleton is switched to USB mode later, after
        // free.
        uhf.setBluetoothMode(true);
        uhf.init(app);
        // Runs the main-looper work posted during init before scanning starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The scan callback is registered before the simulated reader advertises with RSSI -45, so
        // the advertisement reaches it; scanning stops right after.
        uhf.scanBTDevices((device, rssi, record) -> print("scanBTDevices", device.getAddress() + " rssi " + rssi));
        btReader.advertise(-45);
        uhf.stopScanBTDevices();
        // Set before the trigger press below, so the press is printed as getKeyEvent.
        uhf.setKeyEventCallback(keyCode -> print("getKeyEvent", keyCode));
        uhf.connect(ADDRESS, (status, device) -> print("connect", status));
        btReader.pressTrigger();
        print("getBattery", uhf.getBattery());
        print("scanBarcode", uhf.scanBarcode());
        reader(uhf);
        print("uhfReBoot(0)", uhf.uhfReBoot(0));
        update(uhf);
        print("getConnectStatus", uhf.getConnectStatus());
        uhf.disconnect();
        uhf.free();

        System.out.println("==== UHF reader, USB mode ====");
        uhf.setBluetoothMode(false);
        print("getBluetoothMode", uhf.getBluetoothMode());
        uhf.init(app);
        // USB mode is given an empty address.
        uhf.connect("", (status, device) -> print("connect", status));
        print("getBattery", uhf.getBattery());
        // Quoted in USB mode so the printed value shows its exact bounds.
        print("scanBarcode", "\"" + uhf.scanBarcode() + "\"");
        reader(uhf);
        print("uhfReBoot(1)", uhf.uhfReBoot(1));
        print("uhfReBoot(0)", uhf.uhfReBoot(0));
        update(uhf);
        print("getConnectStatus", uhf.getConnectStatus());
        uhf.disconnect();
        uhf.free();
    }

    private void fingerprint() throws Exception {
        System.out.println("==== Fingerprint module ====");
        FingerprintWithMorpho fp = FingerprintWithMorpho.getInstance();
        // All four callbacks feed results, and the capture callback also keeps its data in
        // template. Capture and identification progress is printed at once, outside the queue;
        // enrollment and template-verify progress is ignored.
        fp.setPtCaptureCallBack(new FingerprintWithMorpho.PtCaptureCallBack() {
            public void onComplete(boolean success, byte[] data, int resultCode) {
                template = data == null ? template : data;
                results.add(success + " " + (data == null ? "" : data.length + " bytes") + " code " + resultCode);
            }

            public void messageInfo(String msg, int resultCode) {
                print("  messageInfo", resultCode + " " + msg);
            }
        });
        fp.setPtEnrollCallBack(new FingerprintWithMorpho.EnrollCallBack() {
            public void onComplete(boolean result, int resultCode) {
                results.add(result + " code " + resultCode);
            }

            public void messageInfo(String msg, int resultCode) {
            }
        });
        fp.setTemplateVerifyCallBack(new FingerprintWithMorpho.TemplateVerifyCallBack() {
            public void onComplete(boolean result, int resultCode) {
                results.add(result + " code " + resultCode);
            }

            public void messageInfo(String msg, int resultCode) {
            }
        });
        fp.setIdentificationCallBack(new FingerprintWithMorpho.IdentificationCallBack() {
            public void onComplete(boolean success, int id, String name, int resultCode) {
                results.add(success + " id " + id + " name " + name + " code " + resultCode);
            }

            public void messageInfo(String msg, int resultCode) {
                print("  messageInfo", resultCode + " " + msg);
            }
        });
        print("init", fp.init());
        print("getMorphoDescriptor", fp.getMorphoDescriptor());
        print("getMorphoPIDSN", fp.getMorphoPIDSN());
        print("setMorphoSecurityLevel(2)", fp.setMorphoSecurityLevel(2));
        print("getMorphoSecurityLevel", fp.getMorphoSecurityLevel());
        // The base is erased first, so the only fingers in it are the two enrolled under ids 1 and
        // 2 below. Each finger is then identified.
        print("morphoEraseAllBase", fp.morphoEraseAllBase());
        fp.startEnroll(1, "Alice");
        await("startEnroll(1, Alice)");
        DeviceAPI.getInstance().setFinger("bob");
        fp.startEnroll(2, "Bob");
        await("startEnroll(2, Bob)");
        fp.startIdentification();
        await("startIdentification (bob)");
        DeviceAPI.getInstance().setFinger("alice");
        fp.startIdentification();
        await("startIdentification (alice)");
        fp.startPtCapture(false);
        await("startPtCapture(false)");
        // An encrypted capture is tried before and after setMorphoLoadKs, so both outcomes are
        // printed.
        fp.startPtCapture(true);
        await("startPtCapture(true), no key");
        print("setMorphoLoadKs", fp.setMorphoLoadKs("0123456789abcdef01234567".getBytes()));
        fp.startPtCapture(true);
        await("startPtCapture(true)");
        fp.startPtCapturePKComp(false);
        await("startPtCapturePKComp(false)");
        fp.startTemplateVerify(template, 0);
        await("startTemplateVerify(alice's template)");
        // A second start while the capture still waits for the finger. Only one await follows, and
        // it takes the capture's result; the identification's progress arrives through its
        // messageInfo as a printed line.
        fp.startPtCapture(false);
        fp.startIdentification();
        await("startPtCapture while busy");
        // A 32-byte all-zero array is used as a template unrelated to the finger.
        fp.startTemplateVerify(new byte[32], 0);
        await("startTemplateVerify(other template)");
        print("setTimeOut(4)", fp.setTimeOut(4));
        print("setTimeOut(5)", fp.setTimeOut(5));
        // With no finger placed, the capture ends only by the module time-out, which must be
        // shorter than await's roughly 10 s.
        DeviceAPI.getInstance().setFinger(null);
        fp.startPtCapture(false);
        await("startPtCapture, no finger");
        print("free", fp.free());
    }

    /**
     * Runs the same tag sequence for whichever mode uhf is in. The steps depend on each other:
     * passwords written here are used by lockMem and kill further down.
     */
    private void reader(RFIDWithUHFBluetooth uhf) {
        print("getConnectStatus", uhf.getConnectStatus());
        print("startInventoryTag", uhf.startInventoryTag());
        // Reads the buffer twice while the inventory runs. A null list prints nothing.
        for (int k = 0; k < 2; k++) {
            List<UHFTAGInfo> tags = uhf.readTagFromBuffer();
            for (int t = 0; tags != null && t < tags.size(); t++) {
                print("readTagFromBuffer", tags.get(t).getEPC());
            }
        }
        print("stopInventoryTag", uhf.stopInventoryTag());
        print("writeData", uhf.writeData(PWD, BankEnum.USER, 0, 2, "11223344"));
        print("readData", uhf.readData(PWD, BankEnum.USER, 0, 2));
        // The filtered overloads address only the tag whose EPC bank, from 32 for 96, matches
        // EPC2.
        print("writeData (filter)", uhf.writeData(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.USER, 0, 1, "ABCD"));
        print("readData (filter)", uhf.readData(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.USER, 0, 1));
        // Writes four words to RESERVED: 0000CAFE as the kill password and 12345678 as the access
        // password. These are the values that lockMem and the second kill below use.
        print("writeData (passwords)", uhf.writeData(PWD, BankEnum.RESERVED, 0, 4, "0000CAFE12345678"));
        print("lockMem", uhf.lockMem("12345678", "008020"));
        // Written with the default PWD after the lock, so the printed result shows the lock's
        // effect.
        print("writeData (locked EPC, no password)", uhf.writeData(PWD, BankEnum.EPC, 2, 1, "AAAA"));
        print("lockMem (filter)", uhf.lockMem(PWD, BankEnum.EPC, 32, 96, EPC2, "008020"));
        print("setPower(25)", uhf.setPower(25));
        print("getPower", uhf.getPower());
        print("setFrequencyMode(8)", uhf.setFrequencyMode((byte) 8));
        print("getFrequencyMode", uhf.getFrequencyMode());
        print("setFreHop(915.25)", uhf.setFreHop(915.25f));
        print("getR2000Version", uhf.getR2000Version());
        print("getSTM32Version", uhf.getSTM32Version());
        print("uhfSetSM4Key", uhf.uhfSetSM4Key(2, KEY, LV));
        StringBuilder key = new StringBuilder();
        StringBuilder lv = new StringBuilder();
        // key and lv are output parameters that uhfGetSMKey fills.
        print("uhfGetSMKey", uhf.uhfGetSMKey(new byte[] {2}, key, lv) + " " + key + " " + lv);
        StringBuilder cipher = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        print("uhfEncryptSM4", uhf.uhfEncryptSM4("0102030405", cipher) + " " + cipher);
        // The cipher text produced by encryption is decrypted back into plain.
        print("uhfDecryptSM4", uhf.uhfDecryptSM4(cipher.toString(), plain) + " " + plain);
        StringBuilder user = new StringBuilder();
        print("uhfEncWriteUser", uhf.uhfEncWriteUser(0, 3, "A1B2C3"));
        print("uhfEncReadUser", uhf.uhfEncReadUser(0, 3, user) + " " + user);
        authentication(uhf);
        // A wrong kill password first, then the one written to RESERVED. The kill password is then
        // rewritten to 00001234 and used with the EPC2 filter.
        print("kill (wrong password)", uhf.kill("0000BEEF"));
        print("kill", uhf.kill("0000CAFE"));
        print("writeData (kill password)", uhf.writeData(PWD, BankEnum.RESERVED, 0, 2, "00001234"));
        print("kill (filter)", uhf.kill("00001234", BankEnum.EPC, 32, 96, EPC2));
    }

    private static void authentication(RFIDWithUHFBluetooth uhf) {
        StringBuffer rev = new StringBuffer();
        print("authentication", uhf.authentication(PWD, BankEnum.USER, 0, 1, "C0DE", rev) + " " + rev);
        // Cleared so the second reply is printed without the first.
        rev.setLength(0);
        print("authentication (filter)", uhf.authentication(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.USER, 0, 1,
                "C0DE", rev) + " " + rev);
        byte[] mac = new byte[4];
        // mac is a 4-byte output buffer, printed after the call.
        print("uhfKeydataMac", uhf.uhfKeydataMac(new byte[16], mac) + " " + Arrays.toString(mac));
    }

    private static void update(RFIDWithUHFBluetooth uhf) {
        // Start, one 64-byte block, end: the order used in both modes.
        print("uhfStartUpdate", uhf.uhfStartUpdate());
        print("uhfUpdateData", uhf.uhfUpdateData(new byte[64]));
        print("uhfEndUpdate", uhf.uhfEndUpdate());
    }
}
