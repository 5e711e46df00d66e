/*
 * Keeps track of the probe that is currently attached and notifies registered Android Handlers
 * when it changes. The class is a singleton created on first use. A polling thread checks the USB
 * connection once a second. When no USB device is present, it takes the probe name learned from
 * UDP packets, or else the Wi-Fi SSID, and turns that name into a ScanConfig by matching it
 * against supportedTypes. A second thread listens for UDP packets and fills deviceId, deviceKey
 * and config from them. Each candidate goes through updateDevice, which swaps the ScanBase session
 * and posts message 8001. setSupportedTypes must be called before any probe can be recognised, and
 * setMonitoring(true) starts both threads.
 */
package app.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.renderscript.RenderScript;
import android.util.Log;

import app.connection.ConnectionManager;
import app.dsc.ImageMetadata;
import app.dsc.RenderScriptBlur;
import app.enhance.DetailEnhancer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DeviceManager {

    //当前探头
    protected ScanConfig device = null;

    /**
     * A new instance is built by parsePacket from each type-0x00 packet. updateDevice clears it on
     * disconnect and passes it to setSpec when a session starts, so setSpec can receive null if no
     * such packet has arrived.
     */
    public ScanConfig.ProbeSpec config = null;

    //当前探头的扫描会话
    protected ScanBase session = null;

    //探头名称
    public String deviceId = "";
    //探头的key
    private String deviceKey = "";

    //获取系统服务
    protected Context context;
    //支持的设备类型的名称
    protected String[] supportedTypes = null;
    //屏蔽的设备类型的名称
    protected String[] blockedTypes = null;

    //外部消息传递
    protected ArrayList handlers;

    //单例实例
    private static DeviceManager instance;
    //线程，一直运行，监听USB或wifi连接的探头
    private UsbPoller usbPoller = null;
    //线程，一直运行，监听UDP
    private UdpListener udpListener = null;
    //上一次轮询时是否检测到USB探头
    private boolean usbAttached = false;

    /**
     * Drops every zero byte, not only trailing padding, and casts each remaining byte to a char.
     * For example, {'A',0,'B',0} gives "AB". Bytes are signed, so a byte such as 0x80 becomes the
     * char U+FF80 rather than U+0080.
     */
    private String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                sb.append((char) bytes[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the device's variant, as text, equals any entry of blockedTypes.
     * Otherwise, including when blockedTypes or device is null, it returns the device unchanged.
     * Only parseDevice calls this, so devices from findUsbDevice are never filtered.
     */
    private ScanConfig filterDevice(ScanConfig device) {
        if (blockedTypes == null) {
            return device;
        }
        if (device == null) {
            return device;
        }

        for (int i = 0; i < blockedTypes.length; ++i) {
            String type = blockedTypes[i];
            // String concatenation turns variant into text whatever its type, so an entry matches
            // only if it has exactly that text, for example "3" for the value 3.
            if (type.equals((device.variant + ""))) {
                return null;
            }
        }
        return device;
    }

    /**
     * 用传入的上下文初始化单例，或返回现有单例
     *
     * @param context 应用程序上下文，使用getApplicationContext()获取
     * @return DeviceManager单例
     */
    public static synchronized DeviceManager getInstance(Context context) {
        // Creation and initAsync happen once, under the class lock. A call with a null context
        // before the first creation returns null and leaves instance unset, so a later call with a
        // real context can still create it.
        if (instance == null) {
            if (context != null) {
                instance = new DeviceManager(context);
                // Runs on the caller's thread; inside initAsync, only the RenderScript setup moves
                // to a background thread.
                initAsync(context);
            }
        }
        return instance;
    }

    /**
     * 初始化DeviceManager
     *
     * @param context 应用程序上下文
     */
    protected DeviceManager(Context context) {
        this.context = context;
        // A raw list that holds only Handler objects, because addHandler is the only method that
        // adds to it; dispatchMessage casts each element back to Handler.
        this.handlers = new ArrayList();
    }

    /**
     * A Message can sit in only one queue at a time, so each handler receives its own copy
     * obtained from that handler, and the incoming Message is never sent itself. Only what, obj
     * and arg1 are copied; arg2 and the data bundle are not. Each copy is processed on the thread
     * of the handler that receives it.
     */
    private void dispatchMessage(Message inMsg) {
        for (int i = 0; i < handlers.size(); ++i) {
            Handler hn = (Handler) handlers.get(i);

            Message outMsg = hn.obtainMessage();
            outMsg.what = inMsg.what;
            outMsg.obj = inMsg.obj;
            outMsg.arg1 = inMsg.arg1;

            hn.sendMessage(outMsg);
        }
    }

    /**
     * 在取得单例时异步初始化若干单例并启动线程
     *
     * @param context 应用程序上下文
     */
    protected static void initAsync(final Context context) {
        // These three calls run synchronously with the same context, so those singletons exist
        // before getInstance returns.
        PrefStore.getInstance(context);
        UsbFrameReader.setAppContext(context);
        ConnectionManager.getInstance(context);
        //初始化渲染上下文
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // An interruption during this 5 ms pause is only printed, and RenderScript
                    // setup continues anyway.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Without RenderScript (as under Robolectric) the Java paths are used.
                try {
                // RenderScript.create reports failure with RSRuntimeException, a RuntimeException,
                // and a missing native library shows up as a LinkageError; both are caught below.
                RenderScript rs = RenderScript.create(context);

                RenderScriptBlur.setContext(context);
                // until EnhancerScript (rest) builds:
                // EnhancerScript rsCtx = new EnhancerScript(rs);

                // DetailEnhancer.getInstance().setContext(rs, rsCtx);
                } catch (RuntimeException | LinkageError e) {
                    // The failure is logged as a warning and the thread ends; nothing is retried.
                    Log.w("DeviceManager", "RenderScript: " + e);
                }
            }
        }).start();
    }

    /**
     * Decodes one UDP datagram. It needs at least 8 bytes and the fixed four-byte header, and byte
     * 7 selects the layout. Type 0x00 with at least 96 bytes sets the key, the serial and a new
     * config. Type 0x80 with at least 56 bytes sets only the key and serial. Any other type, or a
     * packet that is too short, changes no field, but the sum check at the end still runs.
     */
    private void parsePacket(byte[] data) {

        if (data == null || data.length < 8) {
            return;
        }

        // 0xAA and 0xff are cast to byte because Java bytes are signed. data[1] holds -86 for
        // 0xAA, so comparing it with the int 170 could never match.
        if (data[0] != 0x55 || data[1] != (byte) 0xAA || data[2] != (byte) 0xff || data[3] != 0x00) {
            return;
        }

        // Adds every byte except the last as an unsigned value from 0 to 255. The header alone
        // contributes 85 + 170 + 255 + 0 = 510.
        int sum = 0;
        for (int i = 0; i < data.length - 1; ++i) {
            sum += data[i] & 0x0ff;
        }
        // The cast binds before &, so this keeps the low eight bits of sum. For example, 510 is
        // 0x1FE, the cast gives -2, and -2 & 0xff gives 254.
        int crc8 = (byte) sum & 0x0ff;

        // Read as unsigned so that 0x80 compares as 128 rather than -128.
        int msgType = data[7] & 0x0ff;

        // The 96-byte minimum keeps the last copy, 32 bytes from offset 64, inside the array.
        if (msgType == 0x00 && data.length >= 96) {

            // Bytes 8, 11 and 12 are single unsigned values; bytes 9, 10 and 13 to 15 are not
            // read.
            int prot = data[8] & 0x0ff;
            int focusAdjust = data[11] & 0x0ff;
            int focusAdjustVal = data[12] & 0x0ff;

            // Four fixed-width fields: name at 16, description at 32 and key at 48, each 16 bytes,
            // then a 32-byte serial at 64. Zero bytes inside them are removed by bytesToString.
            byte[] swipool = new byte[16];
            System.arraycopy(data, 16, swipool, 0, 16);
            String name = bytesToString(swipool);

            byte[] version = new byte[16];
            System.arraycopy(data, 32, version, 0, 16);
            String viod = bytesToString(version);

            byte[] key = new byte[16];
            System.arraycopy(data, 48, key, 0, 16);
            // deviceKey and deviceId are written here on the UDP thread, while the polling thread
            // reads deviceId through getDeviceId.
            deviceKey = bytesToString(key);

            byte[] serial = new byte[32];
            System.arraycopy(data, 64, serial, 0, 32);
            // A non-empty deviceId makes the polling thread use this serial as the probe name
            // instead of the Wi-Fi SSID.
            deviceId = bytesToString(serial);

            // Each qualifying packet replaces config with a fresh object. minDepth receives
            // msgType, which is always 0 in this branch.
            config = new ScanConfig.ProbeSpec();
            config.minDepth = msgType;
            config.maxDepth = prot;
            config.maxFocus = focusAdjust;
            config.minFocus = focusAdjustVal;
            config.name = name;
            config.description = viod;
            config.group = deviceId;
            config.code = deviceKey;

        } else if (msgType == 0x80 && data.length >= 56) {

            // In the 0x80 layout the key is at 16 to 31 and a 24-byte serial at 32 to 55, which is
            // why 56 bytes are required. config is left as it was.
            byte[] key = new byte[16];
            System.arraycopy(data, 16, key, 0, 16);
            deviceKey = bytesToString(key);

            byte[] serial = new byte[24];
            System.arraycopy(data, 32, serial, 0, 24);
            deviceId = bytesToString(serial);
        }

        // A zero low byte of the sum stops the listener and drops its reference. This runs on the
        // listener's own thread, so its loop ends after the current pass.
        // notifyConnectionState(false) or setMonitoring(true) starts a new listener later.
        if (crc8 == (0)) {
            if (udpListener != null) {
                udpListener.stopListening();
                udpListener = null;
            }
        }
    }

    /**
     * A null argument is ignored, so the previous list stays. The array is stored as given, so the
     * caller's later edits affect every lookup.
     */
    public void setSupportedTypes(String[] types) {
        if (types == null) {
            return;
        }
        supportedTypes = types;
    }

    /**
     * 根据USB厂商ID和产品ID查找受支持的探头
     *
     * @return 如果检测到受支持的设备，则返回新的设备探头，否则为空
     */
    protected ScanConfig findUsbDevice(int vendorId, int productId) {
        // With no supported types set, no USB device is recognised.
        if (supportedTypes == null) {
            return null;
        }

        ScanConfig device = null;
        // model is the serial number with its first three characters removed, so "ABC123456" gives
        // "123456". A serial of three characters or fewer is replaced by the fixed "BGCA001".
        String channelName = ConnectionManager.getChannelName();
        String model = ConnectionManager.getSerialNumber();
        if (model.isEmpty() || model.length() <= 3) {
            model = "BGCA001";
        } else {
            model = model.substring(3);
        }

        // Commented branches name model classes that exist nowhere in the sources (README).
        for (int i = 0; i < supportedTypes.length; ++i) {
            if (supportedTypes[i].equals("UL-1C")) {
                if (vendorId == 1204 && productId == 48129) {
                    // return new Ul1cUsbDevice("UL-1C " + model);
                }
            } else if (supportedTypes[i].equals("US-1C")) {
                if (vendorId == 1204 && productId == 48140) {
                    // return new Us1cUsbDevice("US-1C " + model);
                }
            } else if (supportedTypes[i].equals("UX-1C")) {
                if (vendorId == 1204 && productId == 48156) {
                    // For example, with serial "ABC123456" and IDs 1204/48156, and "UX-1C" in
                    // supportedTypes, the result is named "UX-1C 123456".
                    return new UxPrinterModel("UX-1C " + model);
                }
            } else if (supportedTypes[i].equals("UW-1C")) {
                if (vendorId == 1204 && productId == 48136) {
                    // return new Uw1cUsbDevice("UW-1C " + model);
                }
            } else {
                // All remaining types share product ID 48383 and are told apart by the channel
                // name prefix. The empty if-body lets a matching ID fall through to that check; a
                // different ID, or an empty channel name, skips to the next entry.
                if (vendorId == 1204 && productId == 48383 && !channelName.isEmpty()) {
                } else {
                    continue;
                }

                // The entry and the channel name must agree. For example, entry "US-3C" matches
                // only a channel name that starts with "US-3C".
                if (supportedTypes[i].equals("UL-3C") && channelName.startsWith("UL-3C")) {
                    // return new Ul3cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("US-3C") && channelName.startsWith("US-3C")) {
                    // return new Us3cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("US-2C") && channelName.startsWith("US-2C")) {
                    // return new Us2cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UX-8C") && channelName.startsWith("UX-8C")) {
                    // return new ThyroidProbe(channelName + " " + model);
                } else if (supportedTypes[i].equals("US-2T") && channelName.startsWith("US-2T")) {
                    // return new Us2tUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("PL-1C") && channelName.startsWith("PL-1C")) {
                    // return new Pl1cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UL-1H") && channelName.startsWith("UL-1H")) {
                    // return new Ul1hUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("EU-1C") && channelName.startsWith("EU-1C")) {
                    // return new ResultSink(channelName + " " + model);
                } else if (supportedTypes[i].equals("UL-1E") && channelName.startsWith("UL-1E")) {
                    // return new Ul1eUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("US-1E") && channelName.startsWith("US-1E")) {
                    // return new Us1eUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("PA-2C") && channelName.startsWith("PA-2C")) {
                    // return new Pa2cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UX-2D") && channelName.startsWith("UX-2D")) {
                    // return new Ux2dUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UX-8P") && channelName.startsWith("UX-8P")) {
                    // return new Ux8pUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("SS-6C") && channelName.startsWith("SS-6C")) {
                    // return new Ss6cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UX-2C") && channelName.startsWith("UX-2C")) {
                    // return new Ux2cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("KW-1C") && channelName.startsWith("KW-1C")) {
                    // return new Kw1cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("PA-3C") && channelName.startsWith("PA-3C")) {
                    // return new Pa3cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UX-5C") && channelName.startsWith("UX-5C")) {
                    // return new Ux5cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("UX-8T") && channelName.startsWith("UX-8T")) {
                    // return new LinearProbe(channelName + " " + model);
                } else if (supportedTypes[i].equals("US-1H") && channelName.startsWith("US-1H")) {
                    // return new Us1hUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("PA-4C") && channelName.startsWith("PA-4C")) {
                    // return new Pa4cUsbDevice(channelName + " " + model);
                } else if (supportedTypes[i].equals("MX6") && channelName.startsWith("MX6")) {
                    // return new ConfigMath(channelName + " " + model);
                }
            }
        }

        // Reached only when no branch returned, so the result is null here. This includes the (0,
        // 0) call the poller makes on unplug.
        return device;
    }

    /**
     * 启动或停止USB/wifi轮询线程和UDP监听线程
     *
     * @param enable 设置为真以启动监视线程，或为假以停止监视线程
     */
    public void setMonitoring(boolean enable) {
        // Each thread is started only when its field is null and stopped only when present. The
        // fields are cleared after stopping because a finished Thread cannot be started again, so
        // a later enable creates new threads.
        if (enable) {
            if (usbPoller == null) {
                usbPoller = new UsbPoller();
                usbPoller.start();
            }
            if (udpListener == null) {
                udpListener = new UdpListener();
                udpListener.start();
            }
        } else {
            if (usbPoller != null) {
                usbPoller.stopRunning();
                usbPoller = null;
            }
            if (udpListener != null) {
                udpListener.stopListening();
                udpListener = null;
            }
        }
    }

    /**
     * Later dispatches reach no handler until addHandler is called again.
     */
    public void clearHandlers() {
        if (handlers != null) {
            handlers.clear();
        }
    }

    public void setRadioEnabled(boolean enable) {
        // Only forwards the flag to the DetailEnhancer singleton; the manager keeps no state of
        // its own for it.
        DetailEnhancer.getInstance().setTimingEnabled(enable);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ScanBase getSession() {
        return session;
    }

    public ScanConfig getDevice() {
        return device;
    }

    /**
     * 将连接的探头通知所有句柄
     */
    public synchronized void notifyConnectionState(boolean isConnect) {
        // Posts 8002 with the current device as obj. arg1 is 1 when connected and stays at the
        // Message default of 0 when not. On disconnect it restarts the UDP listener if it was
        // stopped, for example by parsePacket, so the next probe's packets are received.
        Message m = new Message();
        if (isConnect) {
            m.arg1 = 1;
        } else {
            if (udpListener == null) {
                udpListener = new UdpListener();
                udpListener.start();
            }
        }
        m.what = 8002;
        m.obj = device;
        dispatchMessage(m);
    }

    /**
     * 将图像结果通知所有处理程序
     *
     * @param session 图像数据
     */
    public void notifyResult(ImageMetadata session) {
        // Posts 8006 with the image metadata as obj; the device is not attached.
        Message m = new Message();
        m.what = 8006;
        m.obj = session;
        dispatchMessage(m);
    }

    /**
     * Posts 8003 with arg1 set to 1 for on and 0 for off.
     */
    public void notifyToggle(boolean on) {
        Message m = new Message();
        m.what = 8003;
        m.arg1 = on ? 1 : 0;
        dispatchMessage(m);
    }

    /**
     * Posts 8004 and passes the code through arg1 unchanged.
     */
    public void notifyCode(int code) {
        Message m = new Message();
        m.what = 8004;
        m.arg1 = code;
        dispatchMessage(m);
    }

    /**
     * Posts 8008 with the text as obj.
     */
    public void notifyMessage(String str) {
        Message m = new Message();
        m.what = 8008;
        m.obj = str;
        dispatchMessage(m);
    }

    /**
     * Posts 8007 with the mode in arg1.
     */
    public void notifyModeChanged(int mode) {
        Message m = new Message();
        m.what = 8007;
        m.arg1 = mode;
        dispatchMessage(m);
    }

    /**
     * 更新设备探头
     *
     * @param newDev 设备探头，如果该设备处于断开连接状态，则为空
     */
    protected boolean updateDevice(ScanConfig newDev) {
        // Returns whether the current device changed. Any non-null newDev counts as a change, even
        // the same object again, so the session is restarted. A null newDev clears device and
        // config unless the running session reports supportsDual, in which case nothing changes. A
        // null newDev with no current device is also no change.
        boolean changed = true;
        if (newDev != null) {
            device = newDev;
        } else {
            if (device != null) {
                if (this.session != null && this.session.supportsDual()) {
                    changed = false;
                } else {
                    device = null;
                    this.config = null;
                }
            } else {
                changed = false;
            }
        }
        if (changed) {
            if (this.session != null) {
                // The old session is stopped before a new one is created, so two sessions never
                // run at once.
                this.session.onStop();
            }
            if (device != null) {
                // controller is set before onStart so it is available while onStart runs. setSpec
                // then receives config, which can still be null.
                session = device.createPipeline();
                session.controller = this;
                session.onStart();
                device.setSpec(this.config);
            } else {
                session = null;
            }
        }
        if (changed) {
            // Posted only on a change. obj carries the new device, or null after a disconnect.
            Message m = new Message();
            m.what = 8001;
            m.obj = device;
            dispatchMessage(m);
        }
        return changed;
    }

    /**
     * 解析探头的身份
     *
     * @param devId 探头名称
     * @return 探头配置文件
     */
    protected ScanConfig parseDevice(String devId) {

        // Without supported types, no name is recognised.
        if (supportedTypes == null) {
            return null;
        }
        // Unlike findUsbDevice, this loop does not stop at a match: each matching supportedTypes
        // entry overwrites device, so the last match in list order wins. The result is passed
        // through filterDevice.
        ScanConfig device = null;
        // Commented branches name model classes that exist nowhere in the sources, or dual-head
        // devices whose sub-devices exist nowhere (README).
        for (int i = 0; i < supportedTypes.length; ++i) {
            // Each type is checked with a trailing space, so "SV-1 A7" matches SV-1 but not SV-1S.
            // The KC-3CS check has no space and matches any name beginning "KC-3CS".
            if (supportedTypes[i].equals("SV-1") && devId.startsWith("SV-1 ")) {
                device = new PresetProbeDevice(devId);
            } else if (supportedTypes[i].equals("SV-1S") && devId.startsWith("SV-1S ")) {
                device = new WmpPresetProbe(devId);
            } else if (supportedTypes[i].equals("SV-1A") && devId.startsWith("SV-1A ")) {
                device = new WmpProbe(devId);
            } else if (supportedTypes[i].equals("SV-1SA") && devId.startsWith("SV-1SA ")) {
                device = new WmpPreset(devId);
            } else if (supportedTypes[i].equals("SV-2") && devId.startsWith("SV-2 ")) {
                device = new WmpScanner(devId);
            } else if (supportedTypes[i].equals("HD-1A") && devId.startsWith("HD-1A ")) {
                device = new WmpProbeDevice(devId);
            } else if (supportedTypes[i].equals("SS-1") && devId.startsWith("SS-1 ")) {
                device = new WspProbe(devId);
            } else if (supportedTypes[i].equals("SS-2") && devId.startsWith("SS-2 ")) {
                // device = new Ss2Device(devId);
            } else if (supportedTypes[i].equals("SS-1A") && devId.startsWith("SS-1A ")) {
                device = new WspPresetProbe(devId);
            } else if (supportedTypes[i].equals("SS-1S") && devId.startsWith("SS-1S ")) {
                // device = new Ss1sDevice(devId);
            } else if (supportedTypes[i].equals("SS-2S") && devId.startsWith("SS-2S ")) {
                // device = new Ss2sDevice(devId);
            } else if (supportedTypes[i].equals("SS-3S") && devId.startsWith("SS-3S ")) {
                // device = new Ss3sDevice(devId);
            } else if (supportedTypes[i].equals("SL-1") && devId.startsWith("SL-1 ")) {
                // device = new Sl1Device(devId);
            } else if (supportedTypes[i].equals("SL-2") && devId.startsWith("SL-2 ")) {
                device = new WlpProbeConfig(devId);
            } else if (supportedTypes[i].equals("SL-3") && devId.startsWith("SL-3 ")) {
                // device = new Sl3Device(devId);
            } else if (supportedTypes[i].equals("SL-1S") && devId.startsWith("SL-1S ")) {
                // device = new Sl1sDevice(devId);
            } else if (supportedTypes[i].equals("SL-2S") && devId.startsWith("SL-2S ")) {
                // device = new Sl2sDevice(devId);
            } else if (supportedTypes[i].equals("SL-3S") && devId.startsWith("SL-3S ")) {
                // device = new Sl3sDevice(devId);
            } else if (supportedTypes[i].equals("SL-2C") && devId.startsWith("SL-2C ")) {
                // device = new ProbeDevice(devId);
            } else if (supportedTypes[i].equals("SS-3C") && devId.startsWith("SS-3C ")) {
                // device = new Ss3cDevice(devId);
            } else if (supportedTypes[i].equals("SL-3V") && devId.startsWith("SL-3V ")) {
                // device = new Sl3vDevice(devId);
            } else if (supportedTypes[i].equals("SC-1S") && devId.startsWith("SC-1S ")) {
                // device = new Sc1sDevice(devId);
            } else if (supportedTypes[i].equals("SC-2S") && devId.startsWith("SC-2S ")) {
                // device = new Sc2sDevice(devId);
            } else if (supportedTypes[i].equals("SF-1") && devId.startsWith("SF-1 ")) {
                device = new WfpSensorDevice(devId);
            } else if (supportedTypes[i].equals("SF-1A") && devId.startsWith("SF-1A ")) {
                // device = new Sf1aDevice(devId);
            } else if (supportedTypes[i].equals("SF-1B") && devId.startsWith("SF-1B ")) {
                device = new WfpDevice(devId);
            } else if (supportedTypes[i].equals("SU-1") && devId.startsWith("SU-1 ")) {
                // device = new Su1Device(devId);
            } else if (supportedTypes[i].equals("SU-2") && devId.startsWith("SU-2 ")) {
                device = new WupProbe(devId);
            } else if (supportedTypes[i].equals("SX-1") && devId.startsWith("SX-1 ")) {
                // device = new RequestConfig(devId);
            } else if (supportedTypes[i].equals("SL-2T") && devId.startsWith("SL-2T ")) {
                // device = new Sl2tDevice(devId);
            } else if (supportedTypes[i].equals("SL-3T") && devId.startsWith("SL-3T ")) {
                // device = new Sl3tDevice(devId);
            } else if (supportedTypes[i].equals("KL-1") && devId.startsWith("KL-1 ")) {
                // device = new ParamsProvider(devId);
            } else if (supportedTypes[i].equals("KL-2") && devId.startsWith("KL-2 ")) {
                // device = new ArrayFactory(devId);
            } else if (supportedTypes[i].equals("KC-1") && devId.startsWith("KC-1 ")) {
                // device = new Kc1Device(devId);
            } else if (supportedTypes[i].equals("SS-3T") && devId.startsWith("SS-3T ")) {
                // device = new Ss3tDevice(devId);
            } else if (supportedTypes[i].equals("SL-2H") && devId.startsWith("SL-2H ")) {
                // device = new Sl2hDevice(devId);
            } else if (supportedTypes[i].equals("SL-5C") && devId.startsWith("SL-5C ")) {
                // device = new Sl5cDevice(devId);
            } else if (supportedTypes[i].equals("SX-1C") && devId.startsWith("SX-1C ")) {
                // device = new PlainRequestConfig(devId);
            } else if (supportedTypes[i].equals("SS-5C") && devId.startsWith("SS-5C ")) {
                // device = new Ss5cDevice(devId);
            } else if (supportedTypes[i].equals("SS-5H") && devId.startsWith("SS-5H ")) {
                // device = new Ss5hDevice(devId);
            } else if (supportedTypes[i].equals("KL-3C") && devId.startsWith("KL-3C ")) {
                // device = new Kl3cDevice(devId);
            } else if (supportedTypes[i].equals("KL-4C") && devId.startsWith("KL-4C ")) {
                // device = new Kl4cDevice(devId);
            } else if (supportedTypes[i].equals("KC-3C") && devId.startsWith("KC-3C ")) {
                // device = new Kc3cDevice(devId);
            } else if (supportedTypes[i].equals("KC-1C") && devId.startsWith("KC-1C ")) {
                // device = new Kc1cDevice(devId);
            } else if (supportedTypes[i].equals("KC-2C") && devId.startsWith("KC-2C ")) {
                // device = new Kc2cDevice(devId);
            } else if (supportedTypes[i].equals("SL-3C") && devId.startsWith("SL-3C ")) {
                // device = new Sl3cDevice(devId);
            } else if (supportedTypes[i].equals("SS-3H") && devId.startsWith("SS-3H ")) {
                // device = new Ss3hDevice(devId);
            } else if (supportedTypes[i].equals("SX-2C") && devId.startsWith("SX-2C ")) {
                // device = new Sx2cDualProbe(devId);
            } else if (supportedTypes[i].equals("SX-3C") && devId.startsWith("SX-3C ")) {
                // device = new Sx3cDevice(devId);
            } else if (supportedTypes[i].equals("SX-4C") && devId.startsWith("SX-4C ")) {
                // device = new Sx4Probe(devId);
            } else if (supportedTypes[i].equals("SX-5C") && devId.startsWith("SX-5C ")) {
                // device = new Sx5cDevice(devId);
            } else if (supportedTypes[i].equals("SX-1T") && devId.startsWith("SX-1T ")) {
                // device = new Sx1tProbe(devId);
            } else if (supportedTypes[i].equals("SC-2C") && devId.startsWith("SC-2C ")) {
                // device = new Sc2cDevice(devId);
            } else if (supportedTypes[i].equals("SS-3HS") && devId.startsWith("SS-3HS ")) {
                // device = new Ss3hsDevice(devId);
            } else if (supportedTypes[i].equals("KC-3CS") && devId.startsWith("KC-3CS")) {
                // device = new Kc3csDevice(devId);
            } else if (supportedTypes[i].equals("SX-1CS") && devId.startsWith("SX-1CS ")) {
                // device = new SxCsProbe(devId);
            } else if (supportedTypes[i].equals("SX-2CS") && devId.startsWith("SX-2CS ")) {
                // device = new DualSxDevice(devId);
            } else if (supportedTypes[i].equals("SX-1CT") && devId.startsWith("SX-1CT ")) {
                // device = new Sx1ctDevice(devId);
            } else if (supportedTypes[i].equals("KW-1C") && devId.startsWith("KW-1C ")) {
                // device = new ProfileBuilder(devId);
            } else if (supportedTypes[i].equals("PA-1C") && devId.startsWith("PA-1C ")) {
                // device = new ChainAssembler(devId);
            } else if (supportedTypes[i].equals("SA-1C") && devId.startsWith("SA-1C ")) {
                // device = new Sa1cDevice(devId);
            } else if (supportedTypes[i].equals("SW-1C") && devId.startsWith("SW-1C ")) {
                // device = new Sw1cDevice(devId);
            } else if (supportedTypes[i].equals("SW-2C") && devId.startsWith("SW-2C ")) {
                // device = new Sw2cDevice(devId);
            } else if (supportedTypes[i].equals("SX-8CT") && devId.startsWith("SX-8CT ")) {
                // device = new Sx8ctDualProbe(devId);
            } else if (supportedTypes[i].equals("SL-5V") && devId.startsWith("SL-5V ")) {
                // device = new Sl5vDevice(devId);
            }  else if (supportedTypes[i].equals("DM-1L") && devId.startsWith("DM-1L ")) {
                // device = new Sl5vDevice(devId);
            } else if (supportedTypes[i].equals("KX-1C") && devId.startsWith("KX-1C ")) {
                // device = new Kx1cDevice(devId);
            } else if (supportedTypes[i].equals("KX-1CT") && devId.startsWith("KX-1CT ")) {
                // device = new KxProbe(devId);
            } else if (supportedTypes[i].equals("US-1C") && devId.startsWith("US-1C ")) {
                // device = new Us1cDevice(devId);
            } else if (supportedTypes[i].equals("US-1H") && devId.startsWith("US-1H ")) {
                // device = new Us1hDevice(devId);
            } else if (supportedTypes[i].equals("UL-1C") && devId.startsWith("UL-1C ")) {
                // device = new Ul1cDevice(devId);
            } else if (supportedTypes[i].equals("UX-1C") && devId.startsWith("UX-1C ")) {
                // device = new Ux1cDevice(devId);
            } else if (supportedTypes[i].equals("SS-3SA") && devId.startsWith("SS-3SA ")) {
                // device = new Ss3saDevice(devId);
            } else if (supportedTypes[i].equals("SR-1C") && devId.startsWith("SR-1C ")) {
                // device = new Sr1cDevice(devId);
            } else if (supportedTypes[i].equals("SR-2C") && devId.startsWith("SR-2C ")) {
                // device = new Sr2cDevice(devId);
            } else if (supportedTypes[i].equals("SX-4CS") && devId.startsWith("SX-4CS ")) {
                // device = new Sx4csDevice(devId);
            } else if (supportedTypes[i].equals("SX-2CT") && devId.startsWith("SX-2CT ")) {
                // device = new Sx2ctDevice(devId);
            } else if (supportedTypes[i].equals("SS-1B") && devId.startsWith("SS-1B ")) {
                // device = new Ss1bDevice(devId);
            } else if (supportedTypes[i].equals("SX-7C") && devId.startsWith("SX-7C ")) {
                // device = new Sx7cProbe(devId);
            } else if (supportedTypes[i].equals("SX-7L") && devId.startsWith("SX-7L ")) {
                // device = new Sx7lDevice(devId);


            } else if (supportedTypes[i].equals("UL-3C") && devId.startsWith("UL-3C ")) {
                // device = new Ul3cDevice(devId);
            } else if (supportedTypes[i].equals("US-3C") && devId.startsWith("US-3C ")) {
                // device = new Us3cDevice(devId);
            } else if (supportedTypes[i].equals("US-2C") && devId.startsWith("US-2C ")) {
                // device = new Us2cDevice(devId);
            } else if (supportedTypes[i].equals("SS-5HS") && devId.startsWith("SS-5HS ")) {
                // device = new Ss5hsDevice(devId);
            } else if (supportedTypes[i].equals("SL-5H") && devId.startsWith("SL-5H ")) {
                // device = new Sl5hDevice(devId);
            } else if (supportedTypes[i].equals("UX-2C") && devId.startsWith("UX-2C ")) {
                // device = new DualUxDevice(devId);
            } else if (supportedTypes[i].equals("SX-5H") && devId.startsWith("SX-5H ")) {
                // device = new Sx5hDevice(devId);
            } else if (supportedTypes[i].equals("UX-8C") && devId.startsWith("UX-8C ")) {
                // device = new Ux8cDevice(devId);
            } else if (supportedTypes[i].equals("US-2T") && devId.startsWith("US-2T ")) {
                // device = new Us2tDevice(devId);
            } else if (supportedTypes[i].equals("EQ-1") && devId.startsWith("EQ-1 ")) {
                // device = new Eq1Device(devId);
            } else if (supportedTypes[i].equals("SU-3") && devId.startsWith("SU-3 ")) {
                // device = new Su3Device(devId);
            } else if (supportedTypes[i].equals("SV-3") && devId.startsWith("SV-3 ")) {
                // Matches only when "SV-3" is in supportedTypes and the name starts with "SV-3 ";
                // a later matching entry in the loop can still replace this device.
                device = new WmpSensorDevice(devId);
            } else if (supportedTypes[i].equals("HD-2") && devId.startsWith("HD-2 ")) {
                device = new WmpNetDevice(devId);
            } else if (supportedTypes[i].equals("SV-1E") && devId.startsWith("SV-1E ")) {
                device = new WmpNetworkProbe(devId);
            } else if (supportedTypes[i].equals("SU-3A") && devId.startsWith("SU-3A ")) {
                // device = new Su3aDevice(devId);
            } else if (supportedTypes[i].equals("PL-1C") && devId.startsWith("PL-1C ")) {
                // device = new Pl1cDevice(devId);
            } else if (supportedTypes[i].equals("UL-1H") && devId.startsWith("UL-1H ")) {
                // device = new Ul1hDevice(devId);
            } else if (supportedTypes[i].equals("EQ-2") && devId.startsWith("EQ-2 ")) {
                // device = new Eq2Device(devId);
            } else if (supportedTypes[i].equals("SF-2") && devId.startsWith("SF-2 ")) {
                device = new WfpNetworkDevice(devId);
            } else if (supportedTypes[i].equals("EQ-3") && devId.startsWith("EQ-3 ")) {
                // device = new Eq3Device(devId);
            } else if (supportedTypes[i].equals("EU-1C") && devId.startsWith("EU-1C ")) {
                // device = new Eu1cDevice(devId);
            } else if (supportedTypes[i].equals("US-3D") && devId.startsWith("US-3D ")) {
                // device = new Us3dDevice(devId);
            } else if (supportedTypes[i].equals("US-1E") && devId.startsWith("US-1E ")) {
                // device = new Us1eDevice(devId);
            } else if (supportedTypes[i].equals("UL-1E") && devId.startsWith("UL-1E ")) {
                // device = new Ul1eDevice(devId);
            } else if (supportedTypes[i].equals("PA-2C") && devId.startsWith("PA-2C ")) {
                // device = new Pa2cDevice(devId);
            } else if (supportedTypes[i].equals("ST-1C") && devId.startsWith("ST-1C ")) {
                // device = new St1cDevice(devId);
            } else if (supportedTypes[i].equals("EX-1C") && devId.startsWith("EX-1C ")) {
                // device = new Ex1cDevice(devId);
            } else if (supportedTypes[i].equals("SX-8CX") && devId.startsWith("SX-8CX ")) {
                // device = new Sx8cxDevice(devId);
            } else if (supportedTypes[i].equals("SX-1X") && devId.startsWith("SX-1X ")) {
                // device = new Sx1xDevice(devId);
            } else if (supportedTypes[i].equals("SS-1SA") && devId.startsWith("SS-1SA ")) {
                // device = new Ss1saDevice(devId);
            } else if (supportedTypes[i].equals("AS200") && devId.startsWith("AS200 ")) {
                // device = new As200Device(devId);
            } else if (supportedTypes[i].equals("EX-32") && devId.startsWith("EX-32 ")) {
                // device = new Ex32Device(devId);
            } else if (supportedTypes[i].equals("MT-50") && devId.startsWith("MT-50 ")) {
                // device = new ProbeSession(devId);
            } else if (supportedTypes[i].equals("SX-7T") && devId.startsWith("SX-7T ")) {
                // device = new Sx7tDevice(devId);
            } else if (supportedTypes[i].equals("SX-1CSS") && devId.startsWith("SX-1CSS ")) {
                // device = new Sx1cssDevice(devId);
            } else if (supportedTypes[i].equals("SL-5CS") && devId.startsWith("SL-5CS ")) {
                // device = new Sl5csDevice(devId);
            } else if (supportedTypes[i].equals("SS-5CS") && devId.startsWith("SS-5CS ")) {
                // device = new Ss5csDevice(devId);
            } else if (supportedTypes[i].equals("SX-1CTS") && devId.startsWith("SX-1CTS ")) {
                // device = new Sx1ctsDevice(devId);
            } else if (supportedTypes[i].equals("AS600") && devId.startsWith("AS600 ")) {
                // device = new ImagingConstants(devId);
            } else if (supportedTypes[i].equals("UX-2D") && devId.startsWith("UX-2D ")) {
                // device = new Ux2dDevice(devId);
            } else if (supportedTypes[i].equals("UX-8P") && devId.startsWith("UX-8P ")) {
                // device = new Ux8pDevice(devId);
            } else if (supportedTypes[i].equals("SS-6C") && devId.startsWith("SS-6C ")) {
                // device = new Ss6cDevice(devId);
            } else if (supportedTypes[i].equals("DW-C1") && devId.startsWith("DW-C1 ")) {
                // device = new ConfigFactory(devId);
            } else if (supportedTypes[i].equals("DW-L1") && devId.startsWith("DW-L1 ")) {
                // device = new DwL1Device(devId);
            } else if (supportedTypes[i].equals("DW-X1") && devId.startsWith("DW-X1 ")) {
                // device = new DwX1Device(devId);
            } else if (supportedTypes[i].equals("DW-C2") && devId.startsWith("DW-C2 ")) {
                // device = new DwC2Device(devId);
            } else if (supportedTypes[i].equals("DW-L2") && devId.startsWith("DW-L2 ")) {
                // device = new DwL2Device(devId);
            } else if (supportedTypes[i].equals("DW-P1") && devId.startsWith("DW-P1 ")) {
                // device = new DwP1Device(devId);
            } else if (supportedTypes[i].equals("AL200") && devId.startsWith("AL200 ")) {
                // device = new Al200Device(devId);
            } else if (supportedTypes[i].equals("BC-5B") && devId.startsWith("BC-5B ")) {
                // device = new ProcessingChain(devId);
            } else if (supportedTypes[i].equals("BC-5C") && devId.startsWith("BC-5C ")) {
                // device = new ChainNode(devId);
            } else if (supportedTypes[i].equals("BC-5H") && devId.startsWith("BC-5H ")) {
                // device = new ChainFactory(devId);
            } else if (supportedTypes[i].equals("BD-51H") && devId.startsWith("BD-51H ")) {
                // device = new SxDevice(devId);
            } else if (supportedTypes[i].equals("BL-1B") && devId.startsWith("BL-1B ")) {
                // device = new Bl1bDevice(devId);
            } else if (supportedTypes[i].equals("BL-1C") && devId.startsWith("BL-1C ")) {
                // device = new DataSplitter(devId);
            } else if (supportedTypes[i].equals("BL-1H") && devId.startsWith("BL-1H ")) {
                // device = new Bl1hDevice(devId);
            } else if (supportedTypes[i].equals("BL-4C") && devId.startsWith("BL-4C ")) {
                // device = new Bl4cDevice(devId);
            } else if (supportedTypes[i].equals("PA-3C") && devId.startsWith("PA-3C ")) {
                // device = new Pa3cDevice(devId);
            } else if (supportedTypes[i].equals("UX-5C") && devId.startsWith("UX-5C ")) {
                // device = new UX5CDevice(devId);
            } else if (supportedTypes[i].equals("UX-8T") && devId.startsWith("UX-8T ")) {
                // device = new UxpDevice(devId);
            } else if (supportedTypes[i].equals("US-1H") && devId.startsWith("US-1H ")) {
                // device = new Us1hDevice(devId);
            } else if (supportedTypes[i].equals("PA-4C") && devId.startsWith("PA-4C ")) {
                // device = new ProcessorFactory(devId);
            } else if (supportedTypes[i].equals("MX9") && devId.startsWith("MX9 ")) {
                // device = new Mx9Device(devId);
            } else if (supportedTypes[i].equals("MX6") && devId.startsWith("MX6 ")) {
                // device = new Mx6Device(devId);
            }
        }

        // A device whose variant is in blockedTypes becomes null here, and updateDevice then
        // treats it as a disconnect.
        return filterDevice(device);
    }

    /**
     * 添加到处理程序列表中
     *
     * @param newHn 要添加到列表的处理程序
     */
    public void addHandler(Handler newHn) {
        // A null handler is ignored. A handler already in the list, compared by identity, is not
        // added again, so it never receives two copies of one message.
        if (newHn == null) {
            return;
        }
        for (int i = 0; i < handlers.size(); ++i) {
            Handler hn = (Handler) handlers.get(i);
            if (hn == newHn) {
                return;
            }
        }
        handlers.add(newHn);
    }

    /**
     * setMonitoring(false) stops both threads and clears their fields. The session is then
     * stopped, but the session and device fields keep their values.
     */
    public void shutdown() {
        setMonitoring(false);
        if (session != null) {
            session.onStop();
        }
        if (usbPoller != null) {
            usbPoller.stopRunning();
        }
        if (udpListener != null) {
            udpListener.stopListening();
            udpListener = null;
        }
    }

    /**
     * Polls once a second. lastSerial holds the USB serial, or the probe name, that was last
     * applied, so an unchanged connection is not applied again on every tick.
     */
    private class UsbPoller extends Thread {
        /**
         * Checked once per loop pass, so after stopRunning the thread ends within about one sleep
         * period.
         */
        private boolean running = true;
        private String lastSerial = "";

        /**
         * Android reports the SSID in double quotes, which are stripped here. An unknown SSID
         * arrives as "<unknown ssid>", which run() rejects through its "<UNKNOWN" check.
         */
        private String getWifiSsid() {
            WifiManager wifiManager = (WifiManager) DeviceManager.this.
                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return info.getSSID().replace("\"", "");
        }

        /**
         * 停止轮询
         */
        public void stopRunning() {
            running = false;
        }

        //获取当前名称：UDP获取的探头名称，否则为wifi SSID
        public String getCurrentName() {
            // Without a context, an empty name is returned, and the poller's name branch does
            // nothing.
            if (DeviceManager.this.context == null) {
                return "";
            }
            // A name learned from UDP takes priority over the Wi-Fi SSID; it stays non-empty until
            // the listener clears it after three seconds without packets.
            String dev = getDeviceId();
            if (!dev.isEmpty()) {
                return dev;
            }
            return getWifiSsid();
        }

        @Override
        public void run() {
            // The sleep comes first in each pass, so a continue below still waits a full second
            // before the next check.
            while (running) {
                try {
                    //进行线程睡眠，一秒钟正常轮询
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //获取U口监听到的设备
                ConnectionManager.UsbConnection devInfo = ConnectionManager.
                        getInstance(DeviceManager.this.context).getConnection();
                if (devInfo != null) {
                    // Only a USB serial different from the last applied one is looked up, so a
                    // probe that stays plugged in is processed once.
                    if (!lastSerial.equals(devInfo.serial)) {
                        UsbDevice udb = devInfo.usbDevice;
                        //更新USB探头
                        ScanConfig device = findUsbDevice(udb.getVendorId(),
                                udb.getProductId());
                        // lastSerial advances only when updateDevice reports a change. usbAttached
                        // is set in either case, so unplugging is still detected later.
                        if (updateDevice(device)) {
                            lastSerial = devInfo.serial;
                        }
                        usbAttached = true;
                    }
                } else {
                    //如果之前已经连接上USB探头
                    if (usbAttached) {
                        // 更新现在是null值的device设备探头
                        ScanConfig device = findUsbDevice(0, 0);
                        // findUsbDevice(0, 0) matches no ID and returns null, so updateDevice
                        // clears the device unless the session supports dual mode.
                        if (updateDevice(device)) {
                            lastSerial = "";
                        }
                        usbAttached = false;
                    }
                    // Runs on every tick without USB, including right after an unplug, so a
                    // network probe can be picked up in the same pass.
                    String name = getCurrentName();
                    //名称有效且有变化时，重新解析探头
                    if (!name.isEmpty() && !name.toUpperCase().startsWith("<UNKNOWN")) {
                        // Skips parsing when the name equals the one last applied.
                        if (lastSerial.equals(name)) {
                            continue;
                        }
                        // An unrecognised name yields null. With nothing connected, updateDevice
                        // then reports no change and lastSerial stays the same, so the name is
                        // parsed again on the next tick.
                        ScanConfig device = parseDevice(name);
                        if (updateDevice(device)) {
                            lastSerial = name;
                        }
                    }
                }
            }
        }
    }

    /**
     * A listener for identity packets: it reads one datagram per pass, hands it to parsePacket and
     * clears the identity fields after three seconds without packets.
     */
    private class UdpListener extends Thread {
        private DatagramSocket dsocket;
        private Date lastPacketTime;
        /**
         * Set by stopListening from another thread and read at the top of each loop pass.
         */
        boolean stop = false;

        /**
         * Closing the socket makes a blocked receive throw, so the loop wakes without waiting for
         * the 500 ms timeout and then sees stop.
         */
        public void stopListening() {
            stop = true;
            if (dsocket != null) {
                dsocket.close();
                dsocket.disconnect();
                dsocket = null;
            }
        }

        public UdpListener() {
            dsocket = null;
            lastPacketTime = new Date();
        }

        @Override
        public void run() {
            // The thread was created without a Runnable, so Thread.run does nothing here.
            super.run();
            if (dsocket != null) {
                dsocket.close();
                dsocket = null;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Binds port 52012 with a 500 ms receive timeout, so the loop checks stop and the
                // silence timer regularly. If binding fails, dsocket stays null and the loop only
                // sleeps, still clearing the identity after three seconds.
                dsocket = new DatagramSocket(52012);
                dsocket.setSoTimeout(500);
                Log.e("TTTT", "run: udp ***********");
            } catch (SocketException e) {
                e.printStackTrace();
                Log.e("TTTT", "run: udp ***********" + e.toString());
            }
            while (!stop) {
                // A new 1024-byte buffer for each pass; a longer datagram is cut to 1024 bytes by
                // the socket.
                byte[] inputBuffer = new byte[1024];
                DatagramPacket pack = new DatagramPacket(inputBuffer, inputBuffer.length);
                boolean received = false;
                try {
                    if (dsocket != null) {
                        dsocket.receive(pack);
                        received = true;
                    }
                } catch (IOException ex) {
                    //接收超时或失败时忽略
                }
                if (received) {
                    // The copy is trimmed to the received length, so parsePacket's length checks
                    // see the datagram's real size.
                    byte[] data = Arrays.copyOf(inputBuffer, pack.getLength());
                    parsePacket(data);
                    // Set after parsePacket returns, so even a packet that changed nothing resets
                    // the three-second timer.
                    lastPacketTime = new Date();
                } else {
                    //超过3秒，说明连接的无法传输数据了，那么就代表没有设备，将设备相关信息置空
                    if ((System.currentTimeMillis() - lastPacketTime.getTime() > 3000)) {
                        deviceId = "";
                        deviceKey = "";
                    }
                }
                try {
                    // Together with the receive timeout of up to 500 ms, each pass takes roughly
                    // half a second to one second.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached after stop is set. The socket may already have been closed and cleared by
            // stopListening, hence the null check.
            if (dsocket != null) {
                dsocket.close();
                dsocket = null;
            }
        }
    }

}
