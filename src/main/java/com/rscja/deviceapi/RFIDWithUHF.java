/*
 * Wraps the DeviceAPI UHF calls for the handset module. Each method converts hex arguments to char
 * arrays with StringUtility and sends banks as their ordinal. Each maps a status of 0 to true, or
 * parses a char reply whose first char is the status. init_R2000 opens the module on the port
 * taken from DeviceConfiguration and free closes it; both keep powerOn in step. Every instance
 * method locks the one shared instance, so calls from different threads run one at a time.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * UHF模块
 * The handset's own UHF module, reached through DeviceAPI on the configured serial port.
 */
public class RFIDWithUHF extends Device {
    private static RFIDWithUHF single = null;
    private static final String TAG = "DeviceAPI_UHF";
    protected DeviceConfiguration config;

    /**
     * The ordinal is sent as the bank code, so RESERVED, UII, TID and USER go out as 0 to 3;
     * reordering the constants changes what reaches the module.
     */
    public enum BankEnum {
        RESERVED, UII, TID, USER
    }

    /**
     * If the constructor throws, single stays null and the next call tries again.
     */
    public static synchronized RFIDWithUHF getInstance() throws ConfigurationException {
        if (single == null) {
            single = new RFIDWithUHF();
        }
        return single;
    }

    protected RFIDWithUHF() throws ConfigurationException {
        this.config = DeviceConfiguration.builderUHFConfiguration();
    }

    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 初始化R2000模块
     */
    public synchronized boolean init_R2000() {
        int result = getDeviceAPI().UHFOpen(config.getDeviceName(), config.getUart());
        if (result == 0) {
            setPowerOn(true);
            return true;
        }
        Log.e(TAG, "init_R2000() err:" + result);
        return false;
    }

    public synchronized boolean free() {
        int result = getDeviceAPI().UHFClose(config.getDeviceName());
        if (result == 0) {
            setPowerOn(false);
            return true;
        }
        return false;
    }

    public synchronized boolean uhfJump2Boot() {
        return getDeviceAPI().UHFJump2Boot() == 0;
    }

    public synchronized boolean uhfStartUpdate() {
        return getDeviceAPI().UHFStartUpdate() == 0;
    }

    public synchronized boolean uhfUpdating(byte[] buff) {
        return getDeviceAPI().UHFUpdating(buff) == 0;
    }

    public synchronized boolean uhfStopUpdate() {
        return getDeviceAPI().UHFStopUpdate() == 0;
    }

    public synchronized boolean writeData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
            String filterData, BankEnum bank, int ptr, int cnt, String data) {
        // A null hex argument throws in StringUtility.hexString2Bytes before DeviceAPI is called.
        // cnt is cast to char, so only its low 16 bits are sent.
        return getDeviceAPI().UHFWriteData(StringUtility.hexString2Chars(accessPwd), (char) filterBank.ordinal(),
                filterPtr, filterCnt, StringUtility.hexString2Chars(filterData), (char) bank.ordinal(), ptr,
                (char) cnt, StringUtility.hexString2Chars(data)) == 0;
    }

    /**
     * Reply: status, data length, data. Returns the data as hex, or null on failure.
     */
    public synchronized String readData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
            String filterData, BankEnum bank, int ptr, int cnt) {
        char[] result = getDeviceAPI().UHFReadData(StringUtility.hexString2Chars(accessPwd),
                (char) filterBank.ordinal(), filterPtr, filterCnt, StringUtility.hexString2Chars(filterData),
                (char) bank.ordinal(), ptr, (char) cnt);
        // Example: the reply {0, 2, 0x11, 0x22} gives "1122". A nonzero first char is logged and
        // gives null.
        if (result[0] != 0) {
            Log.e(TAG, "readData() err:" + (int) result[0]);
            return null;
        }
        return StringUtility.chars2HexString(Arrays.copyOfRange(result, 2, 2 + result[1]), result[1]);
    }

    public synchronized boolean lockMem(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
            String filterData, String lockCode) {
        return getDeviceAPI().UHFLockMem(StringUtility.hexString2Chars(accessPwd), (char) filterBank.ordinal(),
                filterPtr, filterCnt, StringUtility.hexString2Chars(filterData),
                StringUtility.hexString2Chars(lockCode)) == 0;
    }

    public synchronized boolean killTag(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
            String filterData) {
        return getDeviceAPI().UHFKillTag(StringUtility.hexString2Chars(accessPwd), (char) filterBank.ordinal(),
                filterPtr, filterCnt, StringUtility.hexString2Chars(filterData)) == 0;
    }

    /**
     * Kills the first tag the module addresses, with no filter.
     */
    public synchronized boolean killTag_Ex(String accessPwd) {
        return killTag(accessPwd, BankEnum.UII, 0, 0, "00");
    }

    /**
     * The module's frequency index, or -1.
     */
    public synchronized int getFrequencyMode() {
        return getDeviceAPI().UHFGetFrequencyMode();
    }

    public synchronized boolean setFrequencyMode(byte freMode) {
        return getDeviceAPI().UHFSetFrequencyMode(freMode) == 0;
    }

    public synchronized boolean setFreHop(float fre) {
        // Megahertz are scaled to an integer thousandth: 915.25f becomes 915250.
        return getDeviceAPI().UHFSetFreHop((int) (fre * 1000)) == 0;
    }

    public synchronized int getPower() {
        return getDeviceAPI().UHFGetPower();
    }

    public synchronized boolean setPower(int power) {
        return getDeviceAPI().UHFSetPower(power) == 0;
    }

    /**
     * Reply: status, text length, text.
     */
    public synchronized String getHardwareType() {
        char[] result = getDeviceAPI().UHFGetHardwareType();
        // Example: the reply {0, 3, 'a', 'b', 'c'} gives "abc". Failure gives an empty string, not
        // null.
        if (result[0] != 0) {
            return "";
        }
        return new String(result, 2, result[1]);
    }

    public synchronized boolean startInventoryTag(int flagAnti, int initQ, int cont) {
        return getDeviceAPI().UHFStartInventory(flagAnti, initQ, cont) == 0;
    }

    public synchronized boolean stopInventory() {
        return getDeviceAPI().UHFStopInventory() == 0;
    }

    /**
     * One tag of the running inventory: {TID, UII} as hex, or null when none was read. Reply:
     * status, UII length, UII, TID length, TID.
     */
    public synchronized String[] readTagFromBuffer() {
        char[] result = getDeviceAPI().UHFGetReceived();
        if (result[0] != 0) {
            return null;
        }
        // Example: the reply {0, 2, a, b, 1, c} gives uiiLen 2, the UII from indexes 2 and 3, the
        // TID length from index 4 and the TID from index 5. The TID is returned first, although it
        // comes second in the reply.
        int uiiLen = result[1];
        char[] uii = Arrays.copyOfRange(result, 2, 2 + uiiLen);
        char[] tid = Arrays.copyOfRange(result, 3 + uiiLen, 3 + uiiLen + result[2 + uiiLen]);
        return new String[] {
                StringUtility.chars2HexString(tid, tid.length), StringUtility.chars2HexString(uii, uii.length)
        };
    }

    /**
     * Drops the PC word (the first 4 hex digits) and keeps as many EPC words as the PC's length
     * field (its top 5 bits) gives.
     */
    public String convertUiiToEPC(String uii) {
        if (uii == null || uii.length() < 4) {
            return "";
        }
        // Example: for a UII starting "3000", 0x3000 >> 11 is 6 words, so the result is hex digits
        // 4 to 28. A shorter UII is cut at its end by Math.min.
        int words = Integer.parseInt(uii.substring(0, 4), 16) >> 11;
        return uii.substring(4, Math.min(uii.length(), 4 + 4 * words));
    }
}
