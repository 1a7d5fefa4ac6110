/*
 * Exercises RFIDWithUHFBluetooth in Bluetooth mode under Robolectric against a simulated reader
 * that BluetoothUHFReader serves at ADDRESS, with two tags in its field. Each test gets a new
 * connection from connect() and releases it in free(). statuses records every status the connect
 * callback reports. Most tests drive the public API and check results that only the reader's
 * memory and passwords could produce, such as a write read back or a kill that removes a tag from
 * a later inventory. assertWriteThenReadBack and assertSm4RoundTrips are static so that
 * RFIDWithUHFUsbModeTest can run the same checks in USB mode.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.rscja.deviceapi.RFIDWithUHFBluetooth.BankEnum;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.StatusEnum;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFBluetoothTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String PWD = "00000000";
    /**
     * Both EPCs are 24 hex digits, or 96 bits, which is the filter length used with them below.
     */
    static final String EPC1 = "300833B2DDD9014000000001";
    static final String EPC2 = "300833B2DDD9014000000002";
    /**
     * KEY and LV are 32 hex digits each, or 16 bytes.
     */
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String LV = "00112233445566778899AABBCCDDEEFF";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object for each test, so this list starts empty in every test before
     * connect() appends to it.
     */
    private final List<StatusEnum> statuses = new ArrayList<StatusEnum>();
    private final RFIDWithUHFBluetooth uhf = RFIDWithUHFBluetooth.getInstance();
    private BluetoothUHFReader reader;

    @Before
    public void connect() {
        BluetoothUHFReader.bindService(app);
        reader = new BluetoothUHFReader(ADDRESS);
        reader.getReader().placeTag(EPC1, "E2003412013AF00000000001");
        reader.getReader().placeTag(EPC2, "E2003412013AF00000000002");
        uhf.setBluetoothMode(true);
        uhf.init(app);
        // Lets the work that init queued on the paused main looper finish before connect runs,
        // including the service connection that free later unbinds.
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting at ADDRESS reaches the reader created above; connectThenDisconnect shows that
        // the callback has already reported CONNECTING and CONNECTED when this returns.
        uhf.connect(ADDRESS, (status, device) -> statuses.add(status));
    }

    @After
    public void free() {
        uhf.free();
    }

    /**
     * Does one start, one buffer read and one stop, and keeps the EPCs in buffer order. A null
     * buffer gives an empty list rather than failing, which the last inventory of
     * killNeedsTheKillPassword relies on.
     */
    private List<String> inventory() {
        List<String> epcs = new ArrayList<String>();
        assertTrue(uhf.startInventoryTag());
        List<UHFTAGInfo> tags = uhf.readTagFromBuffer();
        assertTrue(uhf.stopInventoryTag());
        for (int k = 0; tags != null && k < tags.size(); k++) {
            epcs.add(tags.get(k).getEPC());
        }
        return epcs;
    }

    @Test
    public void connectThenDisconnect() {
        assertEquals(List.of(StatusEnum.CONNECTING, StatusEnum.CONNECTED), statuses);
        assertEquals(StatusEnum.CONNECTED, uhf.getConnectStatus());
        uhf.disconnect();
        // disconnect adds a third status to the same list.
        assertEquals(StatusEnum.DISCONNECTED, statuses.get(2));
        assertEquals(StatusEnum.DISCONNECTED, uhf.getConnectStatus());
    }

    @Test
    public void freeUnbindsTheService() {
        uhf.free();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(StatusEnum.DISCONNECTED, uhf.getConnectStatus());
        // -1 is the battery value once nothing is connected.
        assertEquals(-1, uhf.getBattery());
        // Android throws on unbinding a connection that is not bound: a second free, or one
        // after an init that found no adapter, must not unbind again.
        uhf.free();
        // With Bluetooth unsupported, Robolectric's default adapter is null, so this init finds no
        // adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        uhf.init(app);
        uhf.free();
        // Three free calls record a single unbind, the one from the first free.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void scanReportsTheReaderUntilStopped() {
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        // The callback gets the RSSI that advertise passes, together with the advertising record
        // bytes.
        uhf.scanBTDevices((device, rssi, record) -> {
            assertEquals(-40, rssi);
            assertEquals(0x09, record[4]);
            found.add(device);
        });
        reader.advertise(-40);
        uhf.stopScanBTDevices();
        // This advertisement comes after the stop, so it must not reach the callback: found holds
        // one device, and the shadow adapter keeps no LE scan callback.
        reader.advertise(-40);
        assertEquals(1, found.size());
        assertEquals(ADDRESS, found.get(0).getAddress());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void triggerReachesKeyCallbackSetBeforeConnect() {
        List<Integer> keys = new ArrayList<Integer>();
        // Frees the @Before connection and then runs connect() again, which also replaces reader.
        // The trigger below is therefore pressed on the reader the new connection uses, and the
        // key callback set while disconnected must still be delivered.
        uhf.free();
        uhf.setKeyEventCallback(keys::add);
        connect();
        reader.pressTrigger();
        assertEquals(List.of(BluetoothUHFReader.TRIGGER_KEY_CODE), keys);
    }

    @Test
    public void batteryAndBarcode() {
        reader.getReader().setBattery(77);
        reader.getReader().setBarcode("6901234567892");
        assertEquals(77, uhf.getBattery());
        assertEquals("6901234567892", uhf.scanBarcode());
        // An empty barcode comes back as an empty string, not null.
        reader.getReader().setBarcode("");
        assertEquals("", uhf.scanBarcode());
    }

    @Test
    public void inventoryReadsTheTagsInTheField() {
        assertEquals(List.of(EPC1, EPC2), inventory());
        // Once stopInventoryTag has run, the buffer gives null rather than an empty list.
        assertNull(uhf.readTagFromBuffer());
    }

    @Test
    public void writeThenReadBackWithAndWithoutFilter() {
        assertWriteThenReadBack(uhf);
        // Unfiltered calls act on the first tag. Its user word 0 still holds 1122 from the first
        // write, so the filtered write of ABCD reached only EPC2.
        assertEquals("1122", uhf.readData(PWD, BankEnum.USER, 0, 1));
        // A 16-bit filter of FFFF at bit 32 matches no tag's EPC, so the read gives null.
        assertNull(uhf.readData(PWD, BankEnum.EPC, 32, 16, "FFFF", BankEnum.USER, 0, 1));
    }

    /** User memory written to the first tag, and through a filter to the second, reads back. */
    static void assertWriteThenReadBack(RFIDWithUHFBluetooth uhf) {
        // Counts are in 16-bit words: 2 words take the 8 hex digits of 11223344.
        assertTrue(uhf.writeData(PWD, BankEnum.USER, 0, 2, "11223344"));
        assertEquals("11223344", uhf.readData(PWD, BankEnum.USER, 0, 2));
        // The filter selects on the EPC bank from bit 32, where the EPC follows the CRC and PC
        // words, over 96 bits, which is all 24 hex digits of EPC2.
        assertTrue(uhf.writeData(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.USER, 0, 1, "ABCD"));
        assertEquals("ABCD", uhf.readData(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.USER, 0, 1));
    }

    @Test
    public void lockedEpcNeedsTheAccessPassword() {
        // RESERVED words 2 and 3 hold the access password, so the first tag's access password
        // becomes 12345678.
        assertTrue(uhf.writeData(PWD, BankEnum.RESERVED, 2, 2, "12345678"));
        // A lock given a password other than the tag's access password is refused; the right one
        // succeeds.
        assertFalse(uhf.lockMem(PWD, "008020"));
        assertTrue(uhf.lockMem("12345678", "008020"));
        // With the EPC bank locked, a write succeeds only when it gives the access password.
        assertFalse(uhf.writeData(PWD, BankEnum.EPC, 2, 1, "AAAA"));
        assertTrue(uhf.writeData("12345678", BankEnum.EPC, 2, 1, "AAAA"));
        // A wrong access password is refused even on the USER bank, which was not locked.
        assertFalse(uhf.writeData("87654321", BankEnum.USER, 0, 1, "AAAA"));
        // with a filter: the second tag has no access password, so locking it works with 0
        assertTrue(uhf.lockMem(PWD, BankEnum.EPC, 32, 96, EPC2, "008020"));
        // EPC2 stays writable with the same password that locked it.
        assertTrue(uhf.writeData(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.EPC, 2, 1, "BBBB"));
    }

    @Test
    public void killNeedsTheKillPassword() {
        // RESERVED words 0 and 1 hold the kill password, so the first tag's kill password becomes
        // 0000CAFE.
        assertTrue(uhf.writeData(PWD, BankEnum.RESERVED, 0, 2, "0000CAFE"));
        // Both PWD and a wrong value fail to kill the tag; only the kill password that was set
        // succeeds.
        assertFalse(uhf.kill(PWD));
        assertFalse(uhf.kill("0000BEEF"));
        assertTrue(uhf.kill("0000CAFE"));
        // The killed tag no longer answers an inventory.
        assertEquals(List.of(EPC2), inventory());
        // This write is unfiltered, so with EPC1 dead it sets EPC2's kill password, which the
        // filtered kill below then uses.
        assertTrue(uhf.writeData(PWD, BankEnum.RESERVED, 0, 2, "00001234"));
        assertTrue(uhf.kill("00001234", BankEnum.EPC, 32, 96, EPC2));
        assertEquals(List.of(), inventory());
    }

    @Test
    public void powerAndFrequency() {
        assertTrue(uhf.setPower(20));
        assertEquals(20, uhf.getPower());
        // The reader accepts a power of 20 but refuses 40.
        assertFalse(uhf.setPower(40));
        assertTrue(uhf.setFrequencyMode((byte) 4));
        assertEquals(4, uhf.getFrequencyMode());
        assertTrue(uhf.setFreHop(915.25f));
    }

    @Test
    public void versions() {
        // The versions reported are the strings that the simulated reader holds.
        assertEquals(reader.getReader().r2000Version, uhf.getR2000Version());
        assertEquals(reader.getReader().stm32Version, uhf.getSTM32Version());
    }

    @Test
    public void sm4KeyEncryptDecryptAndUserMemory() {
        assertTrue(uhf.uhfSetSM4Key(2, KEY, LV));
        StringBuilder key = new StringBuilder();
        StringBuilder lv = new StringBuilder();
        // The byte array names the slot to read, here 2, the slot just set. The key and LV are
        // appended to the two builders as hex text.
        assertTrue(uhf.uhfGetSMKey(new byte[] {2}, key, lv));
        assertEquals(KEY + LV, key + "" + lv);
        assertSm4RoundTrips(uhf);
        // A plain read of user words 2 and 3 must not begin with A1B2C3, so the encrypted user
        // write in assertSm4RoundTrips did not store its plaintext as is.
        assertNotEquals("A1B2C3", uhf.readData(PWD, BankEnum.USER, 2, 2).substring(0, 6));
    }

    /** Encrypt then decrypt gives the input back; so does encrypted user memory. */
    static void assertSm4RoundTrips(RFIDWithUHFBluetooth uhf) {
        StringBuilder cipher = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        assertTrue(uhf.uhfEncryptSM4("0102030405", cipher));
        // Encryption must change the text, and decrypting the ciphertext must give the same 10 hex
        // digits back.
        assertNotEquals("0102030405", cipher.toString());
        assertTrue(uhf.uhfDecryptSM4(cipher.toString(), plain));
        assertEquals("0102030405", plain.toString());
        StringBuilder user = new StringBuilder();
        // Writes the 3 bytes of A1B2C3 to encrypted user memory at pointer 4 and reads them back
        // decrypted.
        assertTrue(uhf.uhfEncWriteUser(4, 3, "A1B2C3"));
        assertTrue(uhf.uhfEncReadUser(4, 3, user));
        assertEquals("A1B2C3", user.toString());
    }

    @Test
    public void authenticationAndKeyMac() {
        // The key is set in slot 0. Decrypting the authentication reply below then gives readable
        // text, so authentication and uhfDecryptSM4 use the same key.
        assertTrue(uhf.uhfSetSM4Key(0, KEY, LV));
        assertTrue(uhf.writeData(PWD, BankEnum.USER, 0, 1, "5A5A"));
        StringBuffer rev = new StringBuffer();
        assertTrue(uhf.authentication(PWD, BankEnum.USER, 0, 1, "C0DE", rev));
        StringBuilder plain = new StringBuilder();
        assertTrue(uhf.uhfDecryptSM4(rev.toString(), plain));
        // The decrypted answer is the challenge C0DE followed by user word 0, which holds 5A5A
        // from the write above.
        assertEquals("C0DE5A5A", plain.toString());
        StringBuffer rev2 = new StringBuffer();
        assertTrue(uhf.authentication(PWD, BankEnum.EPC, 32, 96, EPC2, BankEnum.USER, 0, 1, "C0DE", rev2));
        // The filtered call reads EPC2, whose user word 0 was not written here, so its answer must
        // differ.
        assertNotEquals(rev.toString(), rev2.toString());
        byte[] mac = new byte[4];
        // KEY is 32 hex digits, the 16 bytes the MAC call takes; the 4-byte mac array is filled
        // with the result.
        assertTrue(uhf.uhfKeydataMac(StringUtility.hexString2Bytes(KEY), mac));
        // The OR of the four bytes is 0 only when all four are 0, so this checks that some byte
        // was written.
        assertNotEquals(0, mac[0] | mac[1] | mac[2] | mac[3]);
    }

    @Test
    public void firmwareUpdateAfterReboot() {
        // Starting an update is refused until after a reboot, and ending one is refused until one
        // has started.
        assertFalse(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfReBoot(0));
        assertFalse(uhf.uhfEndUpdate());
        assertTrue(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfUpdateData(new byte[100]));
        assertTrue(uhf.uhfEndUpdate());
    }

    @Test
    public void argumentChecksRefuseBeforeAnyDeviceCall() {
        // Text that is not hex is refused.
        assertFalse(uhf.uhfEncryptSM4("XYZ1", new StringBuilder()));
        assertFalse(uhf.writeData(PWD, BankEnum.USER, 0, 1, "GGGG"));
        // Slot 3 is refused, while slots 0 and 2 are accepted in other tests.
        assertFalse(uhf.uhfSetSM4Key(3, KEY, LV));
        // Dropping 2 digits leaves 30, which is 15 bytes, short of a 16-byte key.
        assertFalse(uhf.uhfSetSM4Key(0, KEY.substring(2), LV));
        // An empty password, or an empty kill password on the next line, is refused.
        assertNull(uhf.readData("", BankEnum.USER, 0, 1));
        assertFalse(uhf.kill(""));
        // The 4 hex digits of 3008 are only 16 bits, fewer than the 96 that the filter count
        // names.
        assertNull(uhf.readData(PWD, BankEnum.EPC, 32, 96, "3008", BankEnum.USER, 0, 1));
        // 15 bytes is one short of the 16 that KEY gives.
        assertFalse(uhf.uhfKeydataMac(new byte[15], new byte[4]));
    }

    @Test
    public void callsBeforeConnectFail() {
        // After disconnect without free, every call returns its failure value.
        uhf.disconnect();
        assertEquals(-1, uhf.getPower());
        assertFalse(uhf.startInventoryTag());
        assertNull(uhf.readTagFromBuffer());
        assertEquals("", uhf.getR2000Version());
        assertNull(uhf.readData(PWD, BankEnum.USER, 0, 1));
        assertEquals(-1, uhf.getFrequencyMode());
    }
}
