package com.rscja.deviceapi;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the vendor's native driver (a JNI library) and the hardware behind it.
 *
 * Fingerprint (Morpho*): a simulated module. The finger on its sensor is set with
 * {@link #setFinger(String)}; a template is computed from that finger. An operation with no finger
 * waits until one comes or MorphoStop ends it with status 201.
 *
 * UHF module (USB mode): answered from a simulated reader, {@link #getUHFModule()}.
 *
 * Bluetooth (UHFBT* and the others named for it): each function frames its command, hands it to
 * RFIDWithUHFBluetooth, which sends it to the reader, and decodes the reply frame.
 *
 * Beside the functions the project calls, setFinger and getUHFModule are its only public members:
 * the inputs that a person (a finger) or the world (tags in the field) gives.
 */
public class DeviceAPI {
    private static DeviceAPI single = null;

    public static synchronized DeviceAPI getInstance() {
        if (single == null) {
            single = new DeviceAPI();
        }
        return single;
    }

    private DeviceAPI() {
    }

    // ======================= fingerprint module =======================

    private static final int MORPHO_STOPPED = 201;
    private static final int MORPHO_NOT_OPEN = -1;
    private final Object sensor = new Object();
    private volatile boolean morphoOpen = false;
    private String finger = null;
    private boolean stopRequested = false;
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private final Map<String, String> fingers = new LinkedHashMap<String, String>();
    private byte[] ks = null;
    private int securityLevel = 1;
    private final ConcurrentLinkedQueue<Integer> messages = new ConcurrentLinkedQueue<Integer>();

    /** Puts a finger (named by a text) on the sensor; null lifts it. */
    public void setFinger(String finger) {
        synchronized (sensor) {
            this.finger = finger;
            sensor.notifyAll();
        }
    }

    /** Waits for a finger and reads it, queueing the progress codes; null when stopped. */
    private String readFinger() {
        String read;
        synchronized (sensor) {
            messages.clear();
            while (finger == null && !stopRequested) {
                try {
                    sensor.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            read = stopRequested ? null : finger;
            stopRequested = false;
        }
        if (read != null) {
            for (int code : new int[] {109, 100, 107}) {
                messages.add(code);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return read;
    }

    private static byte[] template(String finger) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(("finger:" + finger).getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] encrypt(byte[] template) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ks, "DESede"));
        return cipher.doFinal(template);
    }

    private static byte[] status(int status) {
        return ByteBuffer.allocate(4).putInt(status).array();
    }

    private static byte[] reply(int status, byte[] data) {
        ByteBuffer buf = ByteBuffer.allocate(8 + data.length);
        buf.putInt(status).putInt(data.length).put(data);
        return buf.array();
    }

    public int MorphoFingerInit(String deviceName, String uart, int baudrate) {
        morphoOpen = true;
        return 0;
    }

    public int MorphoFingerFree(String deviceName) {
        morphoOpen = false;
        return 0;
    }

    private byte[] capture(char encryptflag) {
        if (!morphoOpen) {
            return reply(MORPHO_NOT_OPEN, new byte[0]);
        }
        if (encryptflag == 0x01 && ks == null) {
            return reply(184, new byte[0]);
        }
        String read = readFinger();
        if (read == null) {
            return reply(MORPHO_STOPPED, new byte[0]);
        }
        try {
            return reply(0, encryptflag == 0x01 ? encrypt(template(read)) : template(read));
        } catch (Exception e) {
            return reply(255, new byte[0]);
        }
    }

    public byte[] MorphoCapture(char flag, char encryptflag) {
        return capture(encryptflag);
    }

    public byte[] MorphoCapturePKComp(char flag, char encryptflag) {
        return capture(encryptflag);
    }

    /** Status only: 0 when the template (plain, or encrypted with the loaded key) is the finger's. */
    public byte[] MorphoVerifyPKComp(char processflag, byte[] jfgbuf, int jfglen) {
        int status = MORPHO_NOT_OPEN;
        if (morphoOpen) {
            String read = readFinger();
            status = read == null ? MORPHO_STOPPED : verify(Arrays.copyOf(jfgbuf, jfglen), template(read));
        }
        return status(status);
    }

    private int verify(byte[] given, byte[] template) {
        try {
            boolean match = Arrays.equals(given, template)
                    || (ks != null && Arrays.equals(given, encrypt(template)));
            return match ? 0 : -8;
        } catch (Exception e) {
            return 255;
        }
    }

    /** id and name each come with their length in the first char. */
    public int MorphoEnroll(char flag, char[] id, char[] name) {
        if (!morphoOpen) {
            return MORPHO_NOT_OPEN;
        }
        String idText = new String(id, 1, id[0]);
        synchronized (names) {
            if (names.containsKey(idText)) {
                return 248;
            }
        }
        String read = readFinger();
        if (read == null) {
            return MORPHO_STOPPED;
        }
        synchronized (names) {
            names.put(idText, new String(name, 1, name[0]));
            fingers.put(idText, read);
        }
        return 0;
    }

    /** status (4), id length (1), id, name length (1), name; or status alone. */
    public byte[] MorphoIdentify(char flag) {
        if (!morphoOpen) {
            return status(MORPHO_NOT_OPEN);
        }
        synchronized (names) {
            if (names.isEmpty()) {
                return status(-11);
            }
        }
        String read = readFinger();
        if (read == null) {
            return status(MORPHO_STOPPED);
        }
        synchronized (names) {
            for (Map.Entry<String, String> entry : fingers.entrySet()) {
                if (entry.getValue().equals(read)) {
                    byte[] id = entry.getKey().getBytes();
                    byte[] name = names.get(entry.getKey()).getBytes();
                    return ByteBuffer.allocate(6 + id.length + name.length).putInt(0)
                            .put((byte) id.length).put(id).put((byte) name.length).put(name).array();
                }
            }
        }
        return status(-8);
    }

    public int MorphoFingerMessage() {
        Integer code = messages.poll();
        return code == null ? -1 : code;
    }

    public int MorphoStop() {
        synchronized (sensor) {
            stopRequested = true;
            sensor.notifyAll();
        }
        return 0;
    }

    public int MorphoCancel() {
        return MorphoStop();
    }

    public byte[] MorphoDescriptor() {
        return reply(morphoOpen ? 0 : MORPHO_NOT_OPEN, "Fingerprint module stand-in, firmware 1.0".getBytes());
    }

    public byte[] MorphoPIDSN() {
        return reply(morphoOpen ? 0 : MORPHO_NOT_OPEN, "SN0000000001".getBytes());
    }

    public int MorphoLoadKs(byte[] key) {
        if (!morphoOpen) {
            return MORPHO_NOT_OPEN;
        }
        ks = key.clone();
        return 0;
    }

    public int MorphoEraseAllBase() {
        if (!morphoOpen) {
            return MORPHO_NOT_OPEN;
        }
        synchronized (names) {
            names.clear();
            fingers.clear();
        }
        return 0;
    }

    public int MorphoGetSecurityLevel() {
        return morphoOpen ? securityLevel : MORPHO_NOT_OPEN;
    }

    public int MorphoSetSecurityLevel(int level) {
        if (!morphoOpen) {
            return MORPHO_NOT_OPEN;
        }
        securityLevel = level;
        return 0;
    }

    // ======================= UHF module (USB mode) =======================

    private final UHFReaderSimulator module = new UHFReaderSimulator();
    private volatile boolean uhfOpen = false;

    /** The handset's own UHF module, where tags are placed in its field. */
    public UHFReaderSimulator getUHFModule() {
        return module;
    }

    private static byte[] bytes(char[] chars) {
        byte[] b = new byte[chars.length];
        for (int k = 0; k < chars.length; k++) {
            b[k] = (byte) chars[k];
        }
        return b;
    }

    /** Password (4), filter bank (1), filter pointer (2), filter bit count (2), filter bytes. */
    private static ByteBuffer access(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter,
            int more) {
        int filterLen = (filterCnt + 7) / 8;
        return ByteBuffer.allocate(9 + filterLen + more).put(Arrays.copyOf(bytes(pwd), 4)).put((byte) filterBank)
                .putShort((short) filterPtr).putShort((short) filterCnt).put(Arrays.copyOf(bytes(filter), filterLen));
    }

    private UHFReaderSimulator.Tag select(char filterBank, int filterPtr, int filterCnt, char[] filter) {
        return module.select(filterBank, filterPtr, filterCnt, ByteBuffer.wrap(Arrays.copyOf(bytes(filter),
                (filterCnt + 7) / 8)));
    }

    /** status, length, data; status 1 alone on failure. */
    private static char[] charReply(byte[] data) {
        if (data == null) {
            return new char[] {1};
        }
        char[] r = new char[data.length + 2];
        r[1] = (char) data.length;
        for (int k = 0; k < data.length; k++) {
            r[k + 2] = (char) (data[k] & 0xFF);
        }
        return r;
    }

    private static byte[] byteReply(byte[] data) {
        return data == null ? new byte[] {1} : UHFReaderSimulator.concat(new byte[] {0, (byte) data.length}, data);
    }

    public int UHFOpen(String deviceName, String uart) {
        uhfOpen = true;
        return 0;
    }

    public int UHFClose(String deviceName) {
        uhfOpen = false;
        module.setInventory(false);
        return 0;
    }

    public int UHFWriteData(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter, char bank,
            int ptr, char cnt, char[] data) {
        return uhfOpen && module.write(select(filterBank, filterPtr, filterCnt, filter), bytes(pwd), bank, ptr, cnt,
                bytes(data)) ? 0 : -1;
    }

    public char[] UHFReadData(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter, char bank,
            int ptr, char cnt) {
        return charReply(uhfOpen ? module.read(select(filterBank, filterPtr, filterCnt, filter), bytes(pwd), bank,
                ptr, cnt) : null);
    }

    public int UHFLockMem(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter, char[] lockCode) {
        return uhfOpen && module.lock(select(filterBank, filterPtr, filterCnt, filter), bytes(pwd), bytes(lockCode))
                ? 0 : -1;
    }

    public int UHFKillTag(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter) {
        return uhfOpen && module.kill(select(filterBank, filterPtr, filterCnt, filter), bytes(pwd)) ? 0 : -1;
    }

    public int UHFGetFrequencyMode() {
        return uhfOpen ? module.getFrequencyMode() : -1;
    }

    public int UHFSetFrequencyMode(byte mode) {
        if (!uhfOpen) {
            return -1;
        }
        module.setFrequencyMode(mode & 0xFF);
        return 0;
    }

    public int UHFSetFreHop(int kHz) {
        if (!uhfOpen) {
            return -1;
        }
        module.setHop(kHz);
        return 0;
    }

    public int UHFGetPower() {
        return uhfOpen ? module.getPower() : -1;
    }

    public int UHFSetPower(int power) {
        return uhfOpen && module.setPower(power) ? 0 : -1;
    }

    public char[] UHFGetHardwareType() {
        return charReply(uhfOpen ? module.r2000Version.getBytes() : null);
    }

    public int UHFStartInventory(int flagAnti, int initQ, int cont) {
        if (!uhfOpen) {
            return -1;
        }
        module.setInventory(true);
        return 0;
    }

    public int UHFStopInventory() {
        if (!uhfOpen) {
            return -1;
        }
        module.setInventory(false);
        return 0;
    }

    /** status, UII length, UII, TID length, TID. */
    public char[] UHFGetReceived() {
        UHFReaderSimulator.Tag tag = uhfOpen ? module.nextTag() : null;
        if (tag == null) {
            return new char[] {1};
        }
        byte[] uii = UHFReaderSimulator.uii(tag);
        byte[] tid = tag.banks[UHFReaderSimulator.TID];
        char[] reply = charReply(UHFReaderSimulator.concat(Arrays.copyOf(uii, uii.length + 1), tid));
        reply[1] = (char) uii.length;
        reply[2 + uii.length] = (char) tid.length;
        return reply;
    }

    public int UHFJump2Boot() {
        return uhfOpen && module.jumpToBoot(0) ? 0 : -1;
    }

    public int UHFJump2BootSTM32() {
        return uhfOpen && module.jumpToBoot(1) ? 0 : -1;
    }

    public int UHFStartUpdate() {
        return uhfOpen && module.startUpdate() ? 0 : -1;
    }

    public int UHFUpdating(byte[] packet) {
        return uhfOpen && module.update(packet) ? 0 : -1;
    }

    public int UHFStopUpdate() {
        return uhfOpen && module.endUpdate() ? 0 : -1;
    }

    public byte[] UHFEncSM4(byte[] data, int len) {
        return byteReply(uhfOpen ? module.sm4(Arrays.copyOf(data, len)) : null);
    }

    public byte[] UHFDecSM4(byte[] data, int len) {
        return byteReply(uhfOpen ? module.sm4(Arrays.copyOf(data, len)) : null);
    }

    /** status, length, key slot, key (16), LV (16). */
    public byte[] UHFGetSM4() {
        return byteReply(uhfOpen ? module.getSm4() : null);
    }

    public int UHFSetSM4(char mode, byte[] key, byte[] lv) {
        return uhfOpen && module.setSm4(mode, key, lv) ? 0 : -1;
    }

    public int UHFEncUSER(int ptr, int len, byte[] data) {
        return uhfOpen && module.encWriteUser(ptr, Arrays.copyOf(data, len)) ? 0 : -1;
    }

    public byte[] UHFDecUSER(int ptr, int len) {
        return byteReply(uhfOpen ? module.encReadUser(ptr, len) : null);
    }

    /** status, length, the STM32 version text. */
    public char[] UHFGetHwTypeM3() {
        return charReply(uhfOpen ? module.stm32Version.getBytes() : null);
    }

    // ======================= Bluetooth reader =======================

    /** Sends one frame through RFIDWithUHFBluetooth; the reply's data when its status is 0, else null. */
    private static byte[] bt(int cmd, byte[] payload) {
        byte[] frame = UHFReaderSimulator.frame(cmd, payload);
        byte[] reply = new byte[1024];
        int n = RFIDWithUHFBluetooth.getInstance().sendAndReceiveData(frame, frame.length, 1000, reply);
        return data(reply, Math.min(n, reply.length), cmd);
    }

    private static byte[] bt(int cmd) {
        return bt(cmd, new byte[0]);
    }

    private static byte[] data(byte[] reply, int len, int cmd) {
        int declared = len >= 4 ? UHFReaderSimulator.declaredLength(reply) : len + 1;
        byte[] body = declared <= len ? UHFReaderSimulator.unframe(reply, declared) : null;
        if (body == null || body.length < 2 || (body[0] & 0xFF) != cmd || body[1] != 0) {
            return null;
        }
        return Arrays.copyOfRange(body, 2, body.length);
    }

    /** Gathers the bytes of one reply frame that arrive within about 3 s. */
    private static byte[] collect(boolean tagBuffer) {
        RFIDWithUHFBluetooth reader = RFIDWithUHFBluetooth.getInstance();
        byte[] got = new byte[0];
        for (int k = 0; k < 3000 && (got.length < 4 || got.length < UHFReaderSimulator.declaredLength(got)); k++) {
            byte[] part = tagBuffer ? reader.receiveDataTAG() : reader.receiveData();
            if (part != null) {
                got = UHFReaderSimulator.concat(got, part);
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return got;
    }

    /** The first byte of the data as 0..255, or -1 when there is none. */
    private static int value(byte[] data) {
        return data == null || data.length < 1 ? -1 : data[0] & 0xFF;
    }

    private static int result(byte[] data) {
        return data == null ? -1 : 0;
    }

    /** Copies the data into out; the count copied, or -1 when there is none. */
    private static int copy(byte[] data, byte[] out) {
        if (data == null) {
            return -1;
        }
        int n = Math.min(data.length, out.length);
        System.arraycopy(data, 0, out, 0, n);
        return n;
    }

    /** The same into chars, each byte as 0..255. */
    private static int copy(byte[] data, char[] out) {
        if (data == null) {
            return -1;
        }
        int n = Math.min(data.length, out.length);
        for (int k = 0; k < n; k++) {
            out[k] = (char) (data[k] & 0xFF);
        }
        return n;
    }

    public int UHFBTGetBattery() {
        return value(bt(UHFReaderSimulator.CMD_BATTERY));
    }

    /** The reader answers once the scan is done: the barcode is sent first and read later. */
    public int UHFBTGetBarcode(char[] barcode) {
        byte[] frame = UHFReaderSimulator.frame(UHFReaderSimulator.CMD_BARCODE, new byte[0]);
        if (!RFIDWithUHFBluetooth.getInstance().sendData(frame, frame.length)) {
            return -1;
        }
        byte[] got = collect(false);
        return copy(data(got, got.length, UHFReaderSimulator.CMD_BARCODE), barcode);
    }

    public int UHFBTStartInventory() {
        return result(bt(UHFReaderSimulator.CMD_INVENTORY_START));
    }

    public int UHFBTStopInventory() {
        return result(bt(UHFReaderSimulator.CMD_INVENTORY_STOP));
    }

    /** Reads the reply to the E0 frame that readTagFromBuffer wrote; the count of bytes in data. */
    public int UHFBTGetTag(byte[] data) {
        byte[] got = collect(true);
        return Math.max(0, copy(data(got, got.length, UHFReaderSimulator.CMD_READ_BUFFER), data));
    }

    public int UHFBTGetPower() {
        return value(bt(UHFReaderSimulator.CMD_GET_POWER));
    }

    public int UHFBTSetPower(byte power) {
        return result(bt(UHFReaderSimulator.CMD_SET_POWER, new byte[] {power}));
    }

    public int UHFGetBTFrequency() {
        return value(bt(UHFReaderSimulator.CMD_GET_FREQUENCY));
    }

    public int UHFSetBTFrequency(byte mode) {
        return result(bt(UHFReaderSimulator.CMD_SET_FREQUENCY, new byte[] {mode}));
    }

    public int UHFBTFreHopSet(int kHz) {
        return result(bt(UHFReaderSimulator.CMD_SET_HOP, ByteBuffer.allocate(4).putInt(kHz).array()));
    }

    public char[] UHFBTReadData(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter,
            char bank, int ptr, char cnt) {
        return charReply(bt(UHFReaderSimulator.CMD_READ,
                writePayload(pwd, filterBank, filterPtr, filterCnt, filter, bank, ptr, cnt, new char[0])));
    }

    /** Access fields, then bank, pointer, word count and the data to write (none for a read). */
    private static byte[] writePayload(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter,
            char bank, int ptr, char cnt, char[] data) {
        ByteBuffer p = access(pwd, filterBank, filterPtr, filterCnt, filter, 5 + data.length);
        return p.put((byte) bank).putShort((short) ptr).putShort((short) cnt).put(bytes(data)).array();
    }

    public int UHFBTWriteData(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter,
            char bank, int ptr, char cnt, char[] data) {
        return result(bt(UHFReaderSimulator.CMD_WRITE,
                writePayload(pwd, filterBank, filterPtr, filterCnt, filter, bank, ptr, cnt, data)));
    }

    /** The tag's answer goes into rev; its length, or -1. */
    public int UHFBTAuthentication(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter,
            char bank, int ptr, char cnt, char[] data, char[] rev) {
        return copy(bt(UHFReaderSimulator.CMD_AUTHENTICATE,
                writePayload(pwd, filterBank, filterPtr, filterCnt, filter, bank, ptr, cnt, data)), rev);
    }

    public int UHFBTLockMemEx(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter,
            char[] lockCode) {
        ByteBuffer p = access(pwd, filterBank, filterPtr, filterCnt, filter, lockCode.length);
        return result(bt(UHFReaderSimulator.CMD_LOCK, p.put(bytes(lockCode)).array()));
    }

    public int UHFBTKill(char[] pwd, char filterBank, int filterPtr, int filterCnt, char[] filter) {
        return result(bt(UHFReaderSimulator.CMD_KILL, access(pwd, filterBank, filterPtr, filterCnt, filter, 0)
                .array()));
    }

    public int UHFEncryptSM4(char len, char[] data, byte[] out) {
        return copy(bt(UHFReaderSimulator.CMD_SM4_ENCRYPT, Arrays.copyOf(bytes(data), len)), out) < 0 ? -1 : 0;
    }

    public int UHFDecryptSM4(char len, char[] data, byte[] out) {
        return copy(bt(UHFReaderSimulator.CMD_SM4_DECRYPT, Arrays.copyOf(bytes(data), len)), out) < 0 ? -1 : 0;
    }

    /** mode[0] names the key slot; its key and LV go into key and lv. */
    public int UHFGETSM4(byte[] mode, byte[] key, byte[] lv) {
        byte[] d = bt(UHFReaderSimulator.CMD_GET_SM4, new byte[] {mode[0]});
        if (d == null || d.length < 32) {
            return -1;
        }
        System.arraycopy(d, 0, key, 0, 16);
        System.arraycopy(d, 16, lv, 0, 16);
        return 0;
    }

    public int UHFSETSM4(char mode, char[] key, char[] lv) {
        byte[] p = UHFReaderSimulator.concat(new byte[] {(byte) mode}, UHFReaderSimulator.concat(bytes(key), bytes(lv)));
        return result(bt(UHFReaderSimulator.CMD_SET_SM4, p));
    }

    public int UHFBTEncWriteUser(int ptr, int len, byte[] data) {
        ByteBuffer p = ByteBuffer.allocate(2 + len).putShort((short) ptr).put(data, 0, len);
        return result(bt(UHFReaderSimulator.CMD_ENC_WRITE_USER, p.array()));
    }

    public int UHFBTEncReadUser(int ptr, int len, byte[] out) {
        byte[] p = ByteBuffer.allocate(4).putShort((short) ptr).putShort((short) len).array();
        return copy(bt(UHFReaderSimulator.CMD_ENC_READ_USER, p), out) < 0 ? -1 : 0;
    }

    public int UHFBTKeydataMac(byte[] keyData, byte[] mac) {
        return copy(bt(UHFReaderSimulator.CMD_KEY_MAC, keyData), mac) < 0 ? -1 : 0;
    }

    public int UHFBTR2000Version(byte[] version) {
        return copy(bt(UHFReaderSimulator.CMD_R2000_VERSION), version);
    }

    public int UHFBTSTM32Version(byte[] version) {
        return copy(bt(UHFReaderSimulator.CMD_STM32_VERSION), version);
    }

    public int UHFBTReBootAPP(char flag) {
        return result(bt(UHFReaderSimulator.CMD_REBOOT, new byte[] {(byte) flag}));
    }

    public int UHFBTStartUpdate() {
        return result(bt(UHFReaderSimulator.CMD_START_UPDATE));
    }

    public int UHFBTUpdateData(byte[] data) {
        return result(bt(UHFReaderSimulator.CMD_UPDATE_DATA, data));
    }

    public int UHFBTEndUpdate() {
        return result(bt(UHFReaderSimulator.CMD_END_UPDATE));
    }
}
