/*
 * Drives a serial fingerprint module through DeviceAPI calls from one lazily created instance. It
 * runs template capture, enrollment, identification and template verification on worker threads
 * and reports back through a callback for each operation. Each public start method checks the
 * static running flag, sets it and launches a worker. That worker starts a MorphoMessage poller
 * that forwards changed module status codes, and, when timeOut is positive, a TimeOutThread that
 * calls MorphoStop once the time has passed; it then makes one blocking device call and clears
 * running when done. Progress and results go as Message objects through sendMsg and onComplete to
 * a Handler, which turns status codes into text with getStatusMsg and invokes the callback
 * registered for the message's what code. Erasing the database, the security level getter and
 * setter, and setTimeOut refuse to act while running is set.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * 指纹仪
 */
public class FingerprintWithMorpho extends Device {
    /**
     * The one instance, created by the first successful getInstance call and returned by every
     * later call.
     */
    private static FingerprintWithMorpho single = null;
    private static final String TAG = "DeviceAPI_Fingerprint";
    /**
     * Sequence value passed to device calls through getCount. Each worker sets it to 0x100 first,
     * so the increment in getCount passes 0xFF, wraps to 0, and the device call receives 0.
     */
    private char mCount = 0;
    private static boolean isDebug = StringUtility.DEBUG;
    /**
     * Built in the constructor; its device name and uart are passed to MorphoFingerInit in init,
     * and its device name to MorphoFingerFree in free.
     */
    protected DeviceConfiguration config;
    /**
     * Busy flag. A start method sets it before its worker launches, and that worker clears it as
     * its last step. Poller and timeout threads loop only while it is set, and the maintenance
     * methods return a refusal value while it is set.
     */
    private static boolean running = false;
    /**
     * The callbacks are read on worker threads by isCallBackNULL and again on the handler thread.
     * When one is unset, the messages for its operation are skipped or dropped.
     */
    private PtCaptureCallBack ptCaptureCallBack = null;
    private TemplateVerifyCallBack templateVerifyCallBack = null;
    private EnrollCallBack enrollCallBack = null;
    private IdentificationCallBack identificationCallBack = null;

    // 功能标识号
    private final int iGRAB = 1;
    private final int iENROLL = 2;
    private final int iPTCAPTURE = 3;
    private final int iIDENTIFICATION = 4;
    private final int iTEMPLATEVERIFY = 5;

    // 执行结果
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;// 比对不到

    // callback 标签
    private final int RESULT_DATA = 1;
    private final int RESULT_MSG = 2;
    private final int RESULT_COMPLETE = 3;

    /**
     * Setters may be called at any time. The field is read when a message is built and again when
     * the handler delivers it, so a callback set or cleared mid-operation affects only later
     * messages.
     */
    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        this.ptCaptureCallBack = callBack;
    }

    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        this.templateVerifyCallBack = callBack;
    }

    public void setPtEnrollCallBack(EnrollCallBack callBack) {
        this.enrollCallBack = callBack;
    }

    public void setIdentificationCallBack(IdentificationCallBack callBack) {
        this.identificationCallBack = callBack;
    }

    /**
     * Returns true only for enroll, capture and identification when their callback is unset. For
     * template verify it always returns false, so its messages are posted anyway and are dropped
     * in the handler if no callback is set.
     */
    private boolean isCallBackNULL(int what) {
        if (what == iENROLL && this.enrollCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iENROLL && enrollCallBack==null");
            }
            return true;
        } else if (what == iPTCAPTURE && this.ptCaptureCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
            }
            return true;
        } else if (what == iIDENTIFICATION && this.identificationCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
            }
            return true;
        }
        return false;
    }

    /**
     * 参数说明：<br />
     * code：信息标签<br />
     * what: 功能标识<br />
     */
    private void sendMsg(int code, int what) {
        // Returning here avoids posting a message that no callback would receive.
        if (isCallBackNULL(what)) {
            return;
        }
        if (isDebug) {
            Log.i(TAG, "iStatus=" + code);
        }
        // The status code is boxed into obj; the handler reads it back through toString and
        // Integer.parseInt.
        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        msg.obj = code;
        // Posting hands delivery to the handler's Looper thread, so messageInfo runs there and not
        // on the worker or poller that called sendMsg.
        handler.sendMessage(msg);
    }

    /**
     * Packs the final outcome. param becomes arg2, a RESULT_STATUS code, and obj depends on what,
     * matching the cast or parse the handler applies for that operation. b only decides the
     * identification payload; for capture, success is judged by whether data is null.
     */
    private void onComplete(boolean b, String id, String name, byte[] data, int param,
            int what) {
        if (isDebug) {
            Log.i(TAG, "---------onComplete-------------");
        }
        if (isCallBackNULL(what)) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = RESULT_COMPLETE;
        msg.arg2 = param;
        switch (what) {
            case iENROLL:// 采集并以指定id存到设备中
                // Boxed Boolean; the handler reads it back with Boolean.parseBoolean on its string
                // form.
                msg.obj = b;
                break;

            case iPTCAPTURE:// 采集指纹模板
                // A null array tells the capture callback that the operation failed.
                msg.obj = data;
                break;

            case iIDENTIFICATION:// 比对设备中的指纹
                if (b) {
                    // Order matters: the handler reads index 0 as the id and index 1 as the name.
                    msg.obj = new String[] {
                            id, name
                    };
                } else {
                    msg.obj = null;
                }
                break;

            case iTEMPLATEVERIFY:// 比对单个指纹
                msg.obj = b;
                break;
        }
        handler.sendMessage(msg);

    }

    /**
     * 实例化
     * 
     * @return
     * @throws ConfigurationException
     */
    public synchronized static FingerprintWithMorpho getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (FingerprintWithMorpho.class) {
                if (single == null) {
                    single = new FingerprintWithMorpho();
                }
            }
        }
        return single;
    }

    /**
     * Fails with ConfigurationException when the fingerprint configuration cannot be built, so no
     * instance is ever created without config.
     */
    protected FingerprintWithMorpho() throws ConfigurationException {
        this.config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    /**
     * 初始化
     * 
     * @return
     */
    public synchronized boolean init() {
        // Opens the module on the configured device and uart at 9600 baud; only a result of 0
        // counts as success.
        int result = getDeviceAPI().MorphoFingerInit(config.getDeviceName(), config.getUart(),
                9600);
        if (result == 0) {
            Log.i(TAG, "initMorpho() succ");
            // The power state is set only on success. The caller is then blocked for 1.5 s before
            // true is returned; an interrupt ends the wait early, and true is still returned.
            setPowerOn(true);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        Log.e(TAG, "initMorpho() err:" + result);
        return false;
    }

    /**
     * 释放
     * 
     * @return
     */
    public boolean free() {
        // Closes the module; the power state is set off only when the device call returns 0, so a
        // failed close leaves it on.
        int result = getDeviceAPI().MorphoFingerFree(config.getDeviceName());
        if (result == 0) {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            return true;
        }
        Log.e(TAG, "free() err:" + result);
        return false;
    }

    /**
     * 采集指纹模板(本地比对)
     * 
     * @param encryptflag 模板是否用主密钥加密 true 是 false 否
     */
    public void startPtCapture(boolean encryptflag) {
        if (isDebug) {
            Log.i(TAG, "StartPtCapture =>running=" + running);
        }
        if (running) {
            sendMsg(202, iPTCAPTURE);// 模块忙
            return;
        }
        // Set on the caller's thread before the worker starts, so the poller and timeout threads
        // started by the worker see it already set.
        running = true;
        new ThreadPtCapture(encryptflag).start();
    }

    /**
     * 采集指纹模板(OMP比对)
     * @param encryptflag
     *            模板是否用主密钥加密 true 是 false 否
     */
    public void startPtCapturePKComp(boolean encryptflag) {
        // Same flow as startPtCapture, but the worker reads its template from MorphoCapturePKComp.
        if (isDebug) {
            Log.i(TAG, "StartPtCapture =>running=" + running);
        }
        if (running) {
            sendMsg(202, iPTCAPTURE);// 模块忙
            return;
        }
        running = true;
        new ThreadPtCapturePKComp(encryptflag).start();
    }

    /**
     * 模板比对
     * 
     * @param template
     *            模板数组
     * @param type
     *            仅支持 0
     */
    public synchronized void startTemplateVerify(byte[] template, int type) {
        if (isDebug) {
            Log.i(TAG, "StartTemplateVerify =>running=" + running);
        }
        // The type check runs before the busy check. A wrong type gets 203 even while another
        // operation runs, and running is left untouched.
        if (type != 0) {// 仅支持 type 0，其它返回失败
            sendMsg(203, iTEMPLATEVERIFY);
            return;
        }
        if (running) {
            sendMsg(202, iTEMPLATEVERIFY);// 模块忙
            return;
        }
        running = true;
        // The template must not be null, because the worker reads its length before the device
        // call.
        new ThreadTemplateVerify(template).start();
    }

    /**
     * 采集指定序列指纹，并存到设备中
     * 
     * @param id
     * @param name
     */
    public void startEnroll(int id, String name) {
        // id and name are checked on the worker, not here. name must not be null, since the worker
        // calls isEmpty on it.
        if (isDebug) {
            Log.i(TAG, "startEnroll =>running=" + running);
        }
        if (running) {
            sendMsg(202, iENROLL);// 模块忙
            return;
        }
        running = true;
        new ThreadEnroll(id, name).start();
    }

    /**
     * 识别指纹
     */
    public void startIdentification() {
        // Same busy handling as the other start methods. The worker reports the id and name read
        // from the module's database, or no match.
        if (isDebug) {
            Log.i(TAG, "startIdentify =>running=" + running);
        }
        if (running) {
            sendMsg(202, iIDENTIFICATION);// 模块忙
            return;
        }
        running = true;
        new ThreadIdentification().start();
    }

    /**
     * Worker for one local capture. resultCode starts as failure and is overwritten by getData
     * before run passes it to onComplete.
     */
    class ThreadPtCapture extends Thread {
        char encryptflag = 0x00;
        int resultCode = RESULT_STATUS_FAILURE;

        private ThreadPtCapture(boolean flag) {
            // The boolean becomes the flag char 0x01 for an encrypted template and 0x00 for a
            // plain one.
            if (flag) {
                encryptflag = 0x01;
            } else {
                encryptflag = 0x00;
            }
        }

        @Override
        public void run() {
            // The poller and timeout thread are constructed on this worker, so their worker field
            // captures this thread, and both end once it has finished.
            new MorphoMessage(iPTCAPTURE).start();
            if (timeOut > 0) {
                new TimeOutThread(timeOut).start();
            }

            // Blocks until the device call returns. getData has already sent the final status
            // message before onComplete is posted.
            byte[] data = getData(encryptflag);
            if (data == null) {
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            } else {
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            }

            // Cleared only after the completion message is queued; until this line any new start
            // gets 202.
            running = false;
        }

        /**
         * Reply layout: bytes 0-3 hold the status, bytes 4-7 the template length, and the template
         * follows. For example, status 0 with length 512 returns bytes 8 to 519. Any non-zero
         * status, negative or positive, is sent as a message and yields null.
         */
        private byte[] getData(char encryptflag) {
            // 0x100 makes getCount increment to 0x101, which exceeds 0xFF and resets to 0, so the
            // capture call gets 0.
            mCount = 0x100;
            byte[] buff = morphoCapture(getCount(), encryptflag);
            int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));
            if (iStatus < 0) {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            } else if (iStatus == 0) {
                resultCode = RESULT_STATUS_SUCCESS;
                sendMsg(0, iPTCAPTURE);
                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                // Arrays.copyOfRange pads with zeros if templateSize runs past the end of the
                // reply.
                return Arrays.copyOfRange(buff, 8, 8 + templateSize);
            }
            resultCode = RESULT_STATUS_FAILURE;
            sendMsg(iStatus, iPTCAPTURE);
            return null;
        }
    }
    
    
    /**
     * Same worker flow and reply parsing as ThreadPtCapture, but the template comes from
     * MorphoCapturePKComp.
     */
    class ThreadPtCapturePKComp extends Thread {
        char encryptflag = 0x00;
        int resultCode = RESULT_STATUS_FAILURE;

        private ThreadPtCapturePKComp(boolean flag) {
            if (flag) {
                encryptflag = 0x01;
            } else {
                encryptflag = 0x00;
            }
        }

        @Override
        public void run() {
            new MorphoMessage(iPTCAPTURE).start();
            if (timeOut > 0) {
                new TimeOutThread(timeOut).start();
            }

            byte[] data = getData(encryptflag);
            if (data == null) {
                onComplete(false, "", "", data, resultCode, iPTCAPTURE);
            } else {
                onComplete(true, "", "", data, resultCode, iPTCAPTURE);
            }

            running = false;
        }

        private byte[] getData(char encryptflag) {
            // Same wrap as in ThreadPtCapture: getCount returns 0 for this call.
            mCount = 0x100;
            byte[] buff = morphoCapturePKComp(getCount(), encryptflag);
            int iStatus = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 0, 4));
            if (iStatus < 0) {
                resultCode = RESULT_STATUS_FAILURE;
                sendMsg(iStatus, iPTCAPTURE);
                return null;
            } else if (iStatus == 0) {
                resultCode = RESULT_STATUS_SUCCESS;
                sendMsg(0, iPTCAPTURE);
                int templateSize = StringUtility.bytesToInt(Arrays.copyOfRange(buff, 4, 8));
                return Arrays.copyOfRange(buff, 8, 8 + templateSize);
            }
            resultCode = RESULT_STATUS_FAILURE;
            sendMsg(iStatus, iPTCAPTURE);
            return null;
        }
    }

    /**
     * 模板比对
     */
    class ThreadTemplateVerify extends Thread {
        byte[] template_data;

        public ThreadTemplateVerify(byte[] template_data) {
            this.template_data = template_data;
        }

        @Override
        public void run() {
            // Constructed here so both helper threads capture this worker and stop when it ends.
            new MorphoMessage(iTEMPLATEVERIFY).start();
            if (timeOut > 0) {
                new TimeOutThread(timeOut).start();
            }
            boolean result = getData(this.template_data);
            if (result) {
                onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iTEMPLATEVERIFY);
            } else {
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iTEMPLATEVERIFY);
            }
            running = false;
        }

        /**
         * The whole reply is read as one status int. It is always sent as a message first; only 0
         * counts as a match, and any other value reports failure.
         */
        public boolean getData(byte[] template_data) {
            mCount = 0x100;
            byte[] status = morphoVerifyPKComp(getCount(), template_data,
                    template_data.length);
            int result = StringUtility.bytesToInt(status);
            sendMsg(result, iTEMPLATEVERIFY);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 注册模板
     *
     */
    class ThreadEnroll extends Thread {
        int id;
        String name = "";

        private ThreadEnroll(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public void run() {
            // Validation happens on the worker thread, so a bad id or empty name still arrives as
            // a 203 message plus a failed onComplete. running must be cleared here, or every later
            // start would report busy.
            if (id < 0 || name.isEmpty()) {
                sendMsg(203, iENROLL);// 参数错误
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLL);
                running = false;
                return;
            }
            new MorphoMessage(iENROLL).start();
            if (timeOut > 0) {
                new TimeOutThread(timeOut).start();
            }
            if (enroll()) {
                onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLL);
            } else {
                onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLL);
            }

            running = false;
        }

        /**
         * morphoEnroll returns 0 or the device's error code. The code is always sent as a message,
         * and only 0 counts as success.
         */
        private boolean enroll() {
            mCount = 0x100;
            // getCount is evaluated after id and name are read, and after mCount was set to 0x100,
            // so the flag passed is 0.
            int iStatus = morphoEnroll(id, name, getCount());
            sendMsg(iStatus, iENROLL);
            if (iStatus < 0) {
                return false;
            } else if (iStatus == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * 比对指纹
     * 
     */
    class ThreadIdentification extends Thread {
        @Override
        public void run() {
            new MorphoMessage(iIDENTIFICATION).start();
            if (timeOut > 0) {
                new TimeOutThread(timeOut).start();
            }
            String[] result = getData();
            if (isDebug) {
                Log.i(TAG, "getData()执行完成");
            }
            if (result == null) {
                onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH, iIDENTIFICATION);
            } else {
                onComplete(true, result[0], result[1], null, RESULT_STATUS_SUCCESS,
                        iIDENTIFICATION);
            }

            running = false;
        }

        /**
         * morphoIdentify returns a two-element id and name array on success, or a one-element
         * array holding the status as text. In the second case the text is parsed back to an int
         * for the status message.
         */
        public String[] getData() {
            mCount = 0x100;
            String[] result = morphoIdentify(getCount());
            if (result.length == 2) {
                if (isDebug) {
                    Log.i(TAG, "ThreadIdentification 11");
                }
                sendMsg(0, iIDENTIFICATION);
                return result;
            } else {
                if (isDebug) {
                    Log.i(TAG, "ThreadIdentification 22");
                }
                sendMsg(Integer.parseInt(result[0]), iIDENTIFICATION);
                return null;
            }
        }
    }

    /**
     * Protected so a subclass can supply the device object; every device call in this class goes
     * through it.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 取模块描述
     * 
     * @return
     */
    public synchronized String getMorphoDescriptor() {
        // Same reply layout as capture: a 4-byte status, a 4-byte length, then the text bytes,
        // decoded with the platform default charset. A non-zero status gives an empty string.
        byte[] result = getDeviceAPI().MorphoDescriptor();
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int iLen = StringUtility.bytesToInt(len);
            byte[] version = Arrays.copyOfRange(result, 8, 8 + iLen);
            return new String(version);
        }
        return "";
    }

    /**
     * 基于模板比对
     * 
     * @param processflag
     *            0x00 を入力してください。
     * @param jfgbuf
     * @param jfglen
     * @return byte[]
     */
    private byte[] morphoVerifyPKComp(char processflag, byte[] jfgbuf, int jfglen) {
        return getDeviceAPI().MorphoVerifyPKComp(processflag, jfgbuf, jfglen);
    }

    /**
     * 捕获模板(OMP比对)
     * 
     * @param flag
     * @param encryptflag
     *            0x01 加密 0x00 不加密
     * @return byte[]
     */
    private byte[] morphoCapturePKComp(char flag, char encryptflag) {
        return getDeviceAPI().MorphoCapturePKComp(flag, encryptflag);
    }
    
    /**
     * 捕获模板(本地比对)
     * 
     * @param flag
     * @param encryptflag
     *            0x01 加密 0x00 不加密
     * @return byte[]
     */
    private byte[] morphoCapture(char flag, char encryptflag) {
        return getDeviceAPI().MorphoCapture(flag, encryptflag);
    }

    /**
     * 采集指定序列指纹数据并保存
     * 
     * @param id
     * @param name
     * @return
     */
    private int morphoEnroll(int id, String name, char flag) {
        // Both id and name are sent as length-prefixed char arrays. For example, id 12 and name
        // "Tom" become {2,'1','2'} and {3,'T','o','m'}, with the first char holding the count.
        char[] idArr = ("" + id).toCharArray();
        char[] nameArr = name.toCharArray();
        char[] idArrs = new char[idArr.length + 1];
        char[] nameArrs = new char[nameArr.length + 1];
        idArrs[0] = (char) idArr.length;
        for (int i = 0; i < idArr.length; i++) {
            idArrs[i + 1] = idArr[i];
        }
        nameArrs[0] = (char) nameArr.length;
        for (int i = 0; i < nameArr.length; i++) {
            nameArrs[i + 1] = nameArr[i];
        }
        // The device code is returned unchanged when it is not 0, so ThreadEnroll can send it as
        // the status message.
        int result = getDeviceAPI().MorphoEnroll(flag, idArrs, nameArrs);
        if (result == 0) {
            Log.i(TAG, "morphoEnroll() succ");
            return 0;
        }
        Log.e(TAG, "morphoEnroll() err:" + result);
        return result;
    }

    /**
     * 设置设备主密钥
     * 
     * @param keybuf
     * @return
     */
    public synchronized boolean setMorphoLoadKs(byte[] keybuf) {
        // The key is fitted to exactly 24 bytes. A longer key is cut to its first 24 bytes, a
        // shorter one is zero-padded (a 16-byte key gets 8 zero bytes appended), and a 24-byte key
        // is passed as the caller's own array. A null or empty key returns false without a device
        // call.
        if (keybuf == null || keybuf.length == 0) {
            return false;
        } else {
            byte[] tempKey = new byte[24];
            if (keybuf.length > 24) {
                tempKey = Arrays.copyOfRange(keybuf, 0, 24);
            } else if (keybuf.length < 24) {
                for (int k = 0; k < keybuf.length; k++) {
                    tempKey[k] = keybuf[k];
                }
            } else {
                tempKey = keybuf;
            }
            int iStatus = getDeviceAPI().MorphoLoadKs(tempKey);
            if (iStatus == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 读取序列号
     * @return
     */
    public synchronized String getMorphoPIDSN() {
        // Same layout and charset as getMorphoDescriptor; a non-zero status gives an empty string.
        byte[] result = getDeviceAPI().MorphoPIDSN();
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus == 0) {
            byte[] len = Arrays.copyOfRange(result, 4, 8);
            int iLen = StringUtility.bytesToInt(len);
            byte[] version = Arrays.copyOfRange(result, 8, 8 + iLen);
            return new String(version);
        }
        return "";
    }

    /**
     * 删除模块数据库
     * 
     * @return
     */
    public synchronized boolean morphoEraseAllBase() {
        // Refuses while an operation runs; only a result of 0 from the device counts as erased.
        if (running)
            return false;
        int result = getDeviceAPI().MorphoEraseAllBase();
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取指纹等级
     * 
     * @return
     */
    public synchronized int getMorphoSecurityLevel() {
        // -1 signals busy; otherwise the device's return value passes through unchanged.
        if (running)
            return -1;
        return getDeviceAPI().MorphoGetSecurityLevel();
    }

    /**
     * 设置指纹识别等级
     * 
     * @param level
     *            0 - 2
     * @return
     */
    public synchronized boolean setMorphoSecurityLevel(int level) {
        // Refuses while busy, and accepts only levels 0 to 2; for example, 3 returns false without
        // a device call.
        if (running)
            return false;
        if (level < 0 || level > 2) {
            return false;
        }
        return getDeviceAPI().MorphoSetSecurityLevel(level) == 0;
    }

    /**
     * 停止操作
     * 
     * @return
     */
    private boolean morphoCancel() {
        // Returns true only when MorphoCancel reports 0.
        int result = getDeviceAPI().MorphoCancel();
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * 识别指纹
     * 
     * @param flag
     * @return
     */
    private String[] morphoIdentify(char flag) {
        if (isDebug) {
            Log.i(TAG, "morphoIdentify() begin");
        }
        byte[] result = getDeviceAPI().MorphoIdentify(flag);
        if (isDebug) {
            Log.i(TAG, "morphoIdentify() end");
        }
        // A non-zero status is returned as its decimal text in a one-element array, which the
        // worker parses back to an int.
        byte[] status = Arrays.copyOfRange(result, 0, 4);
        int iStatus = StringUtility.bytesToInt(status);
        if (iStatus != 0) {
            Log.e(TAG, "morphoIdentify() err:" + iStatus);
            String[] resultS = new String[1];
            resultS[0] = String.valueOf(iStatus);
            return resultS;
        }

        // After the 4-byte status, byte 4 holds the id length, masked to 0-255. For example, with
        // length 3 the id is bytes 5-7, idEnd is 8, result[8] holds the name length, and the name
        // starts at byte 9.
        int idIndex = 5;
        int idEnd = idIndex + (result[4] & 0xff);
        byte[] id = Arrays.copyOfRange(result, idIndex, idEnd);

        int nameIndex = idEnd + 1;
        int nameEnd = nameIndex + (result[idEnd] & 0xff);
        byte[] nameBytes = Arrays.copyOfRange(result, nameIndex, nameEnd);
        char[] idc = StringUtility.bytesTochars(id, id.length);
        char[] nameChars = StringUtility.bytesTochars(nameBytes, nameBytes.length);

        String[] strArr = new String[] {
                new String(idc), new String(nameChars)
        };
        if (isDebug) {
            Log.i(TAG, "morphoIdentify() ok");
        }
        return strArr;
    }

    /**
     * Synchronized on the instance. It increments and resets to 0 past 0xFF, so the returned value
     * stays within 0-255.
     */
    private synchronized char getCount() {
        mCount++;
        if (mCount > 0xFF) {
            mCount = 0x00;
        }
        return mCount;
    }

    /**
     * Status poller for one operation. Every 20 ms it reads the module's message code and forwards
     * it to the callback for type, but only when it differs from the last code forwarded. A code
     * of -1 is skipped, and since oldstatus starts at 0, an initial 0 is not forwarded.
     */
    private class MorphoMessage extends Thread {
        int type;
        /** The operation's worker that starts this poller; the poller ends with it. */
        Thread worker = Thread.currentThread();

        public MorphoMessage(int itype) {
            this.type = itype;
        }

        @Override
        public void run() {
            int oldstatus = 0;
            // Stops when running clears or when the worker has ended. The worker check keeps a
            // poller from living on into the next operation, which would set running again.
            while (running && worker.isAlive()) {
                int status = getDeviceAPI().MorphoFingerMessage();
                if (status != -1) {
                    if (oldstatus != status) {
                        oldstatus = status;
                        sendMsg(status, type);
                        if (isDebug) {
                            Log.i(TAG, "MorphoMessage  status=" + status);
                        }
                    }
                }
                // 等待20毫秒
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取返回消息 <br/>
     * 0 SUCCESS
     * 6 Bad fingerprint quality.
     * 34 False Finger (or dead finger)
     * suspected.
     * 35 Unable to capture the fingerprint
     * because the sensor.
     * 100 Processing, please keep finger on
     * the sensor
     * 101 User must move his finger up..
     * 102 User must move his finger down.
     * 103 User must move his finger to the
     * left.
     * 104 User must move his finger to the
     * right.
     * 105 Finger image is too small.
     * 106 Possible latent fingerprint. The
     * fingerprint detected on the
     * sensor is at the
     * same place as a previous
     * fingerprint acquisition.
     * 107 Remove your finger
     * 108 The whole finger acquisition is
     * completed with success.
     * 109 The finger has been detected by
     * hardware DTPR.
     * 110 Processing, please keep finger on
     * the sensor
     * 184 Cryptographic key not found.
     * 248 User has already been enrolled.
     * 252 UserID is not valid.
     * 
     * @param status
     * @return
     */
    public synchronized String getStatusMsg(int status) {
        switch (status) {
            case 0:
                return "success";

            case 6:
                return "Bad fingerprint quality.";

            case 34:
                return "False Finger (or dead finger) suspected.";

            case 35:
                return "Unable to capture the fingerprint because the sensor.";

            case 100:
                return "Processing, please keep finger on the sensor";

            case 101:
                return "User must move his finger up.";

            case 102:
                return "User must move his finger down. ";

            case 103:
                return "User must move his finger to the left. ";

            case 104:
                return "User must move his finger to the right. ";

            case 105:
                return "Finger image is too small. ";

            case 106:
                return "Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.";

            case 107:
                return "Remove your finger";

            case 108:
                return " The whole finger acquisition is completed with success.";

            case 109:
                return " The finger has been detected by hardware DTPR.";

            case 110:
                return "Processing, please keep finger on the sensor";

            case 184:
                return "Cryptographic key not found.";

            case 248:
                return "User has already been enrolled.";

            case 252:
                return "UserID is not valid.";

            case 255:
                return "An unexpected error occurred during the execution of the command.";

            case 201:
                return "stop";

            case 202:
                return "Fingerprint module busy";

            case 204:
                return "Time Out.";

            case 203:
                return "failure";

            case -0xC:// -12
                return "The flash can not be accessed";

            case -0xB:// -11
                return "The database is empty.";

            case -0xA:// -10
                return "The database is full";

            case -0x09:// -9
                return "Security Protection Triggered";

            case -0x08:// -8
                return "Authentication or Identification failed.";

            case -0x07:// -7
                return "An ILV error occurred, An unexpected error occurred during the execution of the command.";

            case -0x06:// -6
                return "Async_Event failed";

            case -0x05:// -5
                return "Analyse ILV failed";

            case -0x04:// -4
                return "Receive ILV answer  failed";

            case -0x03:// -3
                return "ILV Send  failed";

            case -0x02:// -2
                return "ILV_AddValue  failed";

            case -0x01:// -1
                return "ILV_Init failed";

            default:
                return "Message codes：" + status;
        }
    }

    /**
     * Capture callback: messageInfo receives each status code with its text, and onComplete
     * receives the template bytes, or null with success false.
     */
    public interface PtCaptureCallBack {
        /**
         * 指纹模板采集回调
         * 
         * @param success
         *            是否成功
         * @param data
         *            指纹模板数据
         * @param resultCode
         *            结果码
         */
        public void onComplete(boolean success, byte[] data, int resultCode);

        /**
         * 消息通知
         * 
         * @param msg
         *            消息
         * @param resultCode
         *            错误码
         */
        public void messageInfo(String msg, int resultCode);
    }

    /**
     * Template verify callback; onComplete gets true only when the device status for the verify
     * was 0.
     */
    public interface TemplateVerifyCallBack {
        /**
         * 单个模板比对回调
         * 
         * @param result
         *            是否成功
         * @param resultCode
         *            结果码
         */
        public void onComplete(boolean result, int resultCode);

        /**
         * 消息通知
         * 
         * @param msg
         *            消息
         * @param resultCode
         *            错误码
         */
        public void messageInfo(String msg, int resultCode);
    }

    /**
     * Enroll callback; a 203 from messageInfo followed by a failed onComplete means the id or name
     * was rejected before any device call.
     */
    public interface EnrollCallBack {
        /**
         * 录入指纹回调
         * 
         * @param result
         *            是否成功
         * @param resultCode
         *            结果码
         */
        public void onComplete(boolean result, int resultCode);

        /**
         * 消息通知
         * 
         * @param msg
         *            消息
         * @param resultCode
         *            错误码
         */
        public void messageInfo(String msg, int resultCode);
    }

    /**
     * Identification callback; on failure onComplete gets id -1 and an empty name.
     */
    public interface IdentificationCallBack {
        /**
         * 识别指纹回调
         * 
         * @param success
         *            是否成功
         * @param id
         *            指纹id
         * @param name
         *            指纹信息
         * @param resultCode
         *            结果码
         */
        public void onComplete(boolean success, int id, String name, int resultCode);

        /**
         * 消息通知
         * 
         * @param msg
         *            消息
         * @param resultCode
         *            错误码
         */
        public void messageInfo(String msg, int resultCode);
    }

    /**
     * 设置超时时间
     * 
     * @param timeOut
     *            单位秒 值不能小于5
     */
    public synchronized boolean setTimeOut(int timeOut) {
        // Takes seconds, at least 5, and only while idle. Workers read the value when they start,
        // and the initial 0 means no timeout thread is started.
        if (timeOut >= 5 && running == false) {
            this.timeOut = timeOut;
            return true;
        }
        return false;
    }

    private boolean morphoStop() {
        // Returns true only when MorphoStop reports 0; the timeout thread ignores the result.
        int result = getDeviceAPI().MorphoStop();
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Stays 0 until setTimeOut succeeds; workers start a TimeOutThread only when it is positive.
     */
    private int timeOut = 0;

    /**
     * Watches one operation. It checks the elapsed time every 50 ms, so MorphoStop is called on
     * the first check after the limit has passed. For example, a 10 s setting becomes 10000 ms,
     * measured from when this thread was constructed.
     */
    private class TimeOutThread extends Thread {
        int timeOut = 0;
        /**
         * Taken at construction on the worker, just before the worker starts its device call.
         */
        long startTime = System.currentTimeMillis();
        /**
         * The operation's worker. This thread ends with it, so it never stops a later operation.
         */
        Thread worker = Thread.currentThread();

        public TimeOutThread(int timeOut) {
            // The setting is in seconds; multiplying by 1000 gives the milliseconds compared
            // against elapsed time.
            this.timeOut = timeOut * 1000;
        }

        @Override
        public void run() {
            if (isDebug) {
                Log.i(TAG, "开始超时时间线程 running=" + running);
            }
            while (running && worker.isAlive()) {
                long curTime = System.currentTimeMillis();
                if ((curTime - startTime) > this.timeOut) {
                    if (isDebug) {
                        Log.i(TAG, "已经超时停止采集TimeOutThread====>  stopPtCapture=");
                    }
                    // Calls MorphoStop once and ends; the worker still sends its own messages and
                    // clears running through its usual path once its device call returns.
                    morphoStop();
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isDebug) {
                Log.i(TAG, "指纹采集成功,停止超时时间线程 running=" + running);
            }
        }
    }

    /**
     * Created with the instance and bound to the Looper of the thread that first ran getInstance,
     * so every callback runs on that thread. It routes by what to the operation's callback, then
     * by arg1 to messageInfo or onComplete. Messages for an unset callback are dropped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (isDebug) {
                Log.i(TAG, "handler---->handleMessage");
            }
            if (msg.what == iENROLL) {// 采集并以指定id存到设备中
                if (enrollCallBack == null) {
                    return;
                }
                switch (msg.arg1) {// 功能类别
                    case RESULT_MSG: {// 反馈消息
                        // obj is the boxed status code from sendMsg; the code and its text from
                        // getStatusMsg both go to the callback.
                        int codeID = Integer.parseInt(msg.obj.toString());
                        enrollCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        break;
                    }

                    case RESULT_COMPLETE: {// 操作完成
                        // obj is the Boolean from onComplete; arg2 carries the RESULT_STATUS code.
                        boolean result = Boolean.parseBoolean(msg.obj.toString());
                        enrollCallBack.onComplete(result, msg.arg2);
                        break;
                    }
                }
            } else if (msg.what == iPTCAPTURE) {// 采集指纹模板
                if (ptCaptureCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG: {
                        int codeID = Integer.parseInt(msg.obj.toString());
                        ptCaptureCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        break;
                    }

                    case RESULT_COMPLETE: {
                        // obj is the template array or null, as set by onComplete for capture.
                        byte[] result = (byte[]) msg.obj;
                        if (result == null) {
                            ptCaptureCallBack.onComplete(false, null, msg.arg2);
                        } else {
                            ptCaptureCallBack.onComplete(true, result, msg.arg2);
                        }
                        break;
                    }
                }
            } else if (msg.what == iIDENTIFICATION) {// 比对设备中的指纹
                if (isDebug) {
                    Log.i(TAG, "iIDENTIFICATION");
                }
                if (identificationCallBack == null) {
                    if (isDebug) {
                        Log.i(TAG, "identificationCallBack==null");
                    }
                    return;
                }
                if (isDebug) {
                    Log.i(TAG, "identificationCallBack2222 msg.arg1=" + msg.arg1);
                }
                switch (msg.arg1) {
                    case RESULT_MSG: {
                        if (isDebug) {
                            Log.i(TAG, "发送消息");
                        }
                        int codeID = Integer.parseInt(msg.obj.toString());
                        identificationCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        if (isDebug) {
                            Log.i(TAG, "发送消息完成");
                        }
                        break;
                    }

                    case RESULT_COMPLETE: {
                        // The id text is parsed to an int here, so it must be numeric. A null
                        // array gives failure with id -1 and an empty name.
                        String[] result = (String[]) msg.obj;
                        if (result != null) {
                            identificationCallBack.onComplete(true,
                                    Integer.parseInt(result[0]), result[1], msg.arg2);
                        } else {
                            identificationCallBack.onComplete(false, -1, "", msg.arg2);
                        }
                        break;
                    }
                }
            } else if (msg.what == iTEMPLATEVERIFY) {// 比对单个指纹
                if (templateVerifyCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG: {
                        int codeID = Integer.parseInt(msg.obj.toString());
                        templateVerifyCallBack.messageInfo(getStatusMsg(codeID), codeID);
                        break;
                    }

                    case RESULT_COMPLETE: {
                        // obj is the Boolean match result; arg2 is RESULT_STATUS_SUCCESS or
                        // RESULT_STATUS_FAILURE.
                        boolean result = Boolean.parseBoolean(msg.obj.toString());
                        templateVerifyCallBack.onComplete(result, msg.arg2);
                        break;
                    }
                }
            }
        }
    };
}
