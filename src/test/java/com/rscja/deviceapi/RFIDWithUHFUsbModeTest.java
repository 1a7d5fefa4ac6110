/*
 * Runs RFIDWithUHFBluetooth with Bluetooth mode off, so calls go to the handset's UHF module that
 * DeviceAPI simulates. It uses the same two tags and the shared checks of
 * RFIDWithUHFBluetoothTest. connect() resets DeviceAPI so each test gets a new simulated module,
 * places the tags, then initialises and connects. free() releases the connection and turns
 * Bluetooth mode back on. The tests cover what differs from Bluetooth mode: no battery or barcode,
 * one tag per buffer read, frequency codes translated to module indexes, and no authentication.
 */
package com.rscja.deviceapi;

import static com.rscja.deviceapi.RFIDWithUHFBluetoothTest.EPC1;
import static com.rscja.deviceapi.RFIDWithUHFBluetoothTest.EPC2;
import static com.rscja.deviceapi.RFIDWithUHFBluetoothTest.KEY;
import static com.rscja.deviceapi.RFIDWithUHFBluetoothTest.LV;
import static com.rscja.deviceapi.RFIDWithUHFBluetoothTest.PWD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.RFIDWithUHFBluetooth.BankEnum;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.StatusEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFUsbModeTest {
    private final List<StatusEnum> statuses = new ArrayList<StatusEnum>();
    private final RFIDWithUHFBluetooth uhf = RFIDWithUHFBluetooth.getInstance();
    private UHFReaderSimulator module;

    @Before
    public void connect() throws Exception {
        // Setting the private static single to null makes the next getInstance build a new
        // DeviceAPI, and with it a new UHFReaderSimulator. Tags, passwords and kills from an
        // earlier test therefore do not carry over.
        Field single = DeviceAPI.class.getDeclaredField("single");
        single.setAccessible(true);
        single.set(null, null);
        module = DeviceAPI.getInstance().getUHFModule();
        module.placeTag(EPC1, "E2003412013AF00000000001");
        module.placeTag(EPC2, "E2003412013AF00000000002");
        uhf.setBluetoothMode(false);
        uhf.init(RuntimeEnvironment.getApplication());
        // An empty address is given; connectionFollowsTheModulesPower shows the callback still
        // reports CONNECTING and then CONNECTED.
        uhf.connect("", (status, device) -> statuses.add(status));
    }

    @After
    public void free() {
        uhf.free();
        uhf.setBluetoothMode(true);
    }

    private String readOne() {
        // Takes the first tag of one buffer read. A null buffer would throw here, so callers use
        // this only while an inventory runs.
        return uhf.readTagFromBuffer().get(0).getEPC();
    }

    @Test
    public void connectionFollowsTheModulesPower() {
        assertFalse(uhf.getBluetoothMode());
        assertEquals(List.of(StatusEnum.CONNECTING, StatusEnum.CONNECTED), statuses);
        assertEquals(StatusEnum.CONNECTED, uhf.getConnectStatus());
        uhf.disconnect();
        assertEquals(StatusEnum.DISCONNECTED, uhf.getConnectStatus());
        uhf.free();
        // disconnect and the later free each add a DISCONNECTED status, as entries 2 and 3.
        assertEquals(List.of(StatusEnum.DISCONNECTED, StatusEnum.DISCONNECTED), statuses.subList(2, 4));
    }

    @Test
    public void noBatteryNorBarcode() {
        assertEquals(-1, uhf.getBattery());
        assertEquals("", uhf.scanBarcode());
    }

    @Test
    public void inventoryGivesOneTagPerCall() {
        assertTrue(uhf.startInventoryTag());
        // Each buffer read holds one tag, and the sequence wraps from EPC2 back to EPC1.
        assertEquals(List.of(EPC1, EPC2, EPC1), List.of(readOne(), readOne(), readOne()));
        assertTrue(uhf.stopInventoryTag());
        assertNull(uhf.readTagFromBuffer());
    }

    @Test
    public void readWriteLockAndKill() {
        RFIDWithUHFBluetoothTest.assertWriteThenReadBack(uhf);
        // Four words from word 0 set the kill password to 0000CAFE and the access password to
        // 12345678 in one write.
        assertTrue(uhf.writeData(PWD, BankEnum.RESERVED, 0, 4, "0000CAFE12345678"));
        assertTrue(uhf.lockMem("12345678", "008020"));
        assertFalse(uhf.writeData(PWD, BankEnum.EPC, 2, 1, "AAAA"));
        assertTrue(uhf.lockMem(PWD, BankEnum.EPC, 32, 96, EPC2, "008020"));
        assertFalse(uhf.kill("0000BEEF"));
        assertTrue(uhf.kill("0000CAFE"));
        // With EPC1 killed, this unfiltered write lands on EPC2, and the filtered kill that
        // follows uses that kill password.
        assertTrue(uhf.writeData(PWD, BankEnum.RESERVED, 0, 2, "00001234"));
        assertTrue(uhf.kill("00001234", BankEnum.EPC, 32, 96, EPC2));
        assertTrue(uhf.startInventoryTag());
        // Both tags are dead, so the inventory finds nothing.
        assertNull(uhf.readTagFromBuffer());
    }

    @Test
    public void frequencyCodesMapToModuleIndexesBothWays() {
        // Each pair is a code and a module index. Setting code 8 must store index 4, and reading
        // index 4 must give 8 back.
        int[][] codeToIndex = {{2, 0}, {1, 1}, {4, 2}, {8, 4}, {22, 5}, {50, 6}, {128, 7}};
        for (int[] pair : codeToIndex) {
            assertTrue(uhf.setFrequencyMode((byte) pair[0]));
            assertEquals(pair[1], module.getFrequencyMode());
            assertEquals(pair[0], uhf.getFrequencyMode());
        }
        module.setFrequencyMode(3);
        // Index 3 is in no pair and reads back as 3, unchanged.
        assertEquals(3, uhf.getFrequencyMode());
        assertTrue(uhf.setFreHop(915.25f));
    }

    @Test
    public void powerAndVersions() {
        assertTrue(uhf.setPower(20));
        assertEquals(20, uhf.getPower());
        assertEquals(module.r2000Version, uhf.getR2000Version());
        assertEquals(module.stm32Version, uhf.getSTM32Version());
    }

    @Test
    public void sm4KeyEncryptDecryptAndUserMemory() {
        assertTrue(uhf.uhfSetSM4Key(4, KEY, LV));
        byte[] mode = new byte[1];
        StringBuilder key = new StringBuilder();
        StringBuilder lv = new StringBuilder();
        assertTrue(uhf.uhfGetSMKey(mode, key, lv));
        // The slot comes back in mode[0].
        assertEquals(4, mode[0]);
        assertEquals(KEY + LV, key + "" + lv);
        RFIDWithUHFBluetoothTest.assertSm4RoundTrips(uhf);
    }

    @Test
    public void rebootAndFirmwareUpdate() {
        assertFalse(uhf.uhfStartUpdate());
        // Both reboot flags are accepted, and the update works after them.
        assertTrue(uhf.uhfReBoot(1));
        assertTrue(uhf.uhfReBoot(0));
        assertTrue(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfUpdateData(new byte[64]));
        assertTrue(uhf.uhfEndUpdate());
    }

    @Test
    public void noAuthenticationInUsbMode() {
        assertFalse(uhf.authentication(PWD, BankEnum.USER, 0, 1, "C0DE", new StringBuffer()));
        // The MAC is refused even for 16 bytes, a key length that Bluetooth mode accepts.
        assertFalse(uhf.uhfKeydataMac(new byte[16], new byte[4]));
    }

    @Test
    public void convertUiiToEPCUsesThePcLength() throws Exception {
        // This is a local RFIDWithUHF instance, not the simulator field of the same name.
        RFIDWithUHF module = RFIDWithUHF.getInstance();
        // The first 4 hex digits are the PC word, whose top 5 bits give the EPC length in words.
        // 3000 gives 6 words, or 24 hex digits, which is all of EPC1. 1000 gives 2 words, the 8
        // digits 300833B2.
        assertEquals(EPC1, module.convertUiiToEPC("3000" + EPC1));
        assertEquals("300833B2", module.convertUiiToEPC("1000" + EPC1));
        // Text too short to hold a PC word gives an empty string.
        assertEquals("", module.convertUiiToEPC("30"));
    }

    @Test
    public void callsBeforeConnectFail() {
        // Even SM4 encryption, which needs no tag, fails after disconnect.
        uhf.disconnect();
        assertEquals(-1, uhf.getPower());
        assertFalse(uhf.startInventoryTag());
        assertNull(uhf.readData(PWD, BankEnum.USER, 0, 1));
        assertFalse(uhf.uhfEncryptSM4("0102", new StringBuilder()));
        assertEquals("", uhf.getSTM32Version());
    }
}
