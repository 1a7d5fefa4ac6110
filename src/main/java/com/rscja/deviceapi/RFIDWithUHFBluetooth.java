/*
 * Presents one object that drives a UHF RFID reader over one of two routes, chosen per call by the
 * static isBluetooth flag: a bound BTService plus DeviceAPI calls, or a local RFIDWithUHF module.
 * In Bluetooth mode, the service's data callback appends each incoming chunk to two static byte
 * buffers, tempData and tempDataTAG, each with its own write index. Those bytes are read back by
 * sendAndReceiveData, receiveData() and receiveDataTAG(), which track their own read indexes. The
 * expected call order is setBluetoothMode if needed, then init, connect, the tag, key and firmware
 * operations, and finally free. Bluetooth scan and connect do nothing until the asynchronous
 * binding has set mService. In module mode, connect powers the module with init_R2000 and reports
 * through the same BTStatusCallback, while bank values and frequency codes are translated to and
 * from RFIDWithUHF's.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.service.BTService;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;

public class RFIDWithUHFBluetooth {

    /**
     * Created lazily by getInstance; the private constructor keeps other code from making further
     * instances.
     */
    private static RFIDWithUHFBluetooth single = null;
    /**
     * Set only in onServiceConnected and cleared by free or onServiceDisconnected. Binding
     * finishes asynchronously after init, so every Bluetooth path checks it for null and quietly
     * does nothing, or reports failure, until then.
     */
    private BTService mService = null;
    /**
     * Null when the platform reports no Bluetooth adapter. init then returns before binding, and
     * free skips unbindService.
     */
    private BluetoothAdapter mBtAdapter = null;
    private String TAG = "DeviceAPI_UHFBluetooth";
    /**
     * Only gates the log lines in mServiceConnection.
     */
    private boolean isDebug = true;
    private ScanBTCallback scanBTCallback = null;
    private BTStatusCallback btStatusCallback = null;
    /**
     * Holds the last address passed to connect in Bluetooth mode. Being static and public, it can
     * be read without the instance.
     */
    public static String deviceAddress;

    /**
     * Read position into tempData. receiveData() advances it up to wIndex, and init, free,
     * cleanData and stopInventoryTag set it back to zero.
     */
    public static int rIndex = 0;
    /**
     * While true, readTagFromBuffer sends nothing and returns null. stopInventoryTag sets it for
     * its own duration, and a successful startInventoryTag clears it.
     */
    public static boolean isStop = false;
    /**
     * Handed to the service in connect; each received chunk and its flag go on to the private
     * receiveData.
     */
    DataReceiveBTData datareceive = new DataReceiveBTData();
    private Context context = null;

    /**
     * Static, and read afresh on every call, so init, connect, free and every operation take the
     * branch of whatever value it holds at that moment.
     */
    private static boolean isBluetooth = true;

    /**
     * Obtained only in module mode, by init or connect. Every module-mode operation returns its
     * failure value (false, -1, "" or null) while this is still null.
     */
    private RFIDWithUHF rfidWithUHF = null;

    /**
     * Every DeviceAPI call here goes through this method except those in the filtered lockMem and
     * kill, which call DeviceAPI.getInstance() directly. Because it is protected, a subclass can
     * override it.
     */
    protected DeviceAPI getDeviceAPI(){
        return DeviceAPI.getInstance();
    }

    /***
     * 蓝牙数据回调的接口
     * Interface for Receive API bluetooth data
     */
     class DataReceiveBTData implements BTService.IDataCallBack {

        @Override
        public void receiveBTData(byte [] txValue,boolean flag) {
            // The flag is stored into isFlag, which ends the wait loop in sendAndReceiveData.
            receiveData(txValue,flag);
        }
    }

    /***
     * 获取RFIDWithUHFBluetooth的实例
     * GET RFIDWithUHFBluetooth instance
     *
     * @return
     */
    public static synchronized RFIDWithUHFBluetooth getInstance() {

        // Because the method is synchronized, only one caller at a time can reach the creation
        // step.
        if (single == null) {
            synchronized (RFIDWithUHFBluetooth.class) {
                if (single == null) {
                    single = new RFIDWithUHFBluetooth();
                }
            }
        }

        return single;

    }

    private RFIDWithUHFBluetooth() {

    }

    /***
     * 初始化
     */
    public synchronized void init(Context context) {
        if(isBluetooth) {
            // Starts reads of tempData from the beginning for the new session.
            rIndex = 0;
            this.context = context;
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter, init stops here. context stays set but mService stays null, so
            // Bluetooth operations that need the service do nothing.
            if (mBtAdapter == null) {
                return;
            }

            Log.d(TAG,"----init------");
            // bindService returns before the service is ready; mService is set later, in
            // onServiceConnected.
            service_init(this.context);
        } else {
            // The module instance is fetched only once. A ConfigurationException is printed and
            // leaves rfidWithUHF null, so later module-mode calls fail.
            if(rfidWithUHF == null) {
                try {
                    rfidWithUHF = RFIDWithUHF.getInstance();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /***
     * 释放
     */
    public synchronized void free() {

        if(isBluetooth) {
            rIndex = 0;
            // Scanning is stopped and the link closed before unbinding, while mService is still
            // reachable.
            if (mService != null) {
                mService.stopBTScan();
                mService.close();
            }

            // Only a bound connection is unbound, once: a second free, or one after an init that
            // found no adapter, skips it.
            if (context != null && mBtAdapter != null)
                context.unbindService(mServiceConnection);
            // Clearing context makes a second free skip the unbind.
            context = null;

            if (mService != null)
                mService.stopSelf();

            mService = null;
        } else {
            // The module is freed but its reference is kept, so a later connect can power it up
            // again through init_R2000.
            if(rfidWithUHF != null){
                rfidWithUHF.free();
            }

            if(btStatusCallback != null) {
                // In module mode nothing else reports the loss of connection, so DISCONNECTED is
                // sent here with a null device.
                btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
            }
        }
    }

    /***
     * 搜索蓝牙
     * Search for bluetooth
     */
    public void scanBTDevices(ScanBTCallback scanBTCallback) {
        if(isBluetooth) {
            // The callback is stored even when mService is still null; in that case no scan starts
            // and the callback never receives devices.
            this.scanBTCallback = scanBTCallback;
            if (mService != null)
                mService.startBTScan(scanBTCallback);
        }
    }

    /***
     * 停止搜索蓝牙
     * Stop search bluetooth
     */
    public void stopScanBTDevices() {
        if(isBluetooth) {
            if (mService != null)
                mService.stopBTScan();
        }
    }

    /***
     * 连接蓝牙
     * Connect to bluetoooth
     * @param address 蓝牙的MAC地址(bluetooth MAC address)
     * @param btStatusCallback 蓝牙的连接状态(Bluetooth connection status)
     */
    public synchronized void connect(String address, final BTStatusCallback btStatusCallback) {

        if(isBluetooth) {
            // Returns silently when any argument is null or the service is not bound yet; the
            // callback then gets no status at all.
            if (address == null || mService == null || btStatusCallback == null)
                return;

            deviceAddress = address;
            this.btStatusCallback = btStatusCallback;
            // The data callback registered next is what fills tempData and tempDataTAG. The key
            // callback is whatever setKeyEventCallback stored earlier, possibly null.
            mService.connect(deviceAddress, btStatusCallback);
            mService.setKeyEventCallback(keyEventCallback);
            mService.setDataCallBack(datareceive);
        } else {
            // The address is ignored in module mode; only the local module is used.
            if(rfidWithUHF == null) {
                try {
                    rfidWithUHF = RFIDWithUHF.getInstance();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }
            this.btStatusCallback = btStatusCallback;

            // Reports CONNECTING, then CONNECTED if init_R2000 succeeds; otherwise it frees the
            // module and reports DISCONNECTED. If getInstance failed, the callback hears nothing.
            if(rfidWithUHF != null) {
                if (this.btStatusCallback != null) {
                    this.btStatusCallback.getStatus(StatusEnum.CONNECTING, null);
                }
                if(rfidWithUHF.init_R2000()) {
                    if (this.btStatusCallback != null) {
                        this.btStatusCallback.getStatus(StatusEnum.CONNECTED, null);
                    }
                } else {
                    rfidWithUHF.free();
                    if (this.btStatusCallback != null) {
                        this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
                    }
                }
            }
        }
    }
    /**
     * Kept so that connect can register it with the service again each time it connects.
     */
    KeyEventCallback keyEventCallback =null;

    /***
     * 按键中断事件
     * @param keyEventCallback
     */
    public synchronized void setKeyEventCallback(KeyEventCallback keyEventCallback) {
        // In module mode the callback is neither stored nor passed on.
        if(isBluetooth) {
            if (mService != null) {
                mService.setKeyEventCallback(keyEventCallback);
            }

            this.keyEventCallback = keyEventCallback;
        }
    }

    /***
     * 断开蓝牙
     * Disconnect bluetooth
     */
    public synchronized void disconnect() {

        if(isBluetooth) {
            // In Bluetooth mode, status changes reach the caller through the callback given to
            // connect; module mode reports DISCONNECTED directly below.
            if (mService != null)
                mService.disconnect();
        } else {
            if(rfidWithUHF != null){
                rfidWithUHF.free();
            }
            if(btStatusCallback != null) {
                btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
            }
        }
    }

    /***
     * 获取蓝牙连接状态
     * Gets the Bluetooth connection state
     */
    public synchronized StatusEnum getConnectStatus() {

        if(isBluetooth) {
            if (mService != null)
                return mService.getBTConnectStatus();
            else
                return StatusEnum.DISCONNECTED;
        } else {
            // Module mode counts as connected only while the module's powerOn field is true.
            if(rfidWithUHF != null && rfidWithUHF.powerOn){
                return StatusEnum.CONNECTED;
            } else {
                return StatusEnum.DISCONNECTED;
            }
        }

    }

    /***
     * 获取手持机电量百分比（范围0 ～ 100）
     * 返回-1表示失败
     * Gets the bar percentage of the handset (range 0 to 100)
     * returns-1 to indicate failure.
     *
     * @return
     */
    public synchronized int getBattery() {

        if(isBluetooth) {
            // Module mode has no battery reading and always returns -1.
            return getDeviceAPI().UHFBTGetBattery();
        } else {
            return -1;
        }
        
    }

    /***
     * 扫条码
     * Scan barcode
     * 返回空字符串表示失败
     * Returns an empty string to indicate failure.
     * @return
     */
    public synchronized String scanBarcode() {

         if(isBluetooth) {
             // The call fills at most this 512-char buffer and returns how many chars it used. A
             // length of zero or less yields the empty string.
             char[] barcode = new char[512];
             int len = getDeviceAPI().UHFBTGetBarcode(barcode);
             if (len <= 0)
                 return "";

             return new String(barcode, 0, len);
         }  else {
             return "";
         }
        
    }


    /**
     * Static receive buffer filled by receiveData. Once wIndex reaches 1024, further bytes are
     * dropped until cleanData resets it.
     */
    public static byte tempData[] = new byte[1024];
    /**
     * Count of valid bytes in tempData, which is also the next write position.
     */
    public static int wIndex = 0;

    /**
     * Clears the buffer and both indexes. It runs before each send, so a reply is never mixed with
     * bytes left over from earlier traffic.
     */
    private void cleanData() {
        if(isBluetooth) {
            wIndex = 0;
            rIndex = 0;
            for (int k = 0; k < tempData.length; k++)
                tempData[k] = 0;
        }
    }

    /**
     * Second copy of every received chunk. It is consumed by receiveDataTAG with its own indexes,
     * and only cleanDataTAG, called from readTagFromBuffer, empties it.
     */
    public static byte tempDataTAG[] = new byte[1024];
    public static int wIndexTAG = 0;


    public static int rIndexTAG = 0;

    private void cleanDataTAG() {
        if(isBluetooth) {
            wIndexTAG = 0;
            rIndexTAG = 0;
            for (int k = 0; k < tempDataTAG.length; k++)
                tempDataTAG[k] = 0;
        }
    }

    /**
     * volatile, so a value written by whichever thread runs the data callback is seen by the
     * polling loop in sendAndReceiveData.
     */
    volatile boolean isFlag = false;

    /**
     * Returns -1 outside Bluetooth mode, without a service, or when the write fails. It returns 0
     * when no byte arrived in time, and otherwise the number of bytes received.
     */
    int sendAndReceiveData(byte[] sendData, int sendDataLen, int timeOut, byte[] outData) {
        if(isBluetooth) {
            // A timeOut of 3 becomes 10, so the loop below sleeps up to 10 times for 1 ms each.
            if (timeOut < 10)
                timeOut = 10;

            if (mService != null) {
                isFlag = false;
                cleanData();
                // Sends exactly sendDataLen bytes; if that exceeds sendData.length, Arrays.copyOf
                // pads the end with zeros.
                byte[] tempSend = Arrays.copyOf(sendData, sendDataLen);

                if (mService.writeRXCharacteristic(tempSend)) {

                    // Ends early once the callback sets isFlag to true; otherwise it ends after
                    // timeOut sleeps of at least 1 ms each.
                    for (int k = 0; k < timeOut && isFlag == false; k++) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    int k = 0;

                    // The return value is wIndex even when outData is shorter. For example, with
                    // 20 bytes received and a 16-byte outData, 16 bytes are copied and 20 is
                    // returned.
                    if (wIndex > 0) {
                        for (k = 0; k < wIndex; k++) {
                            if (outData.length > k)
                                outData[k] = tempData[k];
                        }
                        // The buffer is emptied after copying, so the same reply is not returned
                        // again.
                        cleanData();

                        return k;
                    } else
                        return 0;

                } else {
                    Log.e(TAG, "sendAndReceiveData  ==> 发送数据失败!");
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Unlike sendAndReceiveData, this does not wait; the reply is collected afterwards through
     * receiveData(). isFlag is reset even when there is no service.
     */
    boolean sendData(byte[] data,int len){
        Log.d(TAG,"sendData");
        if(isBluetooth) {
            isFlag = false;
            if (mService != null) {
                cleanData();
                byte[] tempSend = Arrays.copyOf(data, len);
                if (mService.writeRXCharacteristic(tempSend)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns only bytes not handed out before, then advances rIndex. For example, with rIndex 0
     * and wIndex 12, it returns bytes 0 to 11 and sets rIndex to 12; the next call returns null
     * until more bytes arrive.
     */
    byte[] receiveData() {
        if(isBluetooth) {
            // wIndex is read once, so bytes the callback appends during the copy are left for the
            // next call rather than skipped.
            int len = wIndex;
            if (len > rIndex) {
                byte[] result = Arrays.copyOfRange(tempData, rIndex, len);
                Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(result, result.length));

                rIndex = len;
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same consumption scheme as receiveData(), applied to tempDataTAG with rIndexTAG.
     */
    byte[] receiveDataTAG() {
        if(isBluetooth) {
            int len = wIndexTAG;
            if (len > rIndexTAG) {
                byte[] result = Arrays.copyOfRange(tempDataTAG, rIndexTAG, len);
                Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(result, result.length));
                rIndexTAG = len;
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each chunk is appended to both buffers independently. When a buffer reaches 1024 bytes, the
     * rest of the chunk is dropped for that buffer only.
     */
    private void receiveData(byte[] txValue,boolean flag) {
        if(isBluetooth) {
            if (txValue != null) {
                for (int k = 0; k < txValue.length && wIndex < tempData.length; k++) {
                    tempData[wIndex] = txValue[k];
                    wIndex++;
                }

                for (int k = 0; k < txValue.length && wIndexTAG < tempDataTAG.length; k++) {
                    tempDataTAG[wIndexTAG] = txValue[k];
                    wIndexTAG++;
                }
            }

            // isFlag is set even for a null chunk, so the callback can end a wait without
            // delivering data.
            isFlag = flag;
        }
    }

    private void service_init(Context context) {
        Intent bindIntent = new Intent(context, BTService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
        // mServiceConnection.
        context.bindService(bindIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to BTService.LocalBinder to reach the service object directly.
            mService = ((BTService.LocalBinder) rawBinder).getService();

            // The outcome of initialize is only logged; mService stays set even when it fails.
            if (mService.initialize()) {
                if (isDebug)
                    Log.d(TAG, "mService.initialize   ok");
            } else {
                if (isDebug)
                    Log.d(TAG, "mService.initialize   fail");
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Called when the bound service is lost. mService is then disconnected and cleared, so
            // Bluetooth calls fail until a new binding is made.
            mService.disconnect();
            mService = null;
            if (isDebug)
                Log.d(TAG, "mService.disconnect()");
        }
    };


    /***
     * 使用SM4加密
     * Encrypt using SM4 算法
     * @param pszdata 要加密的数据 (hex字符串)
     * @param outdata 加密后的数据 (hex字符串)
     * @return 加密成功失败
     */
    public synchronized boolean uhfEncryptSM4(String pszdata, StringBuilder outdata) {
        // The byte count is half the hex length: "00112233" gives len 4. With an odd length the
        // last digit is left out of len.
        if ((pszdata == null) || pszdata.isEmpty()) {

            return false;
        }

        if (StringUtility.isHexNumberRex(pszdata) == false) {
            Log.e(TAG, "uhfEncryptSM4 error pszkeydata fail!");

            return false;
        }

        int len = pszdata.length() / 2;
        byte[] newData = new byte[len];

        if(isBluetooth) {
            char[] oldData = StringUtility.hexString2Chars(pszdata);
            // In Bluetooth mode a status of 0 means success, and the len bytes in newData are
            // appended as hex. Existing contents of outdata are kept.
            if (getDeviceAPI().UHFEncryptSM4((char) len, oldData, newData) == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }

                return true;
            }
        } else {
            // In module mode the returned array is laid out as status, length, data. For example,
            // {0x00, 0x04, a, b, c, d} appends the hex of those four data bytes.
            byte[] oldData = StringUtility.hexString2Bytes(pszdata);
            newData = getDeviceAPI().UHFEncSM4(oldData, len);
            if(newData != null && newData[0] == 0x00) {
                if(outdata != null) {
                    // Masking with 0xFF reads the length as 0 to 255 rather than as a negative
                    // byte.
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }

                return true;
            }
        }

        return false;

    }

    /***
     * 使用SM4解密
     * Decrypt using SM4 算法
     * @param pszdata 要解密的数据 (hex字符串)
     * @param outdata 解密后的数据 (hex字符串)
     * @return 解密成功失败
     */
    public synchronized boolean uhfDecryptSM4(String pszdata, StringBuilder outdata) {
        // Mirrors uhfEncryptSM4 step for step, using the decrypt calls of each mode.
        if ((pszdata == null) || pszdata.isEmpty()) {

            return false;
        }

        if (StringUtility.isHexNumberRex(pszdata) == false) {
            Log.e(TAG, "uhfDecryptSM4 error pszkeydata fail!");

            return false;
        }

        int len = pszdata.length() / 2;
        byte[] newData = new byte[len];

        if(isBluetooth) {
            char[] oldData = StringUtility.hexString2Chars(pszdata);
            if (getDeviceAPI().UHFDecryptSM4((char) len, oldData, newData) == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }

                return true;
            }
        } else {
            byte[] oldData = StringUtility.hexString2Bytes(pszdata);
            newData = getDeviceAPI().UHFDecSM4(oldData, len);
            if(newData != null && newData[0] == 0x00) {
                if(outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }

                return true;
            }
        }

        return false;
    }

    /***
     * 获取保存的SM4 key
     * @param mode 指定获取SM4key的位置(指向多个SM4key时有用)。
     * @param keydata 存SM4key信息
     * @param lvdata 存SM4 LV信息
     * @return
     */
    public synchronized boolean uhfGetSMKey(byte[] mode, StringBuilder keydata, StringBuilder lvdata) {

        // mode must hold at least one byte. In module mode, mode[0] is overwritten with the
        // position byte the device reports.
        if(mode == null || mode.length == 0)
            return false;

        // Key and LV are 16 bytes each; the Bluetooth call fills these buffers.
        byte[] bKeyData = new byte[16];
        byte[] blvData = new byte[16];

        if(isBluetooth) {
            if (getDeviceAPI().UHFGETSM4(mode, bKeyData, blvData) == 0) {
                if (keydata != null) {
                    keydata.append(StringUtility.bytes2HexString(bKeyData));
                }
                if (lvdata != null) {
                    lvdata.append(StringUtility.bytes2HexString(blvData));
                }

                return true;
            }
        } else {
            // The reply is read as follows: status at byte 0, position at byte 2, key at bytes 3
            // to 18 and LV at bytes 19 to 34. Byte 1 is not read here.
            byte[] data = getDeviceAPI().UHFGetSM4();
            if(data != null && data[0] == 0x00) {
                if (mode != null && mode.length > 0) {
                    mode[0] = data[2];
                }

                if (keydata != null) {
                    bKeyData = Arrays.copyOfRange(data, 3, 19);
                    keydata.append(StringUtility.bytes2HexString(bKeyData));
                }

                if (lvdata != null) {
                    blvData = Arrays.copyOfRange(data, 19, 35);
                    lvdata.append(StringUtility.bytes2HexString(blvData));
                }

                return true;
            }
        }

        return false;
    }

    /***
     * 设置SM4 key
     * @param mode 指定设置SM4 key的位置(指向多个SM4key时有用)，取值0,2,4,6
     * @param pszkeydata 设置的SM4key信息
     * @param pszlvdata 设置的SM4 LV信息
     * @return
     */
    public synchronized boolean uhfSetSM4Key(int mode, String pszkeydata, String pszlvdata) {

        // Only positions 0, 2, 4 and 6 are accepted; anything else is logged and refused.
        if (mode != 0x00 && mode != 0x02 && mode != 0x04 && mode != 0x06) {
            Log.e(TAG, "uhfSetSM4Key error  mode=" + mode);

            return false;
        }

        if ((pszkeydata == null) || pszkeydata.isEmpty() || (pszlvdata == null) || pszlvdata.isEmpty()) {
            Log.e(TAG, "uhfSetSM4Key error 1");

            return false;
        }

        if (StringUtility.isHexNumberRex(pszlvdata) == false ||
                StringUtility.isHexNumberRex(pszkeydata) == false) {
            Log.e(TAG, "uhfSetSM4Key error 2!");

            return false;
        }

        if(isBluetooth) {
            char[] ckeyData = StringUtility.hexString2Chars(pszkeydata);
            char[] cpszlvData = StringUtility.hexString2Chars(pszlvdata);

            // Both the key and the LV must decode to exactly 16 values, or the call is refused
            // before reaching the device.
            if (ckeyData.length != 16 || cpszlvData.length != 16) {
                Log.e(TAG, "uhfSetSM4Key error 3!");

                return false;
            }

            if (getDeviceAPI().UHFSETSM4((char) mode, ckeyData, cpszlvData) == 0) {

                return true;
            }
        } else {
            byte[] ckeyData = StringUtility.hexString2Bytes(pszkeydata);
            byte[] cpszlvData = StringUtility.hexString2Bytes(pszlvdata);

            if (ckeyData.length != 16 || cpszlvData.length != 16) {
                Log.e(TAG, "uhfSetSM4Key error 3!");

                return false;
            }

            if (getDeviceAPI().UHFSetSM4((char) mode, ckeyData, cpszlvData) == 0) {

                return true;
            }
        }

        return false;
    }

    /***
     * 国密UHFEPCACCESS写用户区
     * @param ptr 写入的数据在UHFEPCACCESS命令data域的位置
     * @param len 写入的数据在UHFEPCACCESS命令中data域的长度。
     * @param pszdata 写入的数据 hex
     * @return
     */
    public synchronized boolean uhfEncWriteUser(int ptr, int len, String pszdata) {

        // ptr must be non-negative. len is checked only against the decoded data length below.
        if (ptr < 0 || pszdata == null || pszdata.isEmpty()) {

            return false;
        }

        if (StringUtility.isHexNumberRex(pszdata) == false) {
            Log.e(TAG, "uhfEncWriteUser error pszkeydata fail!");

            return false;
        }

        byte[] data = StringUtility.hexString2Bytes(pszdata);
        // For example, "AABB" decodes to 2 bytes, so a len of 3 is rejected.
        if ((data.length) < len) {
            Log.e(TAG, "uhfEncWriteUser  len  error!");

            return false;
        }

        if(isBluetooth) {
            if (getDeviceAPI().UHFBTEncWriteUser(ptr, len, data) == 0) {

                return true;
            }
        } else {
            if (getDeviceAPI().UHFEncUSER(ptr, len, data) == 0) {

                return true;
            }
        }

        return false;
    }

    /***
     * 读用户
     * @param ptr 读取的数据在UHFEPCACCESS命令data域的位置
     * @param len 读取的数据在UHFEPCACCESS命令中data域的长度。
     * @param outdata 返回读取的hex数据
     * @return
     */
    public synchronized boolean uhfEncReadUser(int ptr, int len, StringBuilder outdata) {

        if (ptr < 0 || len <= 0) {

            return false;
        }

        // The Bluetooth call fills this len-byte array. Module mode replaces it with a status,
        // length, data reply, parsed as in uhfEncryptSM4.
        byte[] newData = new byte[len];
        if(isBluetooth) {
            if (getDeviceAPI().UHFBTEncReadUser(ptr, len, newData) == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }

                return true;
            }
        } else {
            newData = getDeviceAPI().UHFDecUSER(ptr, len);
            if(newData != null && newData[0] == 0x00) {
                if(outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }

                return true;
            }
        }


        return false;
    }

    /***
     * 重启执行程序
     * @param flag 0 - UHF模块启动标志  非0 - STM32 启动标志
     * @return
     */
    public synchronized boolean uhfReBoot(int flag) {

        if(isBluetooth) {
            // In Bluetooth mode the flag goes to the device as a char. In module mode, 0 goes to
            // the module's jump-to-boot and any other value to the STM32 jump call.
            return getDeviceAPI().UHFBTReBootAPP((char) flag) == 0;
        } else {
            if(flag == 0) {
                if(rfidWithUHF == null){
                    return false;
                }
                return rfidWithUHF.uhfJump2Boot();
            } else {
                return getDeviceAPI().UHFJump2BootSTM32() == 0;
            }
        }
    }

    /***
     * 开始更新程序
     */
    public synchronized boolean uhfStartUpdate() {

        // Each update step maps to a single DeviceAPI or module call; this class keeps no state
        // about where an update sequence stands.
        if(isBluetooth) {
            return getDeviceAPI().UHFBTStartUpdate() == 0;
        } else {
            if(rfidWithUHF == null){
                return false;
            }
            return rfidWithUHF.uhfStartUpdate();
        }
    }

    /***
     * 发送更新程序数据包
     * @param buff 发送数据
     * @return
     */
    public synchronized boolean uhfUpdateData(byte[] buff) {

        if (buff == null || buff.length == 0)
            return false;

        // Every packet is exactly 64 bytes: shorter input is padded with zeros, and longer input
        // is cut. For example, from a 100-byte buff only bytes 0 to 63 are sent.
        byte[] data = new byte[64];
        if (buff.length < 64) {
            for (int k = 0; k < buff.length; k++) {
                data[k] = buff[k];
            }
        } else {
            for (int k = 0; k < 64; k++) {
                data[k] = buff[k];
            }
        }

        if(isBluetooth) {
            return getDeviceAPI().UHFBTUpdateData(data) == 0;
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            return rfidWithUHF.uhfUpdating(data);
        }
    }

    /***
     * 结束更新程序
     * @return
     */
    public synchronized boolean uhfEndUpdate() {

        if(isBluetooth) {
            return getDeviceAPI().UHFBTEndUpdate() == 0;
        } else {
            if(rfidWithUHF == null){
                return false;
            }
            return rfidWithUHF.uhfStopUpdate();
        }
    }

    /***
     * 写EPC
     * @param accessPwd 访问密码 hex
     * @param bank 区域
     * @param ptr 起始地址 word
     * @param cnt 数据长度 word
     * @param data 要写入的数据 hex
     * @return
     */
    public synchronized boolean writeData(String accessPwd, BankEnum bank, int ptr, int cnt, String data) {

        if (StringUtility.isEmpty(accessPwd)
                || StringUtility.isEmpty(data))
            return false;

        // These are the default filter values. With filter_cnt 0, the full overload also replaces
        // the filter data with "00".
        int	filter_ptr = 32;
        int	filter_cnt = 0;
        String filter_data = "00";

        if(isBluetooth) {
            return writeData(accessPwd, BankEnum.EPC, filter_ptr, filter_cnt, filter_data, bank, ptr, cnt, data);
        } else {
            if(rfidWithUHF == null){

                return false;
            }

            // The filter bank is UII. RESERVED, TID and USER map to the module's banks of the same
            // name, and EPC falls through to UII.
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }

            return rfidWithUHF.writeData(accessPwd, filter_bank,filter_ptr, filter_cnt, filter_data, uhfbank, ptr, cnt, data);
        }
    }

    /**
     * @param accessPwd 访问密码 hex
     * @param filterBank 过滤区域
     * @param filterPtr 过滤起始地址 bit
     * @param filterCnt 过滤数据个数 bit
     * @param filterData 过滤数据
     * @param bank 要操作的区域
     * @param ptr 起始地址 word
     * @param cnt 数据长度 word
     * @param writeData 要写数据 hex
     * @return
     */
    public synchronized boolean writeData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt, String writeData) {

        // The access password and write data must be non-empty hex; the filter data is checked
        // only for length, below.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return false;
        }

        if (StringUtility.isEmpty(writeData) || !StringUtility.isHexNumberRex(writeData)) {
            return false;
        }

        int tempLen = 0;
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData))
                return false;
            // This is the number of bytes needed for filterCnt bits, rounded up. For example,
            // filterCnt 12 gives 1 + 1 = 2 bytes, so filterData needs at least 4 hex digits once
            // spaces are removed.
            tempLen = (filterCnt / 8) + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            // A filterCnt of zero or below is normalised to 0 with filter data "00".
            filterData = "00";
            filterCnt = 0;
        }

        char uBank = (char) bank.getValue();
        // Casting to char keeps only the low 16 bits of cnt.
        char uCnt = (char) cnt;

        if (isBluetooth) {
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            char[] ufData_write = StringUtility.hexString2Chars(writeData);

            char filter_bank = (char) filterBank.getValue();

            int result = getDeviceAPI().UHFBTWriteData(pszuAccessPwd, filter_bank, filterPtr, filterCnt, filter_data, uBank, ptr, uCnt, ufData_write);
            if (result == 0) {

                return true;
            } else {
                return false;
            }
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                filter_bank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                filter_bank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                filter_bank = RFIDWithUHF.BankEnum.USER;
            }

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }

            // uCnt widens back to int here, so a cnt above 65535 arrives already truncated to 16
            // bits.
            return rfidWithUHF.writeData(accessPwd, filter_bank, filterPtr, filterCnt, filterData, uhfbank, ptr, uCnt, writeData);
        }
    }

    /**
     * @param accessPwd 访问密码 hex
     * @param filterBank 过滤区域
     * @param filterPtr 过滤起始地址 bit
     * @param filterCnt 过滤数据个数 bit
     * @param filterData 过滤数据
     * @param bank 要操作的区域
     * @param ptr 起始地址 word
     * @param cnt 数据长度 word
     * @param writeData 要写数据 hex
     * @param rev 蓝牙返回的数据
     * @return
     */
    public synchronized boolean authentication(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt, String writeData, StringBuffer rev) {

        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return false;
        }

        if (StringUtility.isEmpty(writeData) || !StringUtility.isHexNumberRex(writeData)) {
            return false;
        }

        int tempLen = 0;
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData))
                return false;
            tempLen = (filterCnt / 8) + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        char uBank = (char) bank.getValue();
        char uCnt = (char) cnt;
        if (isBluetooth) {
            // The device reply is written into 60 chars. The returned length decides how many of
            // them are appended to rev as hex.
            char[] crev = new char[60];
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            char[] ufData_write = StringUtility.hexString2Chars(writeData);
            char filter_bank = (char) filterBank.getValue();
            int len = getDeviceAPI().UHFBTAuthentication(pszuAccessPwd, filter_bank, filterPtr, filterCnt, filter_data, uBank, ptr, uCnt, ufData_write, crev);
            if (len > 0) {
                if (rev != null) {
                    rev.append(StringUtility.chars2HexString(crev, len));
                }

                return true;
            } else {
                return false;
            }
        } else {
            // Authentication is available only in Bluetooth mode.
            return false;
        }
    }

    /**
     * 蓝牙设备发送密钥加密的数据
     * @param accessPwd 访问密码 hex
     * @param bank 区域
     * @param ptr 起始地址 word
     * @param cnt 数据长度 word
     * @param data 要写入的数据 hex
     * @param rev 蓝牙返回的数据
     * @return
     */
    public synchronized boolean authentication(String accessPwd, BankEnum bank, int ptr, int cnt, String data, StringBuffer rev) {
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data))
            return false;

        int filter_ptr = 32;
        int filter_cnt = 0;
        String filter_data = "00";

        if (isBluetooth) {
            return authentication(accessPwd, BankEnum.EPC, filter_ptr, filter_cnt, filter_data, bank, ptr, cnt, data, rev);
        } else {
            return false;
        }
    }

    public synchronized boolean uhfKeydataMac(byte[] keyData,byte[] mac) {
        if (isBluetooth) {
            // The key must be exactly 16 bytes and mac exactly 4; anything else returns false
            // without calling the device.
            if (keyData == null || keyData.length != 16) {
                return false;
            }

            if (mac == null || mac.length != 4) {
                return false;
            }

            int nRet = getDeviceAPI().UHFBTKeydataMac(keyData, mac);
            if (nRet == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /***
     * EPC,USER数据区读取数据
     * @param accessPwd 访问密码 hex
     * @param bank 区域
     * @param ptr 起始地址 word
     * @param cnt 数据长度 word
     * @return
     */
    public synchronized String readData(String accessPwd, BankEnum bank, int ptr, int cnt) {

        if (StringUtility.isEmpty(accessPwd)) {
            return null;
        }

        // The filter pointer is 0 here, where writeData uses 32. filterCnt 0 makes the full
        // overload use "00" as filter data.
        int filterPtr = 0;
        int filterCnt = 0;
        String filterData = "00";
        if (isBluetooth) {
            return readData(accessPwd, BankEnum.EPC, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            if(rfidWithUHF == null){
                // Module mode without a module returns "", while Bluetooth failures return null,
                // so callers should check for both.
                return "";
            }

            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }

            return rfidWithUHF.readData(accessPwd, filter_bank,filterPtr, filterCnt, filterData, uhfbank, ptr, cnt);
        }
    }

    /***
     * 读取数据
     * @param accessPwd 访问密码 hex
     * @param filterBank 过滤区域
     * @param filterPtr 过滤起始地址 bit
     * @param filterCnt 过滤数据个数 bit
     * @param filterData 过滤数据
     * @param bank 要操作的区域
     * @param ptr 起始地址 word
     * @param cnt 数据长度 word
     * @return
     */
    public synchronized String readData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt) {

        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return null;
        }

        // Unlike writeData, the filter data must be non-empty hex even when filterCnt is 0; the
        // default "00" passes.
        if (StringUtility.isEmpty(filterData) || !StringUtility.isHexNumberRex(filterData)) {
            return null;
        }

        int tempLen = 0;
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData))
                return null;
            tempLen = (filterCnt / 8) + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return null;
        } else {
            filterData = "00";
            filterCnt = 0;
        }

        char uCnt = (char) cnt;
        if (isBluetooth) {
            char filter_bank = (char) filterBank.getValue();
            char uBank = (char) bank.getValue();
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            char[] result = getDeviceAPI().UHFBTReadData(pszuAccessPwd, filter_bank, filterPtr, filterCnt, filter_data, uBank, ptr, uCnt);
            // The reply is laid out as status, length, data. A non-zero status is logged and gives
            // null; status 0 with length 4 returns the hex of the 4 data chars.
            if (result[0] != 0) {
                Log.e(TAG, "readData() err :" + (int) result[0]);
                return null;
            } else {
                char[] data = Arrays.copyOfRange(result, 2, 2 + result[1]);
                return StringUtility.chars2HexString(data, data.length);
            }
        } else {
            if(rfidWithUHF == null){
                return "";
            }

            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                filter_bank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                filter_bank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                filter_bank = RFIDWithUHF.BankEnum.USER;
            }

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }

            return rfidWithUHF.readData(accessPwd, filter_bank,filterPtr,filterCnt,filterData,uhfbank,ptr,uCnt);
        }
    }

    /***
     * 锁存储区
     * @param accessPwd 访问密码 hex
     * @param lockCode
     * 使用java的char型，防止java的编码解码规则，导致的数据错误
     *
     * accessPwd的lock位含义
     *
     *  char aa = 0;
     *  aa = aa | (3 << 8);	//Kill password read / write permission lock bits
     *  aa = aa | (3 << 6);	//Access password read / write permission lock bits
     *  aa = aa | (3 << 4);	//EPC memory read / write permission lock bits
     *  aa = aa | (3 << 2);	//TID memory read / write permission lock bits
     *  aa = aa | (3 << 0);	//User memory read / write permission lock bits
     *
     *  char unlock = (1 << 0)|(1 << 2)|(1 << 4)|(1 << 6)
     *  char pw_read_write_lock = (1 << 8) | (1 << 6);
     *
     * @return
     */
    public synchronized boolean lockMem(String accessPwd, String lockCode) {

        // Both routes lock without a filter: filter pointer and count 0, data "00". A failure is
        // logged before returning false.
        boolean result=false;

        if (isBluetooth) {
            result = lockMem(accessPwd, BankEnum.EPC, 0, 0, "00", lockCode);
        } else {
            if(rfidWithUHF == null){
                return false;
            }
            result = rfidWithUHF.lockMem(accessPwd, RFIDWithUHF.BankEnum.UII, 0, 0, "00", lockCode);
        }

        if (result) {
            return true;
        } else {
            Log.e(TAG, "lockMem() err :" + result);
            return false;
        }
    }

    /***
     * 锁存储区
     * @param accessPwd 访问密码 hex
     * @param filterBank 过滤区域
     * @param filterPtr 过滤起始地址
     * @param filterCnt 过滤数据个数 bit
     * @param filterData 过滤数据
     * @param lockCode
     * 使用java的char型，防止java的编码解码规则，导致的数据错误
     *
     * accessPwd的lock位含义
     *
     *  char aa = 0;
     *  aa = aa | (3 << 8);	//Kill password read / write permission lock bits
     *  aa = aa | (3 << 6);	//Access password read / write permission lock bits
     *  aa = aa | (3 << 4);	//EPC memory read / write permission lock bits
     *  aa = aa | (3 << 2);	//TID memory read / write permission lock bits
     *  aa = aa | (3 << 0);	//User memory read / write permission lock bits
     *
     *  char unlock = (1 << 0)|(1 << 2)|(1 << 4)|(1 << 6)
     *  char pw_read_write_lock = (1 << 8) | (1 << 6);
     *
     * @return
     */
    public synchronized boolean lockMem(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {

        // accessPwd and lockCode are checked only for emptiness, not for hex digits.
        if (StringUtility.isEmpty(accessPwd)) {

            return false;
        }

        if (StringUtility.isEmpty(lockCode)) {

            return false;
        }

        int tempLen = 0;
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData))
                return false;
            tempLen = (filterCnt / 8) + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            // Unlike writeData, filterCnt is left as passed; only the filter data is replaced.
            filterData = "00";
        }

        if (isBluetooth) {
            char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter = StringUtility.hexString2Chars(filterData);
            char[] bLockData = StringUtility.hexString2Chars(lockCode);
            if (DeviceAPI.getInstance().UHFBTLockMemEx(bAccessPwd, (char) filterBank.getValue(), filterPtr, filterCnt, filter, bLockData) == 0) {

                return true;
            }
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }

            return rfidWithUHF.lockMem(accessPwd, uhfbank,filterPtr, filterCnt, filterData, lockCode);
        }

        // Reached only when the Bluetooth call returns non-zero.
        return false;
    }

    /***
     * 销毁标签
     * @param accessPwd 访问密码 hex
     * @return
     */
    public synchronized boolean kill(String accessPwd) {

        // Bluetooth mode kills through the filtered overload with no filter. Module mode calls
        // killTag_Ex, which takes only the password.
        int filterPtr = 0;
        int filterCnt = 0;
        String filterData = "00";

        if (isBluetooth) {
            return kill(accessPwd, BankEnum.EPC, filterPtr, filterCnt, filterData);
        } else {
            if(rfidWithUHF == null){
                return false;
            }
            
            return rfidWithUHF.killTag_Ex(accessPwd);
        }
    }

    /***
     * 销毁标签
     * @param accessPwd 访问密码 hex
     * @param filterBank 过滤区域
     * @param filterPtr 过滤起始地址
     * @param filterCnt 过滤数据个数 bit
     * @param filterData 过滤数据
     * @return
     */
    public synchronized boolean kill(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData) {

        if (StringUtility.isEmpty(accessPwd)) {

            return false;
        }

        int tempLen = 0;
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData))
                return false;
            tempLen = (filterCnt / 8) + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
        }

        if (isBluetooth) {
            char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter = StringUtility.hexString2Chars(filterData);
            if (DeviceAPI.getInstance().UHFBTKill(bAccessPwd, (char) filterBank.getValue(), filterPtr, filterCnt, filter) == 0) {

                return true;
            }
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }

            return rfidWithUHF.killTag(accessPwd, uhfbank,filterPtr, filterCnt, filterData);
        }

        return false;
    }

    /***
     * 获取频率模式
     * Get frequency mode
     */
    public synchronized int getFrequencyMode() {
        if(isBluetooth) {
            return getDeviceAPI().UHFGetBTFrequency();
        } else {
            if(rfidWithUHF == null){
                return -1;
            }

            // map the module's frequency index to the Bluetooth frequency code
            int mode = rfidWithUHF.getFrequencyMode();
            // Translates the module's index into the Bluetooth code: 0 to 2, 1 to 1, 2 to 4, 4 to
            // 8, 5 to 22, 6 to 50 and 7 to 128. Any other index, such as 3, is returned unchanged.
            switch (mode){
                case 0:
                    mode = 2;
                    break;
                case 1:
                    mode = 1;
                    break;
                case 2:
                    mode = 4;
                    break;
                case 4:
                    mode = 8;
                    break;
                case 5:
                    mode = 22;
                    break;
                case 6:
                    mode = 50;
                    break;
                case 7:
                    mode = 128;
                    break;
            }

            return mode;
        }
    }

    /***
     * 设置自定义频率
     * @param fre
     * @return
     */
    public synchronized boolean setFreHop(float fre) {

        // fre is scaled by 1000 and truncated for the Bluetooth call, so 915.25 becomes 915250.
        // Module mode receives the float unscaled.
        int ifre = (int) (fre * 1000);
        if(isBluetooth) {
            int result = getDeviceAPI().UHFBTFreHopSet(ifre);
            if (result == 0) {
                return true;
            } else {
                Log.e(TAG, "setFreHop() err :" + result);
                return false;
            }
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            return rfidWithUHF.setFreHop(fre);
        }
    }

    /***
     * 设置频率模式
     * Set frequency mode
     */
    public synchronized boolean setFrequencyMode(byte freMode) {

        if(isBluetooth) {
            int result = getDeviceAPI().UHFSetBTFrequency(freMode);
            if (result == 0) {
                return true;
            } else {
                Log.e(TAG,"setFrequencyMode() err :" + result);
                return false;
            }
        } else {
            // map the Bluetooth frequency code to the module's frequency index
            switch (freMode & 0xFF) {
                case 2:
                    freMode = 0;
                    break;
                case 1:
                    freMode = 1;
                    break;
                case 4:
                    freMode = 2;
                    break;
                case 8:
                    freMode = 4;
                    break;
                case 22:
                    freMode = 5;
                    break;
                case 50:
                    freMode = 6;
                    break;
                case 128:
                    freMode = 7;
                    break;
            }

            if(rfidWithUHF == null){
                return false;
            }

            Log.e(TAG,"setFrequencyMode() freMode :" + freMode);

            return rfidWithUHF.setFrequencyMode(freMode);
        }
    }

    /***
     * 获取天线功率
     * 返回 -1表示失败
     * Get the antenna power
     * returns-1 to indicate failure.
     */
    public synchronized int getPower() {

        if(isBluetooth) {
            return getDeviceAPI().UHFBTGetPower();
        } else {
            if(rfidWithUHF == null){
                return -1;
            }

            return rfidWithUHF.getPower();
        }
    }

    /***
     * 设置天线功率
     * Set the antenna power
     * @param power 天线功率
     */
    public synchronized boolean setPower(int power) {

        if(isBluetooth) {
            // The power is narrowed to a byte, so values above 127 wrap to negative.
            int result = getDeviceAPI().UHFBTSetPower((byte) power);
            if (result == 0) {
                return true;
            } else {
                Log.e(TAG, "setPower() err :" + result);
                return false;
            }
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            return rfidWithUHF.setPower(power);
        }
    }

    /***
     * gets R2000 version
     * @return
     */
    public synchronized String getR2000Version() {

        if(isBluetooth) {
            byte[] version = new byte[256];
            Log.d("DeviceAPI", "getVersion");
            int len = getDeviceAPI().UHFBTR2000Version(version);
            if (len > 0) {
                Log.d("DeviceAPI","UHFBTR2000Version result ver=" + StringUtility.bytes2HexString2(version,len));
                // The version bytes are turned into text with the platform's default charset.
                return new String(version,0,len);
            } else {
                return "";
            }
        } else {
            if(rfidWithUHF == null){
                return "";
            }

            return rfidWithUHF.getHardwareType();
        }
    }



    /***
     * gets STM32 version
     * @return
     */
    public synchronized String getSTM32Version() {

        if(isBluetooth) {
            byte[] version = new byte[256];
            Log.d("DeviceAPI", "getSTM32Version");
            int len = getDeviceAPI().UHFBTSTM32Version(version);
            if (len > 0) {
                Log.d("DeviceAPI","getSTM32Version result ver=" + StringUtility.bytes2HexString2(version,len));
                return new String(version,0,len);
            } else {
                return "";
            }
        } else {
            char[] result = getDeviceAPI().UHFGetHwTypeM3();
            // The reply is laid out as status, length, chars; only a status of 0 yields the
            // version text.
            if (result != null && result[0] == 0x00) {
                char[] arrs = Arrays.copyOfRange(result, 2, 2+result[1] );
                return new String(arrs);
            } else {
                return "";
            }
        }
    }
    /***
     * 开始寻卡
     * Start inventory
     * @return Returns true if successful, returns false if failed.
     */
    public synchronized boolean startInventoryTag() {

        if(isBluetooth) {
            if(getDeviceAPI().UHFBTStartInventory() == 0) {
                // A successful start clears isStop, so readTagFromBuffer will send its read
                // command again.
                isStop = false;
                return true;
            } else {
                return false;
            }
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            return rfidWithUHF.startInventoryTag(0,0,4);
        }
    }

    /***
     * 停止寻卡
     * Stop inventory
     * @return Returns true if successful, returns false if failed.
     */
    public synchronized boolean stopInventoryTag() {

        if(isBluetooth) {
            boolean result = false;
            // isStop is true for the whole stop sequence and false again on return, whatever the
            // result. The sequence is a 10 ms pause before the stop command and a 100 ms pause
            // after it.
            isStop = true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Only the read index is reset; wIndex and the contents of tempData are left as they
            // are.
            rIndex = 0;

            if (getDeviceAPI().UHFBTStopInventory() == 0) {
                result = true;
            } else {
                result = false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isStop = false;

            return result;
        } else {
            if(rfidWithUHF == null){
                return false;
            }

            return rfidWithUHF.stopInventory();
        }
    }


    /***
     * 获取缓存中的标签
     * Gets the label in the cache
     * @return Returns null if failed.
     */
    public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer() {
        if(isBluetooth) {
            if (isStop == false) {

                // Empties the tag buffer before the command is sent, so only the reply to this
                // request is parsed.
                cleanDataTAG();

                String hexCmd = "A55A0008E0E80D0A";

                byte[] cmd = StringUtility.hexString2Bytes(hexCmd);

                if (mService != null && mService.writeRXCharacteristic(cmd)) {
                    Log.d("DeviceAPI", "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");
                    byte[] data = new byte[1024];

                    // The call returns the number of bytes placed in data. Lengths of 2 or less
                    // skip parsing and end in the final null.
                    int len = getDeviceAPI().UHFBTGetTag(data);

                    Log.d("DeviceAPI", "读取标签返回长度:" + len);

                    if (len > 2) {
                        byte[] result = Arrays.copyOf(data, len);

                        ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                        if (result != null) {

                            String strData = StringUtility.bytes2HexString2(result, result.length);

                            // The count is a signed byte, so a value of 0x80 or above is negative;
                            // the loop then never runs and null is returned.
                            int count = result[2];

                            // Parsing works on hex-digit offsets in strData. Starting at offset 6,
                            // each entry is a two-digit length n followed by n*2 digits of EPC.
                            // For example, "02" then "ABCD" yields the EPC "ABCD".
                            int begin = 6;
                            int end = 0;
                            UHFTAGInfo tag;
                            String strEPCLen;
                            int epcLen;
                            String epc;

                            for (int k = 0; k < count; k++) {
                                tag = new UHFTAGInfo();
                                end = begin + 2;
                                // Stops at the first entry that would run past the end of the
                                // string, keeping the tags already parsed.
                                if (end > strData.length()) {
                                    break;
                                }

                                strEPCLen = strData.substring(begin, end);
                                epcLen = Integer.parseInt(strEPCLen, 16);
                                begin = end;
                                end = begin + (epcLen * 2);

                                if (end > strData.length()) {
                                    break;
                                }

                                epc = strData.substring(begin, end);
                                tag.setEPC(epc);

                                list.add(tag);
                                begin = end;
                            }
                        }

                        // An empty list is reported as null, so null means either no tags or a
                        // failure.
                        if (list.size() > 0)
                            return list;
                        else
                            return null;
                    }
                } else {
                    Log.d("DeviceAPI", "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
                }
            }
            return null;
        } else {
            if(rfidWithUHF == null){
                return null;
            }

            // Module mode yields at most one tag per call. Element 1 of the result is converted
            // from UII to EPC, and only the EPC is filled in.
            String[] data = rfidWithUHF.readTagFromBuffer();
            if(data != null) {
                ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                String epc = rfidWithUHF.convertUiiToEPC(data[1]);
                UHFTAGInfo tagInfo = new UHFTAGInfo();
                tagInfo.setEPC(epc);
                list.add(tagInfo);
                return list;
            } else {
                return null;
            }
        }
    }

    /**
     * 获取蓝牙模式
     * @return true表示蓝牙模式 false表示USB模式
     * Get the Bluetooth mode return true indicates the Bluetooth mode false indicates the USB mode.
     */
    public boolean getBluetoothMode()
    {
        return isBluetooth;
    }

    /**
     * 设置蓝牙模式
     * @param isBluetoothMode true表示蓝牙模式 false表示USB模式
     * Set Bluetooth mode return true indicates bluetooth mode false indicates USB mode
     */
    public void setBluetoothMode(boolean isBluetoothMode)
    {
        // The flag is static, so the change applies to the next call of any method. Resources
        // opened under the previous mode are not released by this setter.
        isBluetooth = isBluetoothMode;
    }

    public interface BTStatusCallback {
        /**
         * In module mode the device argument is always null.
         */
        void getStatus(StatusEnum status, BluetoothDevice bluetoothDevice);
    }

    public interface  KeyEventCallback{
        void getKeyEvent(int keyCode);
    }

    public interface  ScanBTCallback{

        /**
         * Passed to BTService.startBTScan and called by the service for each device it finds.
         */
        void getDevices(BluetoothDevice bluetoothDevice,int rssi, byte[] scanRecord);
    }


    public enum StatusEnum {
        CONNECTED, DISCONNECTED, CONNECTING
    }

    /**
     * In Bluetooth mode the byte value is sent to the device as the bank number. In module mode
     * RESERVED, TID and USER map by name and EPC maps to UII.
     */
    public enum BankEnum {
        RESERVED((byte) 0x00), EPC((byte) 0x01), TID((byte) 0x02), USER((byte) 0x03);

        private final byte value;

        /**
         * Return the bank value.
         */
        public byte getValue() {
            return value;
        }

        private BankEnum(byte value) {
            this.value = value;
        }

    }
}
