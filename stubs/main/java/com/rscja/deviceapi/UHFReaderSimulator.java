package com.rscja.deviceapi;

import com.rscja.utility.StringUtility;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the hardware: a simulated UHF RFID reader. One object is one physical reader;
 * DeviceAPI uses one as the handset's own UHF module and the Bluetooth reader stand-in answers its
 * frames from another. It keeps the Gen2 tags in its field (reserved bank = kill and access
 * passwords, EPC bank = CRC, PC and EPC, TID bank, user bank), the inventory, power, frequency and
 * SM4 state, the barcode under its scanner, its battery and its bootloader state.
 *
 * Lock codes follow the Gen2 20-bit payload: mask in bits 19..10, action in bits 9..0, two bits per
 * area (kill password, access password, EPC, TID, user); per area 00/01 is writable, 10 needs the
 * access password, 11 is never writable.
 *
 * The public members are the inputs that a person or the world gives: tags placed in the field, a
 * barcode, the battery level.
 */
public class UHFReaderSimulator {
    static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;

    /** Frame command codes; the reader answers each with the same command. */
    static final int CMD_READ_BUFFER = 0xE0, CMD_INVENTORY_START = 0xE1, CMD_INVENTORY_STOP = 0xE2,
            CMD_BATTERY = 0xE3, CMD_BARCODE = 0xE4,
            CMD_GET_POWER = 0xB0, CMD_SET_POWER = 0xB1, CMD_GET_FREQUENCY = 0xB2,
            CMD_SET_FREQUENCY = 0xB3, CMD_SET_HOP = 0xB4,
            CMD_READ = 0xC0, CMD_WRITE = 0xC1, CMD_LOCK = 0xC2, CMD_KILL = 0xC3, CMD_AUTHENTICATE = 0xC4,
            CMD_SM4_ENCRYPT = 0xD0, CMD_SM4_DECRYPT = 0xD1, CMD_GET_SM4 = 0xD2, CMD_SET_SM4 = 0xD3,
            CMD_ENC_WRITE_USER = 0xD4, CMD_ENC_READ_USER = 0xD5, CMD_KEY_MAC = 0xD6,
            CMD_R2000_VERSION = 0xA0, CMD_STM32_VERSION = 0xA1, CMD_REBOOT = 0xA2,
            CMD_START_UPDATE = 0xA3, CMD_UPDATE_DATA = 0xA4, CMD_END_UPDATE = 0xA5;

    static class Tag {
        final byte[][] banks = new byte[4][];
        int lockBits;
    }

    private final List<Tag> field = new ArrayList<Tag>();
    private int cursor = 0;
    private boolean inventory = false;
    private int power = 30;
    private int frequencyMode = 0;
    private int hopKHz = 0;
    private final byte[][] sm4Keys = new byte[8][16];
    private final byte[][] sm4Lvs = new byte[8][16];
    private int sm4Slot = 0;
    private String barcode = "";
    private int battery = 100;
    final String r2000Version = "R2000 V2.2.6";
    final String stm32Version = "STM32 V1.0.5";
    private int bootTarget = -1;
    private boolean updating = false;
    private int updateBytes = 0;

    /** Puts a tag with the given EPC and TID (hex) into the field; passwords and user memory are 0. */
    public synchronized void placeTag(String epc, String tid) {
        byte[] epcBytes = StringUtility.hexString2Bytes(epc);
        Tag tag = new Tag();
        tag.banks[RESERVED] = new byte[8];
        tag.banks[EPC] = new byte[4 + epcBytes.length];
        tag.banks[EPC][2] = (byte) ((epcBytes.length / 2) << 3);
        System.arraycopy(epcBytes, 0, tag.banks[EPC], 4, epcBytes.length);
        updateCrc(tag);
        tag.banks[TID] = StringUtility.hexString2Bytes(tid);
        tag.banks[USER] = new byte[64];
        field.add(tag);
    }

    public synchronized void clearField() {
        field.clear();
    }

    public synchronized void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public synchronized void setBattery(int battery) {
        this.battery = battery;
    }

    // ---- frames: A5 5A | length (2) | command | payload | XOR | 0D 0A ----

    static byte[] frame(int cmd, byte[] payload) {
        int len = payload.length + 8;
        byte[] f = new byte[len];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[len - 3] = checksum(f, len);
        f[len - 2] = 0x0D;
        f[len - 1] = 0x0A;
        return f;
    }

    /** XOR of the length, command and payload bytes of a frame of len bytes. */
    private static byte checksum(byte[] f, int len) {
        byte xor = 0;
        for (int k = 2; k < len - 3; k++) {
            xor ^= f[k];
        }
        return xor;
    }

    /** The frame length that the header of f declares; f holds at least 4 bytes. */
    static int declaredLength(byte[] f) {
        return ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
    }

    /** Command byte and payload of a whole, valid frame in the first len bytes, else null. */
    static byte[] unframe(byte[] f, int len) {
        if (len < 8 || (f[0] & 0xFF) != 0xA5 || f[1] != 0x5A
                || declaredLength(f) != len || f[len - 2] != 0x0D || f[len - 1] != 0x0A) {
            return null;
        }
        return checksum(f, len) == f[len - 3] ? Arrays.copyOfRange(f, 4, len - 3) : null;
    }

    /** Answers one frame as the Bluetooth reader's firmware does: status 0 and data, or status 1. */
    synchronized byte[] answer(byte[] request) {
        byte[] body = unframe(request, request.length);
        if (body == null) {
            return null;
        }
        int cmd = body[0] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(body, 1, body.length - 1);
        byte[] none = new byte[0];
        byte[] out = null;
        switch (cmd) {
            case CMD_READ_BUFFER:
                out = tagBuffer();
                break;
            case CMD_INVENTORY_START:
            case CMD_INVENTORY_STOP:
                inventory = cmd == CMD_INVENTORY_START;
                out = none;
                break;
            case CMD_BATTERY:
                out = new byte[] {(byte) battery};
                break;
            case CMD_BARCODE:
                out = barcode.isEmpty() ? null : barcode.getBytes();
                break;
            case CMD_GET_POWER:
                out = new byte[] {(byte) power};
                break;
            case CMD_SET_POWER:
                out = setPower(in.get()) ? none : null;
                break;
            case CMD_GET_FREQUENCY:
                out = new byte[] {(byte) frequencyMode};
                break;
            case CMD_SET_FREQUENCY:
                setFrequencyMode(in.get() & 0xFF);
                out = none;
                break;
            case CMD_SET_HOP:
                setHop(in.getInt());
                out = none;
                break;
            case CMD_READ:
            case CMD_WRITE:
            case CMD_LOCK:
            case CMD_KILL:
            case CMD_AUTHENTICATE: {
                byte[] pwd = take(in, 4);
                Tag tag = select(in.get(), in.getShort() & 0xFFFF, in.getShort() & 0xFFFF, in);
                if (cmd == CMD_LOCK) {
                    out = lock(tag, pwd, take(in, in.remaining())) ? none : null;
                } else if (cmd == CMD_KILL) {
                    out = kill(tag, pwd) ? none : null;
                } else {
                    int bank = in.get();
                    int ptr = in.getShort() & 0xFFFF;
                    int cnt = in.getShort() & 0xFFFF;
                    byte[] data = take(in, in.remaining());
                    if (cmd == CMD_READ) {
                        out = read(tag, pwd, bank, ptr, cnt);
                    } else if (cmd == CMD_WRITE) {
                        out = write(tag, pwd, bank, ptr, cnt, data) ? none : null;
                    } else {
                        out = authenticate(tag, pwd, bank, ptr, cnt, data);
                    }
                }
                break;
            }
            case CMD_SM4_ENCRYPT:
            case CMD_SM4_DECRYPT:
                out = sm4(take(in, in.remaining()));
                break;
            case CMD_GET_SM4: {
                int slot = in.get();
                out = validSlot(slot) ? concat(sm4Keys[slot], sm4Lvs[slot]) : null;
                break;
            }
            case CMD_SET_SM4:
                out = setSm4(in.get(), take(in, 16), take(in, 16)) ? none : null;
                break;
            case CMD_ENC_WRITE_USER: {
                int ptr = in.getShort() & 0xFFFF;
                out = encWriteUser(ptr, take(in, in.remaining())) ? none : null;
                break;
            }
            case CMD_ENC_READ_USER:
                out = encReadUser(in.getShort() & 0xFFFF, in.getShort() & 0xFFFF);
                break;
            case CMD_KEY_MAC:
                out = keyMac(take(in, in.remaining()));
                break;
            case CMD_R2000_VERSION:
                out = r2000Version.getBytes();
                break;
            case CMD_STM32_VERSION:
                out = stm32Version.getBytes();
                break;
            case CMD_REBOOT:
                out = jumpToBoot(in.get()) ? none : null;
                break;
            case CMD_START_UPDATE:
                out = startUpdate() ? none : null;
                break;
            case CMD_UPDATE_DATA:
                out = update(take(in, in.remaining())) ? none : null;
                break;
            case CMD_END_UPDATE:
                out = endUpdate() ? none : null;
                break;
        }
        return frame(cmd, out == null ? new byte[] {1} : concat(new byte[] {0}, out));
    }

    /** Tag count, then each tag's EPC length and EPC, behind two bytes that give their length. */
    private byte[] tagBuffer() {
        ByteBuffer buf = ByteBuffer.allocate(1000);
        buf.putShort((short) 0).put((byte) 0);
        int count = 0;
        for (Tag tag : inventory ? field : new ArrayList<Tag>()) {
            byte[] uii = uii(tag);
            byte[] epc = Arrays.copyOfRange(uii, 2, uii.length);
            if (buf.remaining() < epc.length + 1) {
                break;
            }
            buf.put((byte) epc.length).put(epc);
            count++;
        }
        buf.putShort(0, (short) (buf.position() - 2)).put(2, (byte) count);
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private static byte[] take(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- tags ----

    /** PC word and EPC, as long as the PC's length field says. */
    static byte[] uii(Tag tag) {
        byte[] mem = tag.banks[EPC];
        int words = (mem[2] & 0xFF) >> 3;
        return Arrays.copyOfRange(mem, 2, Math.min(mem.length, 4 + 2 * words));
    }

    /** The first tag whose filter bank holds the filter bits, the first tag with no filter. */
    synchronized Tag select(int bank, int ptr, int cnt, ByteBuffer filter) {
        byte[] data = take(filter, (cnt + 7) / 8);
        for (Tag tag : field) {
            byte[] mem = bank >= 0 && bank < 4 ? tag.banks[bank] : new byte[0];
            boolean match = ptr + cnt <= mem.length * 8;
            for (int i = 0; match && i < cnt; i++) {
                match = bit(mem, ptr + i) == bit(data, i);
            }
            if (match) {
                return tag;
            }
        }
        return null;
    }

    private static int bit(byte[] b, int i) {
        return (b[i >> 3] >> (7 - (i & 7))) & 1;
    }

    /** -1 refused (a wrong password), 0 open (no password given), 1 secured. */
    private static int access(Tag tag, byte[] pwd) {
        int given = StringUtility.bytesToInt(pwd);
        if (given == StringUtility.bytesToInt(Arrays.copyOfRange(tag.banks[RESERVED], 4, 8))) {
            return 1;
        }
        return given == 0 ? 0 : -1;
    }

    private static boolean permits(Tag tag, int bank, int word, int state) {
        int area = bank == RESERVED ? (word < 2 ? 0 : 1) : bank + 1;
        int pair = (tag.lockBits >> (2 * (4 - area))) & 3;
        return pair < 2 || (pair == 2 && state == 1);
    }

    private static boolean inBank(Tag tag, int bank, int ptr, int cnt) {
        return bank >= 0 && bank < 4 && cnt > 0 && 2 * (ptr + cnt) <= tag.banks[bank].length;
    }

    synchronized byte[] read(Tag tag, byte[] pwd, int bank, int ptr, int cnt) {
        int state = tag == null ? -1 : access(tag, pwd);
        // A word count of 0 fails the inBank check, so this stub returns null. In a Gen2 Read, a
        // word count of 0 reads the bank from ptr to its end.
        if (state < 0 || !inBank(tag, bank, ptr, cnt)) {
            return null;
        }
        for (int w = ptr; bank == RESERVED && w < ptr + cnt; w++) {
            if (!permits(tag, bank, w, state)) {
                return null;
            }
        }
        return Arrays.copyOfRange(tag.banks[bank], 2 * ptr, 2 * (ptr + cnt));
    }

    synchronized boolean write(Tag tag, byte[] pwd, int bank, int ptr, int cnt, byte[] data) {
        int state = tag == null ? -1 : access(tag, pwd);
        if (state < 0 || !inBank(tag, bank, ptr, cnt) || data.length < 2 * cnt) {
            return false;
        }
        for (int w = ptr; w < ptr + cnt; w++) {
            if (!permits(tag, bank, w, state)) {
                return false;
            }
        }
        System.arraycopy(data, 0, tag.banks[bank], 2 * ptr, 2 * cnt);
        if (bank == EPC) {
            updateCrc(tag);
        }
        return true;
    }

    synchronized boolean lock(Tag tag, byte[] pwd, byte[] code) {
        if (tag == null || access(tag, pwd) != 1) {
            return false;
        }
        int payload = StringUtility.bytesToInt(code);
        int mask = (payload >> 10) & 0x3FF;
        // A pair that is already 11 is overwritten here like any other pair, so a later lock can
        // make that area writable again. Gen2 tags work differently: they keep a permalocked area
        // as it is and answer that lock with an error.
        tag.lockBits = (tag.lockBits & ~mask) | (payload & mask);
        return true;
    }

    /** Needs the tag's kill password, which must not be 0; the tag leaves the field. */
    synchronized boolean kill(Tag tag, byte[] pwd) {
        int killPwd = tag == null ? 0 : StringUtility.bytesToInt(Arrays.copyOf(tag.banks[RESERVED], 4));
        if (killPwd == 0 || killPwd != StringUtility.bytesToInt(pwd)) {
            return false;
        }
        field.remove(tag);
        return true;
    }

    /** The tag's answer to a challenge: the challenge and the addressed words, SM4-encrypted. */
    synchronized byte[] authenticate(Tag tag, byte[] pwd, int bank, int ptr, int cnt, byte[] challenge) {
        byte[] words = read(tag, pwd, bank, ptr, cnt);
        return words == null ? null : sm4(concat(challenge, words));
    }

    private static void updateCrc(Tag tag) {
        byte[] mem = tag.banks[EPC];
        int crc = 0xFFFF;
        for (int k = 2; k < mem.length; k++) {
            crc ^= (mem[k] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        crc = ~crc;
        mem[0] = (byte) (crc >> 8);
        mem[1] = (byte) crc;
    }

    // ---- inventory ----

    synchronized void setInventory(boolean running) {
        inventory = running;
    }

    /** The next tag of a running inventory, in turn, or null. */
    synchronized Tag nextTag() {
        if (!inventory || field.isEmpty()) {
            return null;
        }
        return field.get(cursor++ % field.size());
    }

    // ---- settings ----

    synchronized boolean setPower(int dBm) {
        if (dBm < 5 || dBm > 30) {
            return false;
        }
        power = dBm;
        return true;
    }

    synchronized int getPower() {
        return power;
    }

    synchronized void setFrequencyMode(int mode) {
        frequencyMode = mode;
    }

    synchronized int getFrequencyMode() {
        return frequencyMode;
    }

    synchronized void setHop(int kHz) {
        hopKHz = kHz;
    }

    // ---- SM4 ----

    private static boolean validSlot(int slot) {
        return slot == 0 || slot == 2 || slot == 4 || slot == 6;
    }

    synchronized boolean setSm4(int slot, byte[] key, byte[] lv) {
        if (!validSlot(slot) || key.length != 16 || lv.length != 16) {
            return false;
        }
        sm4Keys[slot] = key.clone();
        sm4Lvs[slot] = lv.clone();
        sm4Slot = slot;
        return true;
    }

    /** Slot in use, then its key and LV. */
    synchronized byte[] getSm4() {
        return concat(new byte[] {(byte) sm4Slot}, concat(sm4Keys[sm4Slot], sm4Lvs[sm4Slot]));
    }

    /** SM4 in counter mode with the slot's key and its LV as IV: the same call encrypts and decrypts. */
    synchronized byte[] sm4(byte[] data) {
        SICBlockCipher cipher = new SICBlockCipher(new SM4Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(sm4Keys[sm4Slot]), sm4Lvs[sm4Slot]));
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /** 4-byte SM4 CBC-MAC of the key data. */
    synchronized byte[] keyMac(byte[] keyData) {
        CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 32);
        mac.init(new KeyParameter(sm4Keys[sm4Slot]));
        mac.update(keyData, 0, keyData.length);
        byte[] out = new byte[4];
        mac.doFinal(out, 0);
        return out;
    }

    /** Encrypts the data into the user bank of the first tag, from byte ptr on. */
    synchronized boolean encWriteUser(int ptr, byte[] data) {
        if (field.isEmpty() || ptr + data.length > field.get(0).banks[USER].length) {
            return false;
        }
        System.arraycopy(sm4(data), 0, field.get(0).banks[USER], ptr, data.length);
        return true;
    }

    synchronized byte[] encReadUser(int ptr, int len) {
        if (field.isEmpty() || len <= 0 || ptr + len > field.get(0).banks[USER].length) {
            return null;
        }
        return sm4(Arrays.copyOfRange(field.get(0).banks[USER], ptr, ptr + len));
    }

    // ---- bootloader: reboot into it, then start, data packets, end ----

    synchronized boolean jumpToBoot(int target) {
        bootTarget = target;
        updating = false;
        return true;
    }

    synchronized boolean startUpdate() {
        if (bootTarget < 0) {
            return false;
        }
        updating = true;
        updateBytes = 0;
        return true;
    }

    synchronized boolean update(byte[] packet) {
        if (!updating) {
            return false;
        }
        updateBytes += packet.length;
        return true;
    }

    synchronized boolean endUpdate() {
        if (!updating || updateBytes == 0) {
            return false;
        }
        updating = false;
        bootTarget = -1;
        return true;
    }
}
