/*
 * Wraps the native cfdlink library. Public methods mostly look the device up in DeviceManager and,
 * if it is known, send a native request. Callback methods take replies, update the device object
 * or its attribute maps, and pass the results to the registered listeners. All state is static and
 * shared: the listener lists, the outgoing port filter, the one update in progress, and flags that
 * mark which replies were asked for. init must run first; it starts the native platform, a watcher
 * that ends an update after 30 s without progress, and a clock receiver. A firmware update retries
 * its boot request until bootloaderCb succeeds, reports slice progress, and ends in
 * sendUpdateFinish.
 */
package com.valvolia.device;

import com.google.gson.Gson;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.valvolia.device.attrid.BoYaAiRecAttrId;
import com.valvolia.device.attrid.BoYaMiniXAttrId;
import com.valvolia.device.attrid.BoyaNotraSoloAttrId;
import com.valvolia.device.bean.Bean;
import com.valvolia.device.bean.BlinkM1Device;
import com.valvolia.device.bean.BlinkMeRXUC;
import com.valvolia.device.bean.BoYaAiRecDevice;
import com.valvolia.device.bean.BoYaMagicDevice;
import com.valvolia.device.bean.BoYaMic2Device;
import com.valvolia.device.bean.BoYaMicDevice;
import com.valvolia.device.bean.BoYaMiniProDevice;
import com.valvolia.device.bean.BoYaMiniXDevice;
import com.valvolia.device.bean.BoyaNotraSoloAttributesBean;
import com.valvolia.device.bean.ButtonAttribute;
import com.valvolia.device.bean.CFDLinkDevice;
import com.valvolia.device.bean.CheckBoxAttribute;
import com.valvolia.device.bean.CustomMsgId;
import com.valvolia.device.bean.DeviceAttribute;
import com.valvolia.device.bean.GLinkRxDevice;
import com.valvolia.device.bean.ListAttribute;
import com.valvolia.device.bean.MM1AiDevice;
import com.valvolia.device.bean.NumAttribute;
import com.valvolia.device.bean.OMic2Device;
import com.valvolia.device.bean.SingleBean;
import com.valvolia.device.bean.StrAttribute;
import com.valvolia.device.bean.TimeAttribute;
import com.valvolia.device.bean.WiTalkFPDevice;
import com.valvolia.device.bean.WiTalkNeoFpDevice;
import com.valvolia.device.bean.WiTalkNeoPPDevice;
import com.valvolia.device.bean.WiTalkPPDevice;
import com.valvolia.device.manager.BoYaAiRedFileManager;
import com.valvolia.device.utils.FileUtils;
import com.valvolia.device.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every field and method is static. One set of listeners, one update in progress and one interrupt
 * port are therefore shared by every device and caller in the process, and methods reached from
 * the native side and from app threads read and write the same fields.
 */
public class CFDLinkNativeJni {
    private static final String TAG = "CFDLinkNativeJni";

    static {
        // Runs once, when the class is first used. Every native method below needs the cfdlink
        // library, and if loading fails the class cannot initialize, so even the pure Java methods
        // become unusable.
        System.loadLibrary("cfdlink");
    }

    /**
     * sendUpdateFinish puts this value back into needInterruptPort at the end of every update;
     * passing it to setNeedInterruptPortData lifts a filter.
     */
    private static final int NO_INTERRUPT_PORT = -1;

    /**
     * init unwraps the caller's context with getApplicationContext, so only the application
     * context is held here. The main-thread handler needs it for its toast, so init must run
     * before any SyncTime message arrives.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Sinks for outgoing packets. Copy-on-write lets sendAck2MCU iterate a snapshot while other
     * threads add or remove sinks, so a removal during a send takes effect from the next packet.
     */
    private static final List<SendAppDataToMcu> sendAppDatas = new CopyOnWriteArrayList<>();
    /**
     * Status listeners that every device callback in this class fans out to, in registration
     * order; they have the same snapshot behaviour as sendAppDatas.
     */
    private static final List<CFDLinkDevStatusInfo> statusInfos = new CopyOnWriteArrayList<>();
    /**
     * True from createDevBootloaderMsgPacket until the last slice is reported or a file push or
     * picture transfer starts. While it is true and no update device is set, getSliceDataByIndex
     * ignores slice reports.
     */
    private static boolean isNotPushFile = false;
    /**
     * Firmware file used by the no-argument sliceFile and by every bootloader attempt. The retry
     * loop reads this field again on each attempt, so changing it while retries run changes the
     * file sent.
     */
    private static String currentUpdateFilePath = "";
    /**
     * Device being upgraded. setCurrentUpdateDevice sets it and sendUpdateFinish clears it. While
     * it is null, bootloaderCb and sliceFile do nothing and the update getters return 0.
     */
    private static CFDLinkDevice currentUpdateDevice;
    /**
     * Picture file sent by createDevTransPicMsgPacket; it must be set through
     * setCurrentTranPicFilePath beforehand.
     */
    private static String transPicFilePath = "";
    /**
     * One worker thread, so bootloader retry loops never run side by side. A loop queued while
     * another runs starts only after the first leaves its while loop.
     */
    private static ExecutorService bootLoaderService = Executors.newSingleThreadExecutor();
    /**
     * Progress listeners for slice transfers. They are told onStart, then one fraction string per
     * slice, then "1" when the update succeeds.
     */
    private static List<DeviceUpdateProgress> onProgressCallBacks = new CopyOnWriteArrayList<>();
    /**
     * One worker thread for watchUpgradeTimeout. That loop never returns, so only the first
     * watcher ever runs, however often init is called; later ones wait in the queue.
     */
    private static ExecutorService timeoutService = Executors.newSingleThreadExecutor();
    /**
     * Created once with the class. init registers it for clock broadcasts and gives it a callback
     * that pushes the phone time to the devices through DeviceManager.
     */
    private static PhoneSystemTimeChangedReceiver timeChangedReceiver =
            new PhoneSystemTimeChangedReceiver();
    /**
     * Mode passed to init. Only the value 1 makes the SyncTime branches post messages to sHandler.
     */
    private static int sType = 0;
    /**
     * When true, parsing a time attribute named SyncTime from a full description also writes the
     * phone's current time to the device; see saveAttrsToList.
     */
    private static boolean isAutoSyncTime = false;
    /**
     * Bound to the main looper, so a toast can be shown from whatever thread a device callback
     * arrives on. updateValueWithPath posts arg1 1, setDeviceAttrsCallback posts 2, and
     * subscribeDeviceAttrCb posts 3.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only arg1 1, a SyncTime value update, shows the toast; messages with 2 or 3 are
            // received and dropped.
            if (msg.arg1 == 1) {
                Toast.makeText(sContext, "系统时间同步成功", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Holds the port whose outgoing packets sendAck2MCU drops. It is reset to NO_INTERRUPT_PORT
     * when an update ends.
     */
    private static int needInterruptPort = NO_INTERRUPT_PORT;
    /**
     * Shared parser for attribute JSON. Gson returns untyped JSON numbers as Double, which is why
     * attribute values below are cast to Double before intValue.
     */
    private static Gson gson = new Gson();
    /**
     * Loop condition of the bootloader retry task. It is set true when a loop starts, and set
     * false by a success callback, a native error, the retry limit or a picture-transfer error.
     */
    private static boolean bootloaderState = true;
    /**
     * Passed to listeners in bootloaderCb so they can tell a picture transfer from a firmware
     * update. It is true after createDevTransPicMsgPacket and false after
     * createDevBootloaderMsgPacket.
     */
    private static boolean isTransPic = false;


    /**
     * US locale, so the progress strings always use a dot, as in "0.24", whatever the phone's
     * language. getSliceDataByIndex limits it to two fraction digits.
     */
    private static NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    /**
     * Time of the slice with index 0. It is kept only to log the whole transfer time when the last
     * slice is reached.
     */
    private static long currentTime = 0;

    /**
     * 添加字符串到图片中
     *
     * @param txt     保存的字符串
     * @param posX    字符串在图片中所在位置的横坐标
     * @param posY    字符串在图片中所在位置的纵坐标
     * @param srcFile 原始图片
     * @param outFile 输出的图片
     */
    public static int addTitleInFileByFile(String txt, int posX, int posY, File srcFile, File outFile) {
        // Passes 0 for both vid and pid; otherwise it behaves like the full overload below.
        return addTitleInFileByFile(0, 0, txt, posX, posY, srcFile, outFile);
    }


    /**
     * 添加字符串到图片中，文件不存在则创建输出文件
     *
     * @param txt     保存的字符串
     * @param posX    字符串在图片中所在位置的横坐标
     * @param posY    字符串在图片中所在位置的纵坐标
     * @param srcFile 原始图片
     * @param outFile 输出的图片
     */
    public static int addTitleInFileByFile(int vid, int pid, String txt, int posX, int posY, File srcFile, File outFile) {
        // Stays 0 when creating the output file throws, because the native call is then skipped.
        int ret = 0;
        // A missing source is reported by an unchecked exception, not by a return code, so callers
        // must be ready to catch it.
        if (!srcFile.exists()) {
            throw new RuntimeException("in file is not exist,please check your file config");
        }
        if (!outFile.exists()) {
            try {
                // The boolean result of createNewFile is not checked; only an IOException skips
                // the native call.
                outFile.createNewFile();
                ret = addFileTitleInFileByDevId(vid, pid, txt, posX, posY, srcFile.getPath(), outFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {//存在则直接进行添加字符串
            // An existing output file is handed to the native call as it is, without being emptied
            // first.
            ret = addFileTitleInFileByDevId(vid, pid, txt, posX, posY, srcFile.getPath(), outFile.getPath());
        }
        return ret;
    }

    /**
     * 添加字符串到图片中
     *
     * @param txt     保存的字符串
     * @param posX    字符串在图片中所在位置的横坐标
     * @param posY    字符串在图片中所在位置的纵坐标
     * @param srcPath 原始图片路径
     * @param outPath 输出的图片路径
     */
    public static int addTitleInFileByFilePath(String txt, String srcPath, int posX, int posY, String outPath) {
        // Same as the path overload below, with vid and pid both 0.
        return addTitleInFileByFilePath(0, 0, txt, posX, posY, srcPath, outPath);
    }


    /**
     * 添加字符串到图片中，文件不存在则创建输出文件
     *
     * @param txt     保存的字符串
     * @param posX    字符串在图片中所在位置的横坐标
     * @param posY    字符串在图片中所在位置的纵坐标
     * @param srcPath 原始图片路径
     * @param outPath 输出的图片路径
     */
    public static int addTitleInFileByFilePath(int vid, int pid, String txt, int posX, int posY, String srcPath,
                                               String outPath) {
        // Same flow as the File overload. The File objects are built only to test and create the
        // files; the native call gets the original path strings.
        int ret = 0;
        File srcFile = new File(srcPath);
        File outFile = new File(outPath);
        if (!srcFile.exists()) {
            throw new RuntimeException("in file is not exist,please check your file config");
        }
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
                ret = addFileTitleInFileByDevId(vid, pid, txt, posX, posY, srcPath, outPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {//存在则直接进行添加字符串
            ret = addFileTitleInFileByDevId(vid, pid, txt, posX, posY, srcPath, outPath);
        }
        return ret;
    }

    /**
     * 按壁纸类型添加字符串到图片中，文件不存在则创建输出文件
     *
     * @param txt           保存的字符串
     * @param posX          字符串在图片中所在位置的横坐标
     * @param posY          字符串在图片中所在位置的纵坐标
     * @param wallPaperType 壁纸类型
     * @param srcPath       原始图片路径
     * @param outPath       输出的图片路径
     */
    public static int addTitleInFileByFilePathAndWallPaperType(int vid, int pid, String txt, int posX, int posY,
                                                               int wallPaperType, String srcPath, String outPath) {
        // Same flow again, with the wallpaper type passed on to its own native entry point.
        int ret = 0;
        File srcFile = new File(srcPath);
        File outFile = new File(outPath);
        if (!srcFile.exists()) {
            throw new RuntimeException("in file is not exist,please check your file config");
        }
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
                ret = addFileTitleInFileByDevIdAndWallPaperType(vid, pid, txt, posX, posY, wallPaperType, srcPath,
                        outPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {//存在则直接进行添加字符串
            ret = addFileTitleInFileByDevIdAndWallPaperType(vid, pid, txt, posX, posY, wallPaperType, srcPath,
                    outPath);
        }
        return ret;
    }

    /**
     * 添加字符串到图片中
     *
     * @param vid     vid
     * @param pid     pid
     * @param txt     保存的字符串
     * @param posX    字符串在图片中所在位置的横坐标
     * @param posY    字符串在图片中所在位置的纵坐标
     * @param srcPath 原始图片路径
     * @param outPath 输出的图片路径
     */
    private static native int addFileTitleInFileByDevId(int vid, int pid, String txt, int posX, int posY,
                                                        String srcPath, String outPath);

    /**
     * Native counterpart of addFileTitleInFileByDevId that also takes the wallpaper type. Its
     * status is returned unchanged by addTitleInFileByFilePathAndWallPaperType.
     */
    private static native int addFileTitleInFileByDevIdAndWallPaperType(int vid, int pid, String txt, int posX,
                                                                        int posY, int wallPaperType,
                                                                        String srcPath, String outPath);

    /**
     * 24 位 BMP 图片转换为 16 位 BMP 图片
     *
     * @param srcFile 原始图片路径
     * @param outFile 输出的图片路径
     */
    private static native int convert_24_BMPTo_16_BMP(String srcFile, String outFile);

    /**
     * 图片格式转换，文件不存在则创建输出文件
     *
     * @param srcFilePath 24 位图片
     * @param outFilePath 16 位图片
     */
    public static int convert_24_BMP_To_16_BMP(String srcFilePath, String outFilePath) {
        // Unlike the title methods, a failure to create the output file returns -1 here. A caller
        // therefore sees -1 rather than 0 when, for example, the target directory does not exist
        // and createNewFile throws.
        int ret = 0;
        File srcFile = new File(srcFilePath);
        File outFile = new File(outFilePath);
        if (!srcFile.exists()) {
            throw new RuntimeException("in file is not exist,please check your file configuration");
        }
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
                ret = convert_24_BMPTo_16_BMP(srcFilePath, outFilePath);
            } catch (IOException e) {
                ret = -1;
                e.printStackTrace();
            }
        } else {//存在则直接进行转换
            ret = convert_24_BMPTo_16_BMP(srcFilePath, outFilePath);
        }
        return ret;
    }

    /**
     * 切片文件
     *
     * @param dir 文件路径
     */
    private static native void sliceFileByC(int vid, int pid, int id, int size, String dir);

    /**
     * 请求文件切片
     *
     * @param id        port
     * @param msgId     信息 Id
     * @param fileIndex 文件下标
     */
    private static synchronized native void sendRequestSliceFileRequestToMcu(int vid, int pid, int id, int msgId,
                                                                             int fileIndex);

    /**
     * Sends raw bytes without the device-list check that sendPayloadToDevice applies; it is
     * reached through sendTTRMsgPacket.
     */
    private static native void sendTTRMsgPacketn(int vid, int pid, int id, byte[] data);

    /**
     * 获取版本号
     */
    private static native void createDeviceSysVerMsgPacketn(int vid, int pid, int id);


    private static native void createDeviceNameMsgPacketn(int vid, int pid, int id);

    /**
     * getAttrsValue calls this only while the device's isNeedGetAttrs is 1.
     */
    private static native void getAttrValue(final int vid, final int pid, final int id);

    private static native void readAttrValue(final int vid, final int pid, final int id);

    private static native void subscribeAttrs(final int vid, final int pid, final int id);

    /**
     * When called from setCFDLinkDeviceAttr, path is the four-byte attribute path built in
     * getValueWithArr, and encode is always the device's characterEncoding.
     */
    private static native void setDeviceAttr(final int vid, final int pid, final int id, final byte[] path, String value, String encode);

    /**
     * setConnectPort forwards to this without a device-list check.
     */
    private static native void setPort(int vid, int pid, int id, int port);

    private static native void readCFDLDevSnCode(int vid, int pid, int id);

    private static native void writeCFDLDevSnCode(int vid, int pid, int id, String value, String encode);

    /**
     * addCFDLinkNode returns this native result unchanged.
     */
    private static native int addCFDLinkDeviceNode();

    private static native void delCFDLinkDeviceNode(int vid);

    private static native void destroyConnect();

    /**
     * As a static synchronized method it locks the class object, the same lock used by
     * parseCFDLinkPacket, sendAck2MCU and sendRequestSliceFileRequestToMcu. Java monitors are
     * reentrant, so a call back into sendAck2MCU on the parsing thread does not block.
     */
    private static synchronized native void parseCFDLink(final byte[] buf, final int port);

    private static native void initPlatform();

    private static native void getDfuFileTitleInfo(String fileName);

    /**
     * Computes the slice size from the device's ability, requested size and alignment; sliceFile
     * passes the result to sliceFileByC.
     */
    private static native int getSliceSizen(int in_ability, int requestSliceSize, int requestSliceAlignSize);

    /**
     * Public, so callers can reach it directly and skip the device-list check that
     * sendKeyValueRequestToMcu adds.
     */
    public static native void sendKeyValueRequestToMcun(int vid, int pid, int ch_id, int offset, int time, int key_state);

    private static native void getDeviceAliasName_n(int vid, int pid, int id);

    private static native void getDeviceAttrLanguageEntry_n(int vid, int pid, int id);

    /**
     * 设置设备名称
     */
    private static native void setDeviceAliasName_n(int vid, int pid, int id, String name, String encode);

    /**
     * 校验 dfu 文件
     */
    private static native int check_dfu_file(int ability, int cur_pid, String filePath);

    /**
     * 设置蓝牙连接类型
     */
    private static native void setBleConnectType_n(int type);

    /**
     * 设置 HID MFi 连接类型
     */
    private static native void setHidMFiConnectType_n(int type);

    /**
     * dfu文件拆分
     */
    private static native int dfuApartInfo(String origFile, int ability, String newFile, int[] pidVid);

    private static native void requestDeviceDescriben(int vid, int pid, int id);

    /**
     * 推屏文件
     */
    private static native void pushPngFileToDevice_n(int vid, int pid, int id, String filePath);

    /**
     * Reached through formatSpaceStr, which never passes it a null or empty path.
     */
    private static native String formatSpace(String path);

    private static native void pushFileToDevice_n(int vid, int pid, int id, String fileName,
                                                  String targetPath, int timeOut);

    /**
     * 链路层透传发送 msgPacket
     */
    private static native void payloadToDevice(int vid, int pid, int ch_id, int type, byte[] msgArray);

    /**
     * 生成心跳包
     */
    private static native void createAHeartBeatPacketn();

    /**
     * calculateHeartbeatLong returns this result unchanged.
     */
    private static native int calculateHeartbeatLong_n(int value);

    /**
     * Used to read bits 3 to 7 of getA() into the five click-support setters of a ButtonAttribute.
     */
    private static native int getIntBitByPosition(int n, int position);

    /**
     * Applied to getA(). In getValueWithArr a result of 1 limits which attributes are stored, and
     * the result is also passed to setAttribute.
     */
    private static native int isShowOrHide(int position);

    /**
     * Also applied to getA(); its result goes to setReadOnly without further checks.
     */
    private static native int isReadOnly(int position);

    /**
     * 请求设置别名
     */
    private static native void setDeviceAliasNameCh(int vid, int pid, int id, String newAliasName);

    /**
     * Reached only through blinkMeCanRecUpdateData, which never passes null or more than three
     * bytes.
     */
    private static native int blinkMeCanRecUpdateData_n(byte[] firmwareUpdateMsg);

    private static native void setBOYAMicSingleValue(int vid, int pid, int id, int msgId, int value);

    private static native void setBOYAMicByteArrValue(int vid, int pid, int id, int msgId, byte[] value);

    /**
     * 设置并获取群组
     */
    private static native void setAndGetBoyaMicGroupSetAttrValue(int vid, int pid, int id, int msgId,
                                                                 int value);

    /**
     * 合并 RX 与 TX 固件为升级文件
     */
    private static native int dfuMergeInfo(String rxFileName, String txFileName, int ability, String outFileName);

    /**
     * createDevSupportLanguagePacket forwards to this without a device-list check.
     */
    private static native void createDevSupportLanguagePacketn(int vid, int pid, final int id);

    /**
     * Returns a status; createDevTransPicMsgPacket treats anything other than 0 as a file error.
     */
    private static native int createDevTransPicMsgPacketn(int vid, int pid, final int id,
                                                          String path);

    private static native void createDevCFDLinkVersionPacketn(int vid, int pid, final int id);

    /**
     * 设备升级
     */
    private static native int createDevBootloaderMsgPacketn(int vid, int pid, final int id, String fileName,
                                                            int mode);

    /**
     * getBOYAMicAllValueAttr calls this only while isNeedGetAttrs is 1.
     */
    private static native void getBOYAMicAllValue(final int vid, final int pid, final int id);

    /**
     * Also used by updateSimpleBoyaAttrsFail to request one attrId again after a failed read.
     */
    private static native void getBOYAMicSingleValue(final int vid, final int pid, final int id, final int msgId);

    private static native void BOYAMicAttributeSubscribe(final int vid, final int pid, final int id);

    private static native void getBlinkMeRxUcAttrValue(final int vid, final int pid, final int id, int msgId);

    /**
     * blinkme rxuc更新接口
     */
    private static native void setBlinkMeRxUcAttrValue(final int vid, final int pid, final int id,
                                                       int msgId, byte[] value);

    /**
     * boyaLink3Update forwards to this for known devices only.
     */
    private static native void BYLink3Update(int vid, int pid, int id, byte[] data);

    /**
     * Called only after splitJointPngFile has checked the list, the switch time, the output path
     * and every input file.
     */
    private static native void splitJointPngFile_n(String[] pngFiles, String outFile, int switchTime);

    /**
     * Public, so it can be called directly; getGroupSetPath and request_attr_path_by_name wrap it
     * with a device check.
     */
    public static native void request_attr_path_by_name_native(int vid, int pid, int id, String name);

    /**
     * TextUtils.isEmpty treats null as empty too, so a null path also skips slicing.
     */
    private static void sliceFile() {
        if (!TextUtils.isEmpty(currentUpdateFilePath)) {
            sliceFile(currentUpdateFilePath);
        }
    }

    public static int addCFDLinkNode() {
        return addCFDLinkDeviceNode();
    }

    public static void delCFDLinkNode(int vid) {
        delCFDLinkDeviceNode(vid);
    }

    /**
     * Entry point for bytes read from any transport; port is passed on unchanged. The class lock
     * lets only one packet be parsed at a time.
     */
    public static synchronized void parseCFDLinkPacket(byte[] buf, final int port) {
        parseCFDLink(buf, port);
    }

    /**
     * Must be set before createDevBootloaderMsgPacket or the no-argument sliceFile, which both
     * read the field. It is not cleared when an update ends.
     */
    public static void setCurrentUpdateFilePath(String currentUpdateFilePath) {
        CFDLinkNativeJni.currentUpdateFilePath = currentUpdateFilePath;
    }

    public static void setCurrentTranPicFilePath(String currentTranPicFilePath) {
        transPicFilePath = currentTranPicFilePath;
    }

    /**
     * Must be set before slicing starts; sendUpdateFinish sets it back to null.
     */
    public static void setCurrentUpdateDevice(CFDLinkDevice currentUpdateDevice) {
        CFDLinkNativeJni.currentUpdateDevice = currentUpdateDevice;
    }

    public static int getUpdateDeviceVid() {
        int vid = 0;
        // Each of these getters returns 0 when no update device is set, so a result of 0 cannot
        // tell a missing device from a real zero id.
        if (currentUpdateDevice != null) {
            vid = currentUpdateDevice.vid;
        }
        return vid;
    }

    public static int getUpdateDevicePid() {
        int pid = 0;
        if (currentUpdateDevice != null) {
            pid = currentUpdateDevice.pid;
        }
        return pid;
    }

    public static int getUpdateDeviceChId() {
        int chId = 0;
        if (currentUpdateDevice != null) {
            chId = currentUpdateDevice.ch_id;
        }
        return chId;
    }

    public static int getUpdateDeviceCurrentVersionCode() {
        int versionCode = 0;
        if (currentUpdateDevice != null) {
            // The major version is weighted by 255, not 256: mVersion 2 and sVersion 3 give 2 *
            // 255 + 3 = 513.
            versionCode = currentUpdateDevice.mVersion * 255 + currentUpdateDevice.sVersion;
        }
        return versionCode;
    }

    /**
     * Gate for heartBeatConnected. It is true at start and after disCFDLinkConnect, and false once
     * listeners have been told the heartbeat started. onBeatHeartStart therefore fires once per
     * connection, however many devices are added.
     */
    private static boolean getInsertDeviceInfo = true;

    /**
     * 读取字节数组
     *
     * @param payload 收到的 payload 数据
     */
    public static void onPayload(byte[] payload) {
        // Logs the length and arrival time of each payload; a null payload throws here, before it
        // reaches the manager.
        LogUtil.d(TAG, "收到 payload 长度: " + payload.length + "时间=" + System.currentTimeMillis());
        // The whole payload goes to the BoYaAiRedFileManager singleton; nothing in this class
        // keeps a reference to it.
        BoYaAiRedFileManager.INSTANCE.onPayload(payload);
    }

    /**
     * 设备离线
     *
     * @param vid vendor id
     * @param pid product id
     * @param chId 通道 id
     */
    public static void onDeviceOffline(int vid, int pid, int chId){
        // Only delegates; the listeners in statusInfos are not told here.
        DeviceManager.INSTANCE.onDeviceOffline(vid,pid,chId);
    }

    /**
     * 初始化
     *
     * @param context 应用application
     * @param type    类型
     */
    public static void init(Context context, int type) {
        // Clears any timestamp left from an earlier run, so the watcher started below cannot end
        // an update that is no longer running.
        currentUpgradeTransferFinishTime = 0l;
        sContext = context.getApplicationContext();
        sType = type;
        // Native platform setup runs first, before the watcher thread and the time receiver are
        // started.
        initCFDLPlatform();
        runCFDLinkPro();
        // Each init call replaces the receiver's callback. Every clock event then pushes the phone
        // time to the devices through DeviceManager and logs the change.
        timeChangedReceiver.setTimeChanged(() -> {
            syncPhoneTimeToDevice();
            LogUtil.e(TAG, "init: Phone system time has been changed");
        });
        IntentFilter intentFilter = new IntentFilter();
        // Because the tick action is included, the receiver's callback can run once a minute, not
        // only when the clock or the time zone changes.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);//每分钟广播一次
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // From API 34 a flag argument is passed to registerReceiver; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >=34){
            context.getApplicationContext().registerReceiver(timeChangedReceiver, intentFilter,
                    Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        }else {
            context.getApplicationContext().registerReceiver(timeChangedReceiver, intentFilter);
        }

    }

    /**
     * 初始化
     */
    static void initCFDLPlatform() {
        initPlatform();
    }

    /**
     * 启动升级传输超时监测
     */
    private static void runCFDLinkPro() {
        timeoutService.execute(() -> watchUpgradeTimeout());
    }

    private static void syncPhoneTimeToDevice() {
        DeviceManager.INSTANCE.syncPhoneTimeToDevice();
    }

    /**
     * 设置需要中断的端口，该端口的数据在 {@link #sendAck2MCU(byte[], int)} 中被过滤丢弃
     * <p>
     * {@link #NO_INTERRUPT_PORT} 表示不中断任何端口，其它值则中断相应端口的数据处理
     */
    public static void setNeedInterruptPortData(int need) {
        needInterruptPort = need;
    }

    /**
     * 将数据发送给 MCU，跳过被中断的端口
     */
    private synchronized static void sendAck2MCU(byte[] data, int port) {
        // Logs every packet as a JSON number array, for example [1,2] for the two bytes 1 and 2,
        // using a new Gson each call.
        LogUtil.e(TAG, "sendAck2MCU:-------> port=" + port + " packet=" + new Gson().toJson(data));
        // Iterates a snapshot of the sinks, so a sink added during the loop first sees the next
        // packet.
        for (SendAppDataToMcu sendAppData : sendAppDatas) {
            // Packets whose port equals needInterruptPort are dropped for every sender.
            // NO_INTERRUPT_PORT (-1) matches no port, so by default all packets go out.
            if (port != needInterruptPort) {
                sendAppData.onSend(data, port);
            }
        }
    }

    public static void addSendDataEvent(SendAppDataToMcu sendAppData) {
        sendAppDatas.add(sendAppData);
    }


    public static void removeSendDataEvent(SendAppDataToMcu sendAppData) {
        sendAppDatas.remove(sendAppData);
    }

    /**
     * Duplicates are not rejected: a listener added twice receives every callback twice.
     */
    public static void addCFDLinkDevStatusListener(CFDLinkDevStatusInfo devStatusInfo) {
        statusInfos.add(devStatusInfo);
    }

    /**
     * Removes one registration only, so a listener added twice stays registered once.
     */
    public static void unRegisterDeviceInfo(CFDLinkDevStatusInfo devStatusInfo) {
        statusInfos.remove(devStatusInfo);
    }

    /**
     * Drops every status listener, including those registered by other callers.
     */
    public static void clearDeviceInfo() {
        statusInfos.clear();
    }

    public static void addCFDLinkDevice(int vid, int pid, int ch_id, int lgFlag, int majorVersion,
                                        int subVersion, int hwVersion, int status, int protocolType,
                                        int versionCode) {
        // The manager records the device first, so the device lookups in later callbacks can find
        // it.
        DeviceManager.INSTANCE.addCFDLinkDevice(vid, pid, ch_id, lgFlag, majorVersion, subVersion
                , hwVersion, status, protocolType, versionCode);
        // Only the first device added after a connect triggers onBeatHeartStart.
        heartBeatConnected();
    }

    private static boolean checkDeviceIsInDeviceList(int vid, int pid, int id) {
        // Most public wrappers use this lookup as a guard, and silently do nothing for a device
        // the manager does not know.
        return DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null;
    }


    /**
     * 断开连接
     */
    public static void disCFDLinkConnect() {
        // Only re-arms the heartbeat gate; it neither calls destroyConnect nor removes any device.
        getInsertDeviceInfo = true;
    }


    /**
     * 推送文件到设备
     *
     * @param filePath     文件路径
     * @param pushType     目标路径
     * @param timeInterval 发送文件间隔
     */
    public static void pushFileToDevice(int vid, int pid, int id, String filePath,
                                        String pushType, int timeInterval) {
        // For an unknown device the call does nothing, and no listener is told.
        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null) {
            // Clearing the flag lets getSliceDataByIndex report progress for this push even though
            // no update device is set.
            isNotPushFile = false;
            pushFileToDevice_n(vid, pid, id, filePath, pushType, timeInterval);
        }
    }

    public static void pushPngFileToDevice(int vid, int pid, int id, String pngFilePath) {
        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null) {
            isNotPushFile = false;
            pushPngFileToDevice_n(vid, pid, id, pngFilePath);
        }
    }

    /**
     * 拼接多张 png 图片为一个文件
     *
     * @param pngFiles   png 图片路径
     * @param outFile    输出的拼接文件路径
     * @param switchTime 切换时间(秒)
     */
    public static void splitJointPngFile(String[] pngFiles, String outFile, int switchTime) {
        // Checks run in this order: the list, the switch time, the output path, then each input.
        // The output file is created before the inputs are checked, so a bad input can leave a new
        // empty output file behind.
        if (pngFiles == null || pngFiles.length == 0) {
            throw new RuntimeException("list png file must not null or empty");
        }
        // Only the upper bound is checked; 255 is the largest value one unsigned byte holds.
        if (switchTime > 255) {
            throw new RuntimeException("切换时间不能超过255秒");
        }
        if (TextUtils.isEmpty(outFile)) {
            throw new RuntimeException("拼接文件不能为空");
        }
        File file = new File(outFile);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each input must be a non-empty path to an existing file. The first failing entry throws
        // and stops the call before the native merge.
        for (String pngFile : pngFiles) {
            if (TextUtils.isEmpty(pngFile)) {
                throw new RuntimeException("输出拼接文件路径不能为空");
            }
            if (!new File(pngFile).exists()) {
                throw new RuntimeException("输出拼接文件需要真实存在");
            }
        }
        splitJointPngFile_n(pngFiles, outFile, switchTime);
    }

    /**
     * 链路层透传发送 msgPacket
     */
    public static void sendTTRMsgPacket(int vid, int pid, int id, byte[] data) {
        // No device-list check here, unlike sendPayloadToDevice below.
        sendTTRMsgPacketn(vid, pid, id, data);
    }

    public static void sendPayloadToDevice(int vid, int pid, int id, int type, byte[] data) {
        // Payloads for unknown devices are dropped without any error or callback.
        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null) {
            payloadToDevice(vid, pid, id, type, data);
        }
    }

    public static void sendKeyValueRequestToMcu(int vid, int pid, int ch_id, int offset, int time, int key_state) {
        // The wrapper adds the device check that a direct call to the public native method skips.
        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, ch_id) != null) {
            sendKeyValueRequestToMcun(vid, pid, ch_id, offset, time, key_state);
        }
    }

    public static void sendKeyValueEventCb(int vid, int pid, int id, int keyValue) {
        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null) {
            // Each listener gets the key event in registration order; events for unknown devices
            // are dropped.
            for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                devStatusInfo.onSendKeyDownEventCb(vid, pid, id, keyValue);
            }
        }
    }

    /**
     * 获取系统版本号
     */
    public static void createDeviceSysVerMsgPacket(int vid, int pid, int id) {
        createDeviceSysVerMsgPacketn(vid, pid, id);
    }

    public static void createDeviceNameMsgPacket(int vid, int pid, int id) {
        createDeviceNameMsgPacketn(vid, pid, id);
    }

    /**
     * 请求设备描述
     */
    public static void requestDeviceDescribe(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Sent only while isDeviceInfoAttrs is 1. updateDeviceDescribe sets it to 0 when a
            // description reply arrives, so later calls stop asking.
            if (device.isDeviceInfoAttrs == 1) {
                requestDeviceDescriben(vid, pid, id);
            }
        }
    }

    /**
     * 获得总属性，写入map中
     */
    public static void getAttrsValue(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Sent only while isNeedGetAttrs is 1; getRootAttrValues sets it to 0 when a full
            // description is parsed.
            if (device.isNeedGetAttrs == 1) {
                getAttrValue(vid, pid, id);
            }
        }
    }

    /**
     * 读取属性值
     */
    public static void readAttrValues(int vid, int pid, int id) {
        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null) {
            readAttrValue(vid, pid, id);
        }
    }

    public static void subscribeDeviceAttr(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Sent only while the device's subscribeDeviceAttr is 1. subscribeDeviceAttrCb2 with
            // status 0 and updateBoyaSubscriptionAttrs with ack 0 set it to 0.
            if (device.subscribeDeviceAttr == 1) {
                subscribeAttrs(vid, pid, id);
            }
        }
    }

    /**
     * 获取设备名称
     */
    public static void getDeviceAliasName(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            getDeviceAliasName_n(vid, pid, id);
            // Tag 0 marks the coming alias reply as a read. updateCFDLinkDeviceAliasName then
            // tells no listener and clears isDeviceAliasAttrs.
            device.aliasStateTag = 0;
        }
    }

    public static void getDeviceAttrLanguageEntry(int vid, int pid, int id, boolean flag) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null && device.missingAttribute() == 2) {
            getDeviceAttrLanguageEntry_n(vid, pid, id);
        }
    }

    public static void getDeviceAttrLanguageEntry(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null && device.missingAttribute() == 2) {
            getDeviceAttrLanguageEntry_n(vid, pid, id);
        }
    }

    public static void updateDeviceAttrLanguageEntry(int vid, int pid, int id, String languageEntry) {
        LogUtil.e(TAG, "updateDeviceAttrLanguageEntry: vid = " + vid + "pid= " + pid + "ch_id= " + id
                + " language_entry= " + languageEntry);
        DeviceManager manager = DeviceManager.INSTANCE;
        CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // The entry is stored through the manager before isLanguageEntryAttrs is cleared; an
            // unknown device changes nothing.
            manager.updateDeviceLanguageEntry(vid, pid, id, languageEntry);
            device.isLanguageEntryAttrs = 0;
        }
    }

    public static void setCFDLinkDeviceAttr(int vid, int pid, int id, byte[] path, String value) {
        LogUtil.e(TAG, "setCFDLinkDeviceAttr: setValue: vid= " + vid + " pid= " + pid
                + " ch_id= " + id + " path= " + Arrays.toString(path) + " value= " + value);
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // The value is sent as a string, with the device's characterEncoding alongside;
            // unknown devices are ignored.
            setDeviceAttr(vid, pid, id, path, value, device.characterEncoding);
        }
    }

    public static void setDeviceAttrsCallback(int vid, int pid, int id, int errorCode, byte[] path) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            DeviceAttribute deviceAttribute = null;
            // Each map in getDeviceAttributesByPath is keyed by Arrays.toString of a path, so path
            // {1, 2, 0, 0} is looked up as "[1, 2, 0, 0]". The attribute's own path is compared
            // once more before it is accepted.
            for (HashMap<String, DeviceAttribute> hashMap : device.getDeviceAttributesByPath()) {
                DeviceAttribute attribute = hashMap.get(Arrays.toString(path));
                if (attribute != null && Arrays.toString(attribute.getPath()).equals(Arrays.toString(path))) {
                    deviceAttribute = attribute;
                    break;
                }
            }
            // A path with no stored attribute produces no callback to anyone.
            if (deviceAttribute == null) {
                return;
            }
            for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                // Results for JLStatus, SyncTime and Group Set are kept from listeners; for every
                // other attribute, each listener gets the errorCode.
                if (!deviceAttribute.getName().equals("JLStatus") && !deviceAttribute.getName().equals("SyncTime")
                        && !deviceAttribute.getName().equals("Group Set")) {
                    devStatusInfo.onSetAttrsCb(vid, pid, id, path, errorCode);
                    continue;
                }
                LogUtil.e(TAG, "setDeviceAttrsCallback:  deviceAttribute attrName= " + deviceAttribute.getName()
                        + "deviceAttribute value= " + deviceAttribute.getValue());
                // The message is posted inside the listener loop. With three listeners, three
                // messages with arg1 2 reach sHandler; with none, no message is sent. sHandler
                // shows nothing for arg1 2.
                if (sType == 1 && deviceAttribute.getName().equals("SyncTime")) {
                    Message message = Message.obtain();
                    message.arg1 = 2;
                    sHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * 设置端口号
     */
    public static void setConnectPort(int vid, int pid, int id, int port) {
        // Forwarded without a device-list check.
        setPort(vid, pid, id, port);
    }

    /**
     * 获取DFU文件具体细节
     *
     * @param filePath 文件路径
     */
    private static void getDfuInfo(String filePath) {
        getDfuFileTitleInfo(filePath);
    }

    /**
     * 切片升级文件
     */
    public static void sliceFile(String filePath) {
        // Without an update device nothing is sliced and no listener is told.
        if (currentUpdateDevice == null) {
            return;
        }
        // The slice size comes from the native side, based on the device's ability, requested
        // slice size and alignment.
        int sliceSize = getSliceSize(currentUpdateDevice.ability, currentUpdateDevice.requestSliceSize,
                currentUpdateDevice.requestSliceAlignSize);
        sliceFileByC(currentUpdateDevice.vid, currentUpdateDevice.pid, currentUpdateDevice.ch_id, sliceSize,
                filePath);
        // After slicing, each progress listener gets onStart. getSliceDataByIndex calls onStart
        // again through onUpgradeStart when slice 0 is requested, so a listener can see it twice
        // in one update.
        for (DeviceUpdateProgress progress : onProgressCallBacks) {
            progress.onStart();
        }
    }

    /**
     * 更新设备版本号
     */
    private static void updateCFDLinkDeviceVersionCode(int vid, int pid, int id, int
            majorVersion, int subVersion, int hwVersion, int status) {
        DeviceManager manager = DeviceManager.INSTANCE;
        CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // The version is stored through the manager, then isDeviceVersionAttrs is cleared to
            // mark the version as received.
            manager.updateCDLinkDeviceVersionCode(vid, pid, id, majorVersion, subVersion, hwVersion,
                    status);
            device.isDeviceVersionAttrs = 0;
        }
    }

    private static void updateCFDLinkDeviceName(String name, int vid, int pid, int id) {
        // Any exception from the manager is swallowed. Since the flag reset comes after the
        // update, a failed update leaves isDeviceNameAttrs unchanged.
        try {
            DeviceManager manager = DeviceManager.INSTANCE;
            CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                manager.updateCDLinkDeviceName(vid, pid, id, name);
                device.isDeviceNameAttrs = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 更新设备名称
     */
    public static void updateCFDLinkDeviceAliasName(String name, int vid, int pid, int id, int
            status) {
        try {
            DeviceManager manager = DeviceManager.INSTANCE;
            CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                //只有错误码为0的时候，才修改数据源
                if (status == 0) {
                    manager.updateDeviceAliasName(vid, pid, id, name);
                }
                //有这给步骤设置，是为了区分主动调用和被动调用
                if (device.aliasStateTag == 1) {
                    // After a set (tag 1), every listener gets the reply, including a non-zero
                    // status and the name. The tag stays 1, so later alias replies are also
                    // reported until getDeviceAliasName sets it back to 0.
                    for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                        devStatusInfo.updateDeviceAliasCb(vid, pid, id, status, name);
                    }
                }
                // After a read (tag 0), the alias is marked as received and listeners are not
                // told.
                if (device.aliasStateTag == 0) {
                    device.isDeviceAliasAttrs = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    private static void updateCFDLinkDeviceReqSliceSize(int requestSliceSize, int
            requestSliceAlignSize) {
        // Reads currentUpdateDevice without a check, so it may only run while an update device is
        // set.
        DeviceManager.INSTANCE.updateCFDLinkDeviceRequestSliceSize(currentUpdateDevice.vid,
                currentUpdateDevice.pid, currentUpdateDevice.ch_id, requestSliceSize,
                requestSliceAlignSize);
    }

    /**
     * 心跳包
     */
    public static void createAHeartBeatPacket() {
        createAHeartBeatPacketn();
    }

    public static int calculateHeartbeatLong(int value) {
        return calculateHeartbeatLong_n(value);
    }

    public static void heartBeatConnected(){
        // Listeners are told only on the first call after start or after disCFDLinkConnect, and
        // each receives the value 1.
        if (getInsertDeviceInfo) {
            for (CFDLinkDevStatusInfo info : statusInfos) {
                info.onBeatHeartStart(1);
            }
            // 心跳操作已经启动，避免重复操作
            getInsertDeviceInfo = false;
        }
    }

    /**
     * 格式化字符串
     */
    public static String formatSpaceStr(String path) {
        // Null and empty paths return null without reaching native code.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return formatSpace(path);
    }

    /**
     * 检查固件是否支持
     */
    public static Boolean checkDfuFile(final int pid, final int vid, String path) {
        // True only when the native check returns exactly 0; any other code, negative or positive,
        // gives false.
        return check_dfu_file(pid, vid, path) == 0;
    }

    /**
     * 设置蓝牙连接类型
     *
     * @param type
     */
    public static void setBleConnectType(int type) {
        setBleConnectType_n(type);
    }

    /**
     * 设置 HID MFi 连接类型
     *
     * @param type
     */
    public static void setHidMFiConnectType(int type) {
        setHidMFiConnectType_n(type);
    }

    public static int blinkMeCanRecUpdateData(byte[] firmwareUpdateMsg) {
        // Arrays of 0 to 3 bytes are forwarded. Null or longer arrays return -1 without a native
        // call, so a 4-byte message gives -1.
        if (firmwareUpdateMsg != null && firmwareUpdateMsg.length <= 3) {
            return blinkMeCanRecUpdateData_n(firmwareUpdateMsg);
        }
        return -1;
    }

    /**
     * 合并或拆分 GLink 固件
     */
    public static int gainGLinkDfuInfo(int vid, int pid, int id, String GLinkRx,
                                       String GLinkTx, String outFile, int[] pidVid) {

        // Stays 1 in three cases: the device is unknown; both paths are empty, so ability stays 0
        // and no switch case matches; or any given file is missing or unreadable.
        int result = 1;
        boolean isInDeviceList = checkDeviceIsInDeviceList(vid, pid, id);
        if (isInDeviceList) {
            int ability = 0;
            /*
             * 1:gLink.rx和gLink.tx 都存在的合并升级
             *
             * 2:只升级RX
             *
             * 3:只升级TX
             */
            if (!TextUtils.isEmpty(GLinkRx) && !TextUtils.isEmpty(GLinkTx)) {
                // With both paths given, each file must exist and be readable by
                // FileUtils.getBytesByFile before the merge is tried; the bytes read are only
                // checked for null.
                ability = 1;
                LogUtil.e("CFDLinkNativeJni", "-------------->start gainDfuApartInfo 只升级tX");
                if (TextUtils.isEmpty(GLinkTx)) {
                    return 1;
                } else {
                    File file = new File(GLinkTx);
                    if (!file.exists()) {
                        return 1;
                    } else {
                        LogUtil.e("CFDLinkNativeJni", "-------------->start gainDfuApartInfo 只升级tX");
                        byte[] bytesByFile = FileUtils.getBytesByFile(GLinkTx);
                        if (bytesByFile == null) {
                            return 1;
                        }
                    }
                }

                LogUtil.e("CFDLinkNativeJni", "-------------->start gainDfuApartInfo 只升级RX");
                if (TextUtils.isEmpty(GLinkRx)) {
                    return 1;
                } else {
                    File file = new File(GLinkRx);
                    if (!file.exists()) {
                        return 1;
                    } else {
                        byte[] bytesByFile = FileUtils.getBytesByFile(GLinkRx);
                        if (bytesByFile == null) {
                            return 1;
                        }
                    }
                }
            } else if (TextUtils.isEmpty(GLinkRx) && !TextUtils.isEmpty(GLinkTx)) {
                // With only TX given, the same existence and read checks apply to the TX file
                // alone.
                ability = 3;
                LogUtil.e("CFDLinkNativeJni", "-------------->start gainDfuApartInfo 只升级tX");
                if (TextUtils.isEmpty(GLinkTx)) {
                    return 1;
                } else {
                    File file = new File(GLinkTx);
                    if (!file.exists()) {
                        return 1;
                    } else {
                        byte[] bytesByFile = FileUtils.getBytesByFile(GLinkTx);
                        if (bytesByFile == null) {
                            return 1;
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(GLinkRx) && TextUtils.isEmpty(GLinkTx)) {
                // With only RX given, the same checks apply to the RX file alone.
                ability = 2;
                LogUtil.e("CFDLinkNativeJni", "-------------->start gainDfuApartInfo 只升级RX");
                if (TextUtils.isEmpty(GLinkRx)) {
                    return 1;
                } else {
                    File file = new File(GLinkRx);
                    if (!file.exists()) {
                        return 1;
                    } else {
                        byte[] bytesByFile = FileUtils.getBytesByFile(GLinkRx);
                        if (bytesByFile == null) {
                            return 1;
                        }
                    }
                }
            }

            switch (ability) {
                case 1:
                    // Merges RX and TX into outFile. If outFile is then missing or unreadable, RX
                    // alone is split with ability 2 as a fallback, and a native result of 1 from
                    // that split becomes 3.
                    result = dfuMergeInfo(GLinkRx, GLinkTx, ability, outFile);
                    if (!new File(outFile).exists() || FileUtils.getBytesByFile(outFile) == null) {
                        result = dfuApartInfo(GLinkRx, 2, outFile, pidVid);
                        if (result == 1) {
                            result = 3;
                        }
                    }
                    break;
                case 2:
                    // A native result of 1 is reported as 3 for an RX split and as 4 for a TX
                    // split, so the caller can tell which file it came from; other results pass
                    // through unchanged.
                    result = dfuApartInfo(GLinkRx, ability, outFile, pidVid);
                    if (result == 1) {
                        result = 3;
                    }
                    break;
                case 3:
                    result = dfuApartInfo(GLinkTx, ability, outFile, pidVid);
                    if (result == 1) {
                        result = 4;
                    }
                    break;
            }
        }
        return result;
    }


    /**
     * 当前时间毫秒数
     */
    public static long gainTimeMill() {
        return System.currentTimeMillis();
    }


    public static int getSliceSize(int ability, int sliceSize, int sliceAlignSize) {
        return getSliceSizen(ability, sliceSize, sliceAlignSize);
    }


    public static void getSliceDataByIndex(int index, final int totalSliceSize) {
        // Slice 0 starts the timing that is logged at the last slice.
        if (index == 0) {
            currentTime = System.currentTimeMillis();
        }
        LogUtil.e(TAG, "getSliceDataByIndex: cfdlinkJNI-->index= " + index + " totalSliceSize= "
                + totalSliceSize + " isNotPushFile= " + isNotPushFile);
        // Reports are dropped only when no update device is set and a bootloader request has set
        // isNotPushFile. File pushes clear the flag, so their progress is reported without an
        // update device.
        if (currentUpdateDevice == null) {
            if (isNotPushFile) {
                return;
            }
        }
        // Each slice refreshes the timestamp that watchUpgradeTimeout compares against. For slice
        // 0, onUpgradeStart sets it back to 0 right after, so the watcher stays idle until slice 1
        // arrives.
        currentUpgradeTransferFinishTime = System.currentTimeMillis();
        if (onProgressCallBacks != null) {
            if (index == 0) {
                onUpgradeStart();
            }
            nf.setMaximumFractionDigits(2);
            for (DeviceUpdateProgress progress : onProgressCallBacks) {
                // The last slice, index == totalSliceSize - 1, always reports "0.99". Only
                // onUpgradeFinish reports "1", so listeners see 1 only after a successful finish.
                if (index == totalSliceSize - 1) {
                    progress.onDeviceUpdateProgress(index, totalSliceSize, "0.99");
                } else {
                    // A total of 0 reports "0" instead of dividing by zero; in that case the
                    // last-slice branch above is taken only for index -1.
                    if (totalSliceSize == 0) {
                        progress.onDeviceUpdateProgress(index, totalSliceSize, "0");
                        continue;
                    }
                    // Progress is (index + 1) / total, rounded to two digits. Index 23 of 100
                    // gives "0.24". Index 298 of 300 gives 0.9967, which rounds to "1" and is
                    // reported as "0.99" instead.
                    if (nf.format((index * 1.0 + 1) / totalSliceSize).equals("1")) {
                        progress.onDeviceUpdateProgress(index, totalSliceSize, "0.99");
                    } else {
                        progress.onDeviceUpdateProgress(index, totalSliceSize,
                                nf.format((index * 1.0 + 1) / totalSliceSize));
                    }

                }
            }
            LogUtil.e(TAG, "getSliceDataByIndex: ------------index= " + index + " totalSliceSize= "
                    + totalSliceSize);
            // At the last slice the total time is logged and isNotPushFile is cleared, so later
            // reports pass the check above even without an update device.
            if (index == totalSliceSize - 1) {
                long end = System.currentTimeMillis();
                LogUtil.e(TAG, "CFDLink finish file transfer total time= " + (end - currentTime));
                isNotPushFile = false;
            }
        }
    }

    public static void sendUpdateFinish(int status) {
        // The port filter, the update device and the watcher are reset before any listener runs,
        // so a listener may start the next update from its callback.
        needInterruptPort = NO_INTERRUPT_PORT;
        currentUpdateDevice = null;
        currentUpgradeTransferFinishTime = 0l;
        for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
            devStatusInfo.updateFirmwareStatus(status);
            // onUpgradeFinish runs inside the status loop. With two status listeners, every
            // progress listener gets "1" twice; with none, it never gets "1".
            if (status == 0) {
                onUpgradeFinish();
            }
        }
    }

    /**
     * 更新群组
     */
    private static void updateBoyaGroupSetAttrs(int vid, int pid, int id, int status, int
            groupSet) {

        // The group is stored only for a known device and status 0; any other status leaves
        // bmGroup unchanged.
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            if (status == 0) {
                CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
                device.bmGroup = groupSet;
            }
        }
    }

    public static void updateBoyaSubscriptionAttrs(int vid, int pid, int id, int ack) {
        LogUtil.e(TAG, "updateBoyaSubscriptionAttrs:  ack= " + ack);
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        // Only a successful ack clears the flag, so subscribeDeviceAttr and BoyaMicDeviceDescribe
        // keep sending while acks fail.
        if (device != null && ack == 0 && device.subscribeDeviceAttr != 0) {
            device.subscribeDeviceAttr = 0;
        }
    }

    /**
     * Both group-set methods send the same native request and differ only in name.
     */
    public static void getAndSetBlinkM1GroupSet(int vid, int pid, int id, int msgId, int value) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            setAndGetBoyaMicGroupSetAttrValue(vid, pid, id, msgId, value);
        }
    }

    public static void getAndSetBoyaMicGroupSet(int vid, int pid, int id, int msgId, int value) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            setAndGetBoyaMicGroupSetAttrValue(vid, pid, id, msgId, value);
        }
    }

    public static void getBOYAMicAllValueAttr(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        // Sent only while isNeedGetAttrs is 1, like getAttrsValue.
        if (device != null && device.isNeedGetAttrs == 1) {
            getBOYAMicAllValue(vid, pid, id);
        }
    }

    public static void getBOYAMicSingleValueAttr(int vid, int pid, int id, int msgId) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBOYAMicSingleValue(vid, pid, id, msgId);
        }
    }

    public static void setBOYAMicSingleValueAttr(int vid, int pid, int id, int msgId, int value) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            // Logs the msgId and value before sending; unknown devices are skipped without a log.
            LogUtil.e(TAG, "setBOYAMicSingleValueAttr:  msgId= " + msgId + " value= " + value);
            setBOYAMicSingleValue(vid, pid, id, msgId, value);
        }
    }

    public static void setBOYAMicByteArrValueAttr(int vid, int pid, int id, int msgId, byte[] value) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            LogUtil.e(TAG, "setBOYAMicSingleValueAttr:  msgId= " + msgId + " value= " + new Gson().toJson(value));
            setBOYAMicByteArrValue(vid, pid, id, msgId, value);
        }
    }

    public static void updateSimpleBoyaAttrs(int vid, int pid, int id, int attrId,
                                             int attrType, int errorType, int reserved1,
                                             int reserved2, byte[] value) {
        // Null and empty values are dropped first, which keeps every value[0] read below in range.
        if (value == null) {
            return;
        }
        if (value.length == 0) {
            return;
        }

        LogUtil.e(TAG, "updateSimpleBoyaAttrs:  vid= " + vid + "   pid= " + pid
                + "   ch_id= " + id + "   attrId= " + attrId + "   value= "
                + new Gson().toJson(value));

        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            DeviceManager manager = DeviceManager.INSTANCE;
            CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                // While attributes are still needed, the manager updates that state from attrType.
                if (device.isNeedGetAttrs == 1) {
                    manager.updateIsNeedGetAttrs(vid, pid, id, attrType);
                }

                // Dispatch goes by the device's runtime class and the first matching branch wins.
                // A device type that extends one tested earlier therefore gets only the earlier
                // handling.
                if (device instanceof BoYaMicDevice) {
                    BoYaAttrId.INSTANCE.combineBoYaMicDeviceAttribute(attrId, device, value);
                } else if (device instanceof WiTalkFPDevice) {
                    // Single-byte attributes store value[0]. Multi-byte ones store the array
                    // itself, so a later change to that array shows in the device field.
                    switch (attrId) {

                        case WiTalkNightAttrId.fpSta:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpSta value= " + value[0]);
                            ((WiTalkFPDevice) device).fpSta = value[0];
                            break;
                        case WiTalkNightAttrId.fpCharging:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpCharging value= " + value[0]);
                            ((WiTalkFPDevice) device).fpCharging = value[0];
                            break;
                        case WiTalkNightAttrId.ppMaxNum:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppMaxNum value= " + value[0]);
                            ((WiTalkFPDevice) device).ppMaxNum = value[0];
                            break;
                        case WiTalkNightAttrId.ppPairNum:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppPairNum value= " + value[0]);
                            ((WiTalkFPDevice) device).ppPairNum = value[0];
                            break;
                        case WiTalkNightAttrId.ppNetWorkStatus:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppNetWorkStatus value.length= " + value.length);
                            ((WiTalkFPDevice) device).ppNetWorkStatus = value;
                            break;
                        case WiTalkNightAttrId.fpMute:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpMute value= " + value[0]);
                            ((WiTalkFPDevice) device).fpMute = value[0];
                            break;
                        case WiTalkNightAttrId.fpCodeMatching:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpCodeMatching value= " + value[0]);
                            ((WiTalkFPDevice) device).fpCodeMatching = value[0];
                            break;
                        case WiTalkNightAttrId.fpCodeClearing:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpCodeClearing value= " + value[0]);
                            ((WiTalkFPDevice) device).fpCodeClearing = value[0];
                            break;
                        case WiTalkNightAttrId.DECTFrequencyBand:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpDECTFrequencyBand value= " + value[0]);
                            ((WiTalkFPDevice) device).fpDECTFrequencyBand = value[0];
                            break;
                        case WiTalkNightAttrId.fpConferenceMuteControl:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpConferenceMuteControl value.length= " + value.length);
                            ((WiTalkFPDevice) device).fpConferenceMuteControl = value;
                            break;
                        case WiTalkNightAttrId.fpBroadcast:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpBroadcast value= " + value[0]);
                            ((WiTalkFPDevice) device).fpBroadcast = value[0];
                            break;
                        case WiTalkNightAttrId.fpMCUVersion:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpMCUVersion value.length= " + value.length);
                            ((WiTalkFPDevice) device).fpMCUVersion = value;
                            break;
                        case WiTalkNightAttrId.fpAvdOrTeLinkVersion:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpAvdOrTeLinkVersion value.length= " + value.length);
                            ((WiTalkFPDevice) device).fpAvdOrTeLinkVersion = value;
                            break;
                        case WiTalkNightAttrId.fpVoicePackVersion:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: fpVoicePackVersion value.length= " + value.length);
                            ((WiTalkFPDevice) device).fpVoicePackVersion = value;
                            break;
                        case WiTalkNightAttrId.fpToSlaveUpgrade:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: FpToSlaveUpgradeStatus value.length= " + value.length);
                            ((WiTalkFPDevice) device).FpToSlaveUpgradeStatus = value[0];
                            break;
                        case WiTalkNightAttrId.ppMicMuteControl:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppMicMuteControl value.length= " + value.length);
                            ((WiTalkFPDevice) device).ppMicMuteControl = value;
                            break;
                        case WiTalkNightAttrId.fpUpgradeProgress:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppMicMuteControl value.length= " + value.length);
                            ((WiTalkFPDevice) device).fpUpgradeProgress = value[0];
                            break;
                        case WiTalkNightAttrId.fpIsBelongPPConnect:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppMicMuteControl value.length= " + value.length);
                            ((WiTalkFPDevice) device).fpIsBelongPPConnect = value[0];
                            break;
                        default:
                            break;
                    }
                } else if (device instanceof WiTalkPPDevice) {
                    // The PP device reuses the ids fpMute, fpCodeMatching and DECTFrequencyBand
                    // for its own mute, code-matching and band fields.
                    switch (attrId) {
                        case WiTalkNightAttrId.ppSta:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppSta value= " + value[0]);
                            ((WiTalkPPDevice) device).ppSta = value[0];
                            break;
                        case WiTalkNightAttrId.ppCharging:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppCharging value= " + value[0]);
                            ((WiTalkPPDevice) device).ppCharging = value[0];
                            break;
                        case WiTalkNightAttrId.ppMCUVersion:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppMCUVersion value= " + value[0]);
                            ((WiTalkPPDevice) device).ppMCUVersion = value;
                            break;
                        case WiTalkNightAttrId.ppAvdOrTeLinkVersion:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppAvdOrTeLinkVersion value= " + value[0]);
                            ((WiTalkPPDevice) device).ppAvdOrTeLinkVersion = value;
                            break;
                        case WiTalkNightAttrId.ppVoicePackVersion:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppVoicePackVersion value= " + value[0]);
                            ((WiTalkPPDevice) device).ppVoicePackVersion = value;
                            break;
                        case WiTalkNightAttrId.ppUpgradeProgress:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppUpgradeProgress value= " + value[0]);
                            ((WiTalkPPDevice) device).ppUpgradeProgress = value[0];
                            break;
                        case WiTalkNightAttrId.fpMute:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppMute value= " + value[0]);
                            ((WiTalkPPDevice) device).ppMute = value[0];
                            break;
                        case WiTalkNightAttrId.DECTFrequencyBand:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppDECTFrequencyBand value= " + value[0]);
                            ((WiTalkPPDevice) device).ppDECTFrequencyBand = value[0];
                            break;
                        case WiTalkNightAttrId.fpCodeMatching:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppCodeMatching value= " + value[0]);
                            ((WiTalkPPDevice) device).ppCodeMatching = value[0];
                            break;
                        case WiTalkNightAttrId.ppSingleNetWorkStatus:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: ppNetWorkStatus value.length= " + value.length);
                            ((WiTalkPPDevice) device).ppNetWorkStatus = value;
                            break;
                        default:
                            break;
                    }
                } else if (device instanceof BlinkM1Device) {
                    // Each BlinkM1 case stores only value[0]. Ids not listed are ignored here but
                    // still reach the listeners below.
                    switch (attrId) {

                        case BlinkM1AttrId.M1TX1GAIN:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 gian value= " + value[0]);
                            ((BlinkM1Device) device).tx1Gain = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1AUTOGAIN:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 autogian value= " + value[0]);
                            ((BlinkM1Device) device).tx1AutoGain = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1MUTEMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 mute value= " + value[0]);
                            ((BlinkM1Device) device).tx1Mute = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1EQADJUST:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 eq adjust value= " + value[0]);
                            ((BlinkM1Device) device).tx1EqAdjust = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1LIMITER:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 limiter value= " + value[0]);
                            ((BlinkM1Device) device).tx1Limiter = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1INPUTMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 input value= " + value[0]);
                            ((BlinkM1Device) device).tx1InputMode = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1STA:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 sta value= " + value[0]);
                            ((BlinkM1Device) device).tx1Sta = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1CHARGING:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 charging value= " + value[0]);
                            ((BlinkM1Device) device).tx1Charging = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1SIGNAL:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 tx1Signal value= " + value[0]);
                            ((BlinkM1Device) device).tx1Signal = value[0];
                            break;
                        case BlinkM1AttrId.M1TX1LOWCUT:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx1 tx1LowCut value= " + value[0]);
                            ((BlinkM1Device) device).tx1LowCut = value[0];
                            break;

                        case BlinkM1AttrId.M1TX2GAIN:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 gain value= " + value[0]);
                            ((BlinkM1Device) device).tx2Gain = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2AUTOGIAN:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 autogain value= " + value[0]);
                            ((BlinkM1Device) device).tx2AutoGain = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2MUTEMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 mute value= " + value[0]);
                            ((BlinkM1Device) device).tx2Mute = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2EQADJUST:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 eq adjust value= " + value[0]);
                            ((BlinkM1Device) device).tx2EqAdjust = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2LIMITER:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 limiter value= " + value[0]);
                            ((BlinkM1Device) device).tx2Limiter = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2INPUTMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 input value= " + value[0]);
                            ((BlinkM1Device) device).tx2InputMode = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2STA:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 sta value= " + value[0]);
                            ((BlinkM1Device) device).tx2Sta = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2CHARGING:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 charging value= " + value[0]);
                            ((BlinkM1Device) device).tx2Charging = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2SIGNAL:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 tx2Signal value= " + value[0]);
                            ((BlinkM1Device) device).tx2Signal = value[0];
                            break;
                        case BlinkM1AttrId.M1TX2LOWCUT:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1tx2 tx2LowCut value= " + value[0]);
                            ((BlinkM1Device) device).tx2LowCut = value[0];
                            break;


                        case BlinkM1AttrId.M1RXGAIN:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx gain value= " + value[0]);
                            ((BlinkM1Device) device).rxGain = value[0];
                            break;
                        case BlinkM1AttrId.M1RXREDUCTIONMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx reduction value= " + value[0]);
                            ((BlinkM1Device) device).reductionNoise = value[0];
                            break;
                        case BlinkM1AttrId.M1CAHNNELMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx channel value= " + value[0]);
                            ((BlinkM1Device) device).channelMode = value[0];
                            break;
                        case BlinkM1AttrId.M1PUTOUTSIDE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx speaker value= " + value[0]);
                            ((BlinkM1Device) device).openSpeaker = value[0];
                            break;
                        case BlinkM1AttrId.RXSTA:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx sta value= " + value[0]);
                            ((BlinkM1Device) device).rxSta = value[0];
                            break;
                        case BlinkM1AttrId.RXCHARGING:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx charging value= " + value[0]);
                            ((BlinkM1Device) device).rxCharging = value[0];
                            break;

                        case BlinkM1AttrId.RXSAFETYTRACK:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx rxSafetyStrack value= " + value[0]);
                            ((BlinkM1Device) device).rxSafetyStrack = value[0];
                            break;
                        case BlinkM1AttrId.RXLOWCUT:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx rxLowCut value= " + value[0]);
                            ((BlinkM1Device) device).rxLowCut = value[0];
                            break;
                        case BlinkM1AttrId.RXTONEMODE:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx rxToneMode value= " + value[0]);
                            ((BlinkM1Device) device).rxToneMode = value[0];
                            break;
                        case BlinkM1AttrId.M1UPDATEPROGRESS:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx m1UpdateProgress value= " + value[0]);
                            ((BlinkM1Device) device).m1UpdateProgress = value[0];
                            break;
                        case BlinkM1AttrId.M1UPDATESTATUS:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx m1UpdateStatus value= " + value[0]);
                            ((BlinkM1Device) device).m1UpdateStatus = value[0];
                            break;
                        case BlinkM1AttrId.M1UPDATETAKETIME:
                            LogUtil.e(TAG, "updateSimpleBoyaAttrs: m1Rx m1UpdateTakeTime value= " + value[0]);
                            ((BlinkM1Device) device).m1UpdateTakeTime = value[0];
                            break;
                        default:
                            break;
                    }
                } else if (device instanceof GLinkRxDevice) {
                    // These device types hand the id, the device and the raw bytes to their own
                    // attribute-id helper, which decides how to store them.
                    GLinkAttrId.INSTANCE.combineGLinkDeviceAttribute(attrId, device, value);
                } else if (device instanceof BoYaMic2Device) {
                    BoYaMic2AttrId.INSTANCE.combineBoYaMic2DeviceAttribute(attrId, device, value);
                } else if (device instanceof OMic2Device) {
                    OMic2AttrId.INSTANCE.combineOMic2DeviceAttribute(attrId, device, value);
                } else if (device instanceof BoYaMagicDevice) {
                    BoYaMagicAttrId.INSTANCE.combineBoyaMagicDeviceAttribute(attrId, device, value);
                } else if (device instanceof MM1AiDevice) {
                    MM1AiAttrId.INSTANCE.combineMM1AiDeviceAttribute(attrId, device, value);
                } else if (device instanceof WiTalkNeoFpDevice){
                    WiTalkNightNeoAttrId.INSTANCE.fpTalk9NeoDeviceAttribute(attrId, device, value);
                } else if (device instanceof WiTalkNeoPPDevice){
                    WiTalkNightNeoAttrId.INSTANCE.ppTalk9NeoDeviceAttribute(attrId, device, value);
                } else if (device instanceof BoYaMiniProDevice) {
                    BoYaMiniProAttrId.INSTANCE.combineBoyaMiniProDeviceAttribute(attrId, device, value);
                } else if (device instanceof BoYaAiRecDevice) {
                    BoYaAiRecAttrId.INSTANCE.combineBoYaAiRecDeviceAttribute(attrId, device, value);
                }else if (device instanceof BoYaMiniXDevice) {
                    BoYaMiniXAttrId.INSTANCE.combineBoyaMiniXDeviceAttribute(attrId, device, value);
                } else if (device instanceof BoyaNotraSoloAttributesBean) {
                    BoyaNotraSoloAttrId.INSTANCE.combineBoyaNeuraDeviceAttribute(attrId, device, value);
                }

                // Every listener gets the raw reply after the device is updated, whatever the
                // device type, even for ids that no branch handled.
                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                    devStatusInfo.customWriteBoyaCommandCallBack(vid, pid, id, attrId,
                            attrType, errorType, reserved1, reserved2, value);
                }

            }
        }
    }

    /**
     * Count of consecutive failures for trySendMsgId; see updateSimpleBoyaAttrsFail.
     */
    private static int trySendCount = 0;
    /**
     * Last attrId that failed. It starts at 0xffffff9c, so the first failure of any other id
     * counts as a new id and is not added to the count.
     */
    private static int trySendMsgId = 0xffffff9c;
    /**
     * Limit on tryTime in the bootloader retry loop.
     */
    private static int BOOT_LOADER_TRY_MAX = 10;
    /**
     * Attempt counter of the bootloader loop. It is reset to 1 per request and raised before each
     * attempt, so attempts run with tryTime 2 to 10: at most nine native calls, about one second
     * apart.
     */
    private static int tryTime = 1;


    public static void updateSimpleBoyaAttrsFail(int vid, int pid, int id, int msgId,
                                                 int attrId, int result, int resultType) {
        //暂时只支持单个设备查询的过程
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            if (result != 0) {
                if (trySendMsgId == attrId) {
                    // The retry budget is counted per attrId. The first failure of a new attrId only
                    // records it and re-requests. Each further consecutive failure of that same
                    // attrId adds one to trySendCount. With the count at 6, the next failure resets
                    // it and gives up. So one attrId is re-requested at most 7 times before the 8th
                    // failure stops it. A failure for a different attrId does not reset the count;
                    // only a result of 0 does.
                    if (trySendCount > 5) {
                        trySendCount = 0;
                        return;
                    } else {
                        trySendCount++;
                    }
                }
                trySendMsgId = attrId;
                CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
                // Only these five device types get a new request; for other types the failure is
                // only counted.
                if (device instanceof BoYaMicDevice || device instanceof WiTalkFPDevice
                        || device instanceof WiTalkPPDevice || device instanceof BlinkM1Device
                        || device instanceof GLinkRxDevice) {
                    getBOYAMicSingleValue(vid, pid, id, attrId);
                }
            } else {
                // Success clears the count but keeps trySendMsgId, so a new failure of the same id
                // counts up again from 0.
                trySendCount = 0;
            }
        }
    }

    public static void getBlinkMeRXUCGain(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            // Each of these getters sends one read request for its attribute id, and only for a
            // device the manager knows.
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCGAIN);
        }
    }

    public static void getBlinkMeRXUCChannelMode(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCCHANNELMODE);
        }
    }

    public static void getBlinkMeRXUCMuteMode(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCMUTEMODE);
        }
    }

    public static void getBlinkMeRXUCSpeakerMode(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCPHONESPEAKER);
        }
    }

    public static void getBlinkMeRXUCTX1RecordInfo(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCTX1RECORDINFO);
        }
    }

    public static void getBlinkMeRXUCTX2RecordInfo(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCTX2RECORDINFO);
        }
    }

    public static void getBlinkMeRXUCTX1SBInfo(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCTX1SBINFO);
        }
    }

    public static void getBlinkMeRXUCTX2SBInfo(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCTX2SBINFO);
        }
    }

    public static void getBlinkMeRXUCGroupSet(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCGROUPSET);
        }
    }

    public static void getBlinkMeRXUCBindInfo(int vid, int pid, int id) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            getBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCBINDINFO);
        }
    }

    public static void setBlinkMeRXUCGain(int vid, int pid, int id, int lock, int gain) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            // Gain is sent with an offset of 12: gain -12 goes out as 0 and gain 0 as 12, and
            // updateBlinkMeRXUCAttrs subtracts the 12 again. The byte cast keeps the low eight
            // bits, so values outside the byte range wrap.
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCGAIN, new byte[]{(byte) lock, (byte) (gain + 12)});
        }
    }

    public static void setBlinkMeRXUCChannelMode(int vid, int pid, int id, int channelMode, int safeTrackSrc,
                                                 int channelGain) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            // Channel gain is offset by 24 in the same way: -24 is sent as 0, and 0 as 24.
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCCHANNELMODE,
                    new byte[]{(byte) channelMode, (byte) safeTrackSrc, (byte) (channelGain + 24)});
        }
    }

    public static void setBlinkMeRXUCMuteMode(int vid, int pid, int id, int tx1MuteMode, int tx2MuteMode) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            byte[] attrs = {(byte) tx1MuteMode, (byte) tx2MuteMode};
            // The two mute modes are sent in TX1, TX2 order, the same order in which replies are
            // read back.
            LogUtil.e(TAG, "setBlinkMeRXUCMuteMode: attrs = " + Arrays.toString(attrs));
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCMUTEMODE, attrs);
        }
    }

    public static void setBlinkMeRXUCSpeakerMode(int vid, int pid, int id, int openSpeaker) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCPHONESPEAKER, new byte[]{(byte) openSpeaker});
        }
    }

    public static void setBlinkMeRXUCTX1RecordInfo(int vid, int pid, int id, int recordStatus) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCTX1RECORDINFO, new byte[]{(byte) recordStatus});
        }
    }

    public static void setBlinkMeRXUCTX2RecordInfo(int vid, int pid, int id, int recordStatus) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCTX2RECORDINFO, new byte[]{(byte) recordStatus});
        }
    }

    public static void setBlinkMeRXUCGroupSet(int vid, int pid, int id, int groupSet) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCGROUPSET, new byte[]{(byte) groupSet});
        }
    }

    public static void setBlinkMeRXUCBindInfo(int vid, int pid, int id, String bindInfo) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            // The bind info is sent as UTF-8 bytes; a null string throws here. Replies are
            // accepted only with 1 to 16 bytes.
            setBlinkMeRxUcAttrValue(vid, pid, id, BlinkMeRXUcAttrId.RXUCBINDINFO, bindInfo.getBytes(StandardCharsets.UTF_8));
        }
    }


    public static void updateBlinkMeRXUCAttrs(int vid, int pid, int id, int index, int
            list, int pos, byte[] value) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            // Other device types are ignored. A reply of the wrong length returns before any field
            // changes. Otherwise the fields are set and each listener is told: list 1 goes to
            // customWriteCommandCallBack with pos as the message id, list 0 goes to
            // customWriteCommandSubAttrs, and any other list value notifies nobody.
            if (device instanceof BlinkMeRXUC) {
                switch (index) {
                    case BlinkMeRXUcAttrId.RXUCGAIN:
                        // Expects two bytes, lock then gain; value {1, 12} gives lock 1 and gain
                        // 0.
                        if (value.length != 2) {
                            return;
                        }
                        ((BlinkMeRXUC) device).lock = value[0];
                        ((BlinkMeRXUC) device).gain = value[1] - 12;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCGAIN, value);
                            } else if (list == 0) {
                                ((BlinkMeRXUC) device).lock = value[0];
                                ((BlinkMeRXUC) device).gain = value[1] - 12;
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCGAIN, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCCHANNELMODE:
                        // Expects mode, safe-track source and gain; value {1, 0, 24} gives
                        // channelGain 0.
                        if (value.length != 3) {
                            return;
                        }
                        ((BlinkMeRXUC) device).channelMode = value[0];
                        ((BlinkMeRXUC) device).safeTrackSrc = value[1];
                        ((BlinkMeRXUC) device).channelGain = value[2] - 24;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCCHANNELMODE, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCCHANNELMODE, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCMUTEMODE:
                        if (value.length != 2) {
                            return;
                        }
                        ((BlinkMeRXUC) device).tx1MuteMode = value[0];
                        ((BlinkMeRXUC) device).tx2MuteMode = value[1];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCMUTEMODE, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCMUTEMODE, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCPHONESPEAKER:
                        if (value.length != 1) {
                            return;
                        }
                        LogUtil.e(TAG, "updateBlinkMeRXUCAttrs: RXUCPHONESPEAKER value= " + value[0]);
                        ((BlinkMeRXUC) device).openSpeaker = value[0];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCPHONESPEAKER, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCPHONESPEAKER, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX1RECORDINFO:
                        if (value.length != 2) {
                            return;
                        }
                        ((BlinkMeRXUC) device).tx1RecordStatus = value[0];
                        ((BlinkMeRXUC) device).tx1ResidueRecordTime = value[1];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCTX1RECORDINFO, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCTX1RECORDINFO, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX2RECORDINFO:
                        if (value.length != 2) {
                            return;
                        }
                        ((BlinkMeRXUC) device).tx2RecordStatus = value[0];
                        ((BlinkMeRXUC) device).tx2ResidueRecordTime = value[1];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCTX2RECORDINFO, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCTX2RECORDINFO, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX1SBINFO:
                        if (value.length != 2) {
                            return;
                        }
                        ((BlinkMeRXUC) device).tx1RSSI = value[0];
                        ((BlinkMeRXUC) device).tx1Sta = value[1];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCTX1SBINFO, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCTX1SBINFO, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX2SBINFO:
                        if (value.length != 2) {
                            return;
                        }
                        ((BlinkMeRXUC) device).tx2RSSI = value[0];
                        ((BlinkMeRXUC) device).tx2Sta = value[1];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCTX2SBINFO, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCTX2SBINFO, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCGROUPSET:
                        if (value.length != 1) {
                            return;
                        }
                        ((BlinkMeRXUC) device).groupSet = value[0];
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCGROUPSET, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCGROUPSET, value);
                            }
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCBINDINFO:
                        // Accepts 1 to 16 bytes and decodes them with the platform default charset
                        // into bindIdInfo.
                        if (value.length > 16 || value.length <= 0) {
                            return;
                        }
                        ((BlinkMeRXUC) device).bindIdInfo = new String(value);
                        LogUtil.e(TAG, "updateBlinkMeRXUCAttrs: RXUCBINDINFO = " + new String(value));
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            if (list == 1) {
                                status.customWriteCommandCallBack(vid, pid, id, pos, CustomMsgId.RXUCBINDINFO, value);
                            } else if (list == 0) {
                                status.customWriteCommandSubAttrs(vid, pid, id, CustomMsgId.RXUCBINDINFO, value);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void updateGlinkTimeCodeAttrs(int vid, int pid, int id, int sq, int index,
                                                byte[] value) {
        LogUtil.e(TAG, "updateGlinkTimeCodeAttrs:  type= " + index + "   value= "
                + new Gson().toJson(value));
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            // The time-code bytes are stored for every index, but listeners hear of them only when
            // index is 2, with sq passed as the message id.
            if (device instanceof GLinkRxDevice) {
                ((GLinkRxDevice) device).GLink_RX_TIME_CODE_SETTING = value;
                for (CFDLinkDevStatusInfo status : statusInfos) {
                    if (index == 2) {
                        status.customWriteCommandCallBack(vid, pid, id, sq, CustomMsgId.GLINKRXTIMECODESETTING, value);
                    }
                }
            }
        }

    }

    public static void updateValueWithPath(String value, int vid, int pid, int id, byte[] path) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            List<HashMap<String, DeviceAttribute>> hashMaps = device.getDeviceAttributesByPath();
            // Finds the attribute by the same string key as setDeviceAttrsCallback and stops at
            // the first map that holds it. A path with no attribute updates nothing, and the
            // listener pass below then finds nothing either.
            for (HashMap<String, DeviceAttribute> hashMap : hashMaps) {
                DeviceAttribute deviceAttribute = hashMap.get(Arrays.toString(path));
                if (deviceAttribute == null) {
                    continue;
                }
                if (Arrays.toString(deviceAttribute.getPath()).equals(Arrays.toString(path))) {
                    // The raw string is stored first; it stays for types not listed below.
                    deviceAttribute.setValue(value);
                    switch (deviceAttribute.getType()) {
                        case 1:
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                            // Numeric types keep the value cut toward zero: "12.7" becomes 12 and
                            // "-3.9" becomes -3. Text that is not a number throws
                            // NumberFormatException to the caller.
                            deviceAttribute.setValue((int) Double.parseDouble(value));
                            break;
                        case 3:
                            deviceAttribute.setValue(value);
                            ((StrAttribute) deviceAttribute).setStrValue(value);
                            break;
                    }
                    break;
                }
            }

            // A second lookup runs per listener. Each listener gets updateAttrCbStatus with the
            // new value, except for JLStatus, SyncTime and Group Set. A SyncTime update with sType
            // 1 instead posts one arg1 1 message per listener, so one toast each.
            for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                for (HashMap<String, DeviceAttribute> hashMap : hashMaps) {
                    DeviceAttribute deviceAttribute = hashMap.get(Arrays.toString(path));
                    if (deviceAttribute == null) {
                        continue;
                    }
                    if (Arrays.toString(deviceAttribute.getPath()).equals(Arrays.toString(path))) {
                        if (deviceAttribute.getName().equals("JLStatus")
                                || deviceAttribute.getName().equals("SyncTime")
                                || deviceAttribute.getName().equals("Group Set")) {
                            if (sType == 1 && deviceAttribute.getName().equals("SyncTime")) {
                                Message message = Message.obtain();
                                message.arg1 = 1;
                                sHandler.sendMessage(message);
                            }
                        } else {
                            devStatusInfo.updateAttrCbStatus(vid, pid, id, path, deviceAttribute.getName()
                                    , deviceAttribute.getValue());
                        }
                        break;
                    }
                }
            }
        }
    }

    public static void subscribeDeviceAttrCb(String value, int vid, int pid, int id, int ack, int event,
                                             byte[] path) {
        LogUtil.e(TAG, "subscribeDeviceAttrCb: value = " + value + " vid= " + vid + " pid= " + pid
                + " ch_id= " + id + "ack= " + ack + " even= " + event + " path= " + Arrays.toString(path));
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            List<HashMap<String, DeviceAttribute>> hashMaps = device.getDeviceAttributesByPath();
            try {
                // value is JSON; getJson().getV() is read below and arrives as Double for a number
                // and as String for text.
                SingleBean bean = gson.fromJson(value, SingleBean.class);
                if (bean == null) {
                    return;
                }
                DeviceAttribute deviceAttribute = null;
                for (HashMap<String, DeviceAttribute> hashMap : hashMaps) {
                    DeviceAttribute attribute = hashMap.get(Arrays.toString(path));
                    if (attribute != null && Arrays.toString(attribute.getPath()).equals(Arrays.toString(path))) {
                        deviceAttribute = attribute;
                        break;
                    }
                }
                // A path with no known attribute returns without any callback, not even an error.
                if (deviceAttribute == null) {
                    return;
                }
                // A Group Set change on a device whose deviceAttributeType is 0 makes the manager
                // refresh its group set.
                if (deviceAttribute.getName().equals("Group Set") && device.deviceAttributeType == 0) {
                    DeviceManager.INSTANCE.refreshCFDeviceGroupSet(vid, pid, id);
                }
                switch (deviceAttribute.getType()) {
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                        // The Double cast fails when getV() is not numeric. That
                        // ClassCastException, like any other exception here, sends error -1 with
                        // the raw JSON to every listener.
                        deviceAttribute.setValue(((Double) bean.getJson().getV()).intValue());
                        break;
                    case 3:
                        deviceAttribute.setValue((String) bean.getJson().getV());
                        ((StrAttribute) deviceAttribute).setStrValue((String) bean.getJson().getV());
                        break;
                }
                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                    if (!deviceAttribute.getName().equals("JLStatus")
                            && !deviceAttribute.getName().equals("SyncTime")
                            && !deviceAttribute.getName().equals("Group Set")) {
                        devStatusInfo.onSubAttrsCb1(vid, pid, id, path, ack, event, deviceAttribute.getName(),
                                bean.getJson().getV());
                    } else {
                        // One message with arg1 3 is posted per listener, and sHandler drops it
                        // without a toast.
                        if (sType == 1 && deviceAttribute.getName().equals("SyncTime")) {
                            Message message = Message.obtain();
                            message.arg1 = 3;
                            sHandler.sendMessage(message);
                        }
                        LogUtil.e(TAG, "subscribeDeviceAttrCb:  deviceAttribute attrName= "
                                + deviceAttribute.getName() + "deviceAttribute value= " + deviceAttribute.getValue());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "subscribeDeviceAttrCb: Exception:  " + e.getMessage());
                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                    devStatusInfo.onDeviceBackAttrError(vid, pid, id, -1, value);
                }
            }
        }
    }

    public static void subscribeDeviceAttrCb2(int vid, int pid, int id, int status) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                devStatusInfo.onSubAttrsCb2(vid, pid, id, status);
            }
            // Every listener hears the status; only status 0 clears the subscribe flag, so that
            // subscribeDeviceAttr stops sending.
            if (status == 0) {
                device.subscribeDeviceAttr = 0;
            }
        }
    }

    /**
     * 解析设备属性描述并保存
     */
    public static void updateDeviceAttrs(int vid, int pid, int id, String json) {
        try {
            // Parses the whole description and rebuilds the attribute maps. On success each
            // listener gets the JSON itself; on any failure each gets error -1 with the raw JSON.
            getRootAttrValues(vid, pid, id, gson.fromJson(json, Bean.class));
            for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                devStatusInfo.onDeviceBackAttrSuccessful(vid, pid, id, json);
            }
        } catch (Exception e) {
            // The maps were already cleared before parsing, so a failure midway leaves only the
            // attributes stored so far.
            for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                devStatusInfo.onDeviceBackAttrError(vid, pid, id, -1, json);
            }
            LogUtil.e(TAG, "attrs error: " + e.getMessage());
        }
    }

    private static void getRootAttrValues(int vid, int pid, int id, Bean bean) throws InterruptedException {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Both maps are emptied and isNeedGetAttrs cleared before the new tree is parsed, even
            // if parsing then fails.
            device.getDeviceAttributesByPath().clear();
            device.getDeviceAttributesByName().clear();
            device.isNeedGetAttrs = 0;
        }
        // 根属性的 path 为其下标 + 1
        for (Bean.JsonDTO dto : bean.getJson()) {
            // The third root item gets path {3, 0, 0, 0}; the last three bytes are filled in for
            // its children.
            dto.setPath(new byte[]{(byte) (bean.getJson().indexOf(dto) + 1), 0, 0, 0});
        }
        getValueWithArr(vid, pid, id, bean.getJson());
    }

    private static void getValueWithArr(int vid, int pid, int id, List<Bean.JsonDTO> list)
            throws InterruptedException {
        // Children of every group at this level are gathered here and handled in one recursive
        // call, so the tree is walked level by level.
        ArrayList<Bean.JsonDTO> children = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            Bean.JsonDTO dto = list.get(index);
            int type = dto.getT();
            // When isShowOrHide gives 1, only Group Set and the five Jl names are stored. Every
            // other item, a group included, is skipped along with its children.
            if (isShowOrHide(dto.getA()) == 1) {
                if (dto.getN().equals("Group Set")) {
                    saveAttrsToList(vid, pid, id, dto);
                    DeviceManager manager = DeviceManager.INSTANCE;
                    CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
                    // For a device whose deviceAttributeType is 0, the Group Set path is also kept
                    // and the group set refreshed.
                    if (device != null && device.deviceAttributeType == 0) {
                        device.setGroupSetPath(dto.getPath());
                        manager.refreshCFDeviceGroupSet(vid, pid, id);
                    }
                }
                switch (dto.getN()) {
                    case "JlPid":
                    case "JlVid":
                    case "JlBleName":
                    case "JlVersion":
                    case "JLStatus":
                        saveAttrsToList(vid, pid, id, dto);
                        break;
                    default:
                        break;
                }
            } else if (type == 5) {
                // Type 5 is a group. It is stored itself, and each entry of getI(), read as a map
                // whose numbers are Doubles, becomes a child entry.
                List<?> items = (ArrayList<?>) dto.getI();
                byte[] path = dto.getPath();
                saveAttrsToList(vid, pid, id, dto);
                // 子属性序号写入 path 中第一个为 0 的字节
                int level = 0;
                // Example: group {2, 0, 0, 0} gives level 1 and children {2, 1, 0, 0} and {2, 2,
                // 0, 0}; a child group {2, 1, 0, 0} gives {2, 1, 1, 0}. A path with no zero byte
                // starts again at byte 0, overwriting its first index.
                while (level < 4 && path[level] != 0) {
                    level++;
                }
                if (level >= 4) {
                    level = 0;
                }
                for (int child = 0; child < items.size(); child++) {
                    Map<?, ?> item = (Map<?, ?>) items.get(child);
                    byte[] childPath = Arrays.copyOfRange(path, 0, 4);
                    childPath[level] = (byte) (child + 1);
                    Bean.JsonDTO childDto = new Bean.JsonDTO();
                    childDto.setN((String) item.get("n"));
                    // Each key is copied only when present. M, x, a, s and t arrive as Double and
                    // are cut to int; v, i and l are taken as given.
                    if (item.get("M") != null) {
                        childDto.setM(((Double) item.get("M")).intValue());
                    }
                    if (item.get("x") != null) {
                        childDto.setX(((Double) item.get("x")).intValue());
                    }
                    if (item.get("a") != null) {
                        childDto.setA(((Double) item.get("a")).intValue());
                    }
                    if (item.get("s") != null) {
                        childDto.setS(((Double) item.get("s")).intValue());
                    }
                    childDto.setV(item.get("v"));
                    if (item.get("t") != null) {
                        childDto.setT(((Double) item.get("t")).intValue());
                    }
                    if (item.get("i") != null) {
                        childDto.setI(item.get("i"));
                    }
                    if (item.get("l") != null) {
                        childDto.setL((String) item.get("l"));
                    }
                    childDto.setPath(childPath);
                    children.add(childDto);
                }
            } else {
                saveAttrsToList(vid, pid, id, dto);
            }
        }
        if (children.size() > 0) {
            // The recursion depth equals the nesting depth of the description; an empty level ends
            // it.
            getValueWithArr(vid, pid, id, children);
        }
    }

    private static void saveAttrsToList(int vid, int pid, int id, Bean.JsonDTO dto) {
        int type = dto.getT();
        // Types 1, 2, 3, 4, 6 and 7 become attribute objects; any other type, including group type
        // 5, stores nothing.
        if (type == 1) {
            NumAttribute attribute = new NumAttribute();
            // Group Set, JLStatus, JlVid and JlPid always get setAttribute(1), whatever getA()
            // holds.
            if (!dto.getN().equals("Group Set") && !dto.getN().equals("JLStatus") && !dto.getN().equals("JlVid")
                    && !dto.getN().equals("JlPid")) {
                attribute.setAttribute(isShowOrHide(dto.getA()));
            } else {
                attribute.setAttribute(1);
            }
            attribute.setMax(dto.getM());
            attribute.setMin(dto.getX());
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setStep(dto.getS());
            attribute.setType(dto.getT());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            // getV() must return a Double here. A missing or text value throws, and
            // updateDeviceAttrs turns that into an error callback.
            attribute.setValue(((Double) dto.getV()).intValue());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 2) {
            DeviceAttribute attribute = new CheckBoxAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setType(dto.getT());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setValue(((Double) dto.getV()).intValue());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 3) {
            StrAttribute attribute = new StrAttribute();
            // JlBleName and JlVersion always get setAttribute(1), unlike in
            // saveAttrsToListBySingleBean.
            if (!dto.getN().equals("JlBleName") && !dto.getN().equals("JlVersion")) {
                attribute.setAttribute(isShowOrHide(dto.getA()));
            } else {
                attribute.setAttribute(1);
            }
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setType(dto.getT());
            attribute.setValue(dto.getV());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setStrValue((String) dto.getV());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 4) {
            DeviceAttribute attribute = new TimeAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setType(dto.getT());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setValue(((Double) dto.getV()).intValue());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device == null) {
                return;
            }
            // Example: in UTC+9 without daylight time the offset is 32400 s, so the device gets
            // the epoch seconds plus 3600; in UTC+8 it gets exactly the epoch seconds. The write
            // goes out before the attribute is added to the device.
            if (attribute.getName().equals("SyncTime") && isAutoSyncTime) {
                // 本地时间(秒)减去东八区偏移后写入设备
                Calendar calendar = Calendar.getInstance();
                int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
                long offsetSeconds = (calendar.get(Calendar.DST_OFFSET) + zoneOffset) / 1000;
                long seconds = System.currentTimeMillis() / 1000L + offsetSeconds - 28800L;
                setCFDLinkDeviceAttr(vid, pid, id, attribute.getPath(), String.valueOf(seconds));
            }
            device.addDeviceAttribute(attribute);
        } else if (type == 6) {
            ListAttribute attribute = new ListAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setType(dto.getT());
            attribute.setValue(((Double) dto.getV()).intValue());
            // The getI() list is passed to setAttrs without conversion.
            attribute.setAttrs((ArrayList) dto.getI());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 7) {
            ButtonAttribute attribute = new ButtonAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            // Bits 3 to 7 of getA() decide which kinds of click the button reports as supported.
            attribute.setIsSupportedSingleClick(getIntBitByPosition(dto.getA(), 3));
            attribute.setIsSupportedDoubleClick(getIntBitByPosition(dto.getA(), 4));
            attribute.setIsSupportedLongClick(getIntBitByPosition(dto.getA(), 5));
            attribute.setIsSupportedPressUpClick(getIntBitByPosition(dto.getA(), 6));
            attribute.setIsSupportedPressClick(getIntBitByPosition(dto.getA(), 7));
            attribute.setPath(dto.getPath());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setType(dto.getT());
            attribute.setValue(((Double) dto.getV()).intValue());
            attribute.setLab(dto.getL());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        }
    }

    /**
     * Same mapping as saveAttrsToList for a single attribute, with two differences: string
     * attributes always use isShowOrHide, and time attributes never trigger the automatic SyncTime
     * write.
     */
    private static void saveAttrsToListBySingleBean(int vid, int pid, int id, SingleBean.JsonDTO dto) {
        int type = dto.getT();
        if (type == 1) {
            NumAttribute attribute = new NumAttribute();
            if (!dto.getN().equals("Group Set") && !dto.getN().equals("JLStatus") && !dto.getN().equals("JlVid")
                    && !dto.getN().equals("JlPid")) {
                attribute.setAttribute(isShowOrHide(dto.getA()));
            } else {
                attribute.setAttribute(1);
            }
            attribute.setMax(dto.getM());
            attribute.setMin(dto.getX());
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setStep(dto.getS());
            attribute.setType(dto.getT());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setValue(((Double) dto.getV()).intValue());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 2) {
            DeviceAttribute attribute = new CheckBoxAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setType(dto.getT());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setValue(((Double) dto.getV()).intValue());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 3) {
            StrAttribute attribute = new StrAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setType(dto.getT());
            attribute.setValue(dto.getV());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setStrValue((String) dto.getV());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 4) {
            DeviceAttribute attribute = new TimeAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setType(dto.getT());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setValue(((Double) dto.getV()).intValue());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 6) {
            ListAttribute attribute = new ListAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setPath(dto.getPath());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setType(dto.getT());
            attribute.setValue(((Double) dto.getV()).intValue());
            attribute.setAttrs((ArrayList) dto.getI());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        } else if (type == 7) {
            ButtonAttribute attribute = new ButtonAttribute();
            attribute.setAttribute(isShowOrHide(dto.getA()));
            attribute.setName(dto.getN());
            attribute.setIsSupportedSingleClick(getIntBitByPosition(dto.getA(), 3));
            attribute.setIsSupportedDoubleClick(getIntBitByPosition(dto.getA(), 4));
            attribute.setIsSupportedLongClick(getIntBitByPosition(dto.getA(), 5));
            attribute.setIsSupportedPressUpClick(getIntBitByPosition(dto.getA(), 6));
            attribute.setIsSupportedPressClick(getIntBitByPosition(dto.getA(), 7));
            attribute.setPath(dto.getPath());
            attribute.setReadOnly(isReadOnly(dto.getA()));
            attribute.setType(dto.getT());
            attribute.setValue(((Double) dto.getV()).intValue());
            attribute.setLab(dto.getL());
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device != null) {
                device.addDeviceAttribute(attribute);
            }
        }
    }

    public static void getAttrPathByNameCb(String json, int vid, int pid, int id, int status, byte[] path) {
        DeviceManager manager = DeviceManager.INSTANCE;
        CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            try {
                // Parses the reply, sets the path the native side gave, and stores the attribute;
                // a null bean or a null getJson() returns silently.
                SingleBean bean = gson.fromJson(json, SingleBean.class);
                if (bean == null) {
                    return;
                }
                if (bean.getJson() == null) {
                    return;
                }
                bean.getJson().setPath(path);
                saveAttrsToListBySingleBean(vid, pid, id, bean.getJson());
                // Same Group Set handling as in getValueWithArr.
                if (bean.getJson().getN().equals("Group Set") && device.deviceAttributeType == 0) {
                    device.setGroupSetPath(path);
                    manager.refreshCFDeviceGroupSet(vid, pid, id);
                }
                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                    // Every listener gets the status, the path, the name and the raw getV() value.
                    // An exception in parsing or storing sends error -1 with the raw JSON instead.
                    devStatusInfo.getSinglePathByAttrNameCB(vid, pid, id, status, path, bean.getJson().getN(),
                            bean.getJson().getV());
                }
            } catch (Exception e) {
                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                    devStatusInfo.onDeviceBackAttrError(vid, pid, id, -1, json);
                }
            }
        }
    }

    private static void updateCFDLinkDeviceSnCode(String snCode, int vid, int pid, int id,
                                                  int status) {
        DeviceManager manager = DeviceManager.INSTANCE;
        CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // The SN is stored whatever the status. Listeners hear of it only after a write, which
            // sets tag 1 in writeDevSNCode, and isDeviceSnAttrs is cleared in both cases.
            manager.updateCFDLinkDeviceSnCode(vid, pid, id, snCode);
            if (device.snStateTag == 1) {
                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                    devStatusInfo.onSNCodeWriteCallBack(vid, pid, id, status, snCode);
                }
            }
            device.isDeviceSnAttrs = 0;
        }
    }

    public static void updateDeviceDescribe(int vid, int pid, int id, int describeId, int value,
                                            int currentIndex, int totalLen) {
        DeviceManager manager = DeviceManager.INSTANCE;
        CFDLinkDevice device = manager.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Every described value goes to the manager with its index and total length. The flag
            // is cleared on the first reply, so requestDeviceDescribe sends no further requests
            // after it.
            manager.updateCDLinkDeviceDes(vid, pid, id, describeId, value, currentIndex, totalLen);
            device.isDeviceInfoAttrs = 0;
        }
    }

    public static void blinkMeRXUCDoNotHaveAttr(int vid, int pid, int id, int attr, int
            errCode) {
        if (checkDeviceIsInDeviceList(vid, pid, id)) {
            CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
            if (device instanceof BlinkMeRXUC) {
                // Each missing attribute sets its fields to a marker and tells every listener with
                // errCode. Gain and channel gain use -99, since -1 is a value they can decode to
                // (raw gain 11 gives -1); the other fields use -1, and bind info uses null.
                switch (attr) {
                    case BlinkMeRXUcAttrId.RXUCGAIN:
                        ((BlinkMeRXUC) device).lock = -1;
                        ((BlinkMeRXUC) device).gain = -99;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCGAIN);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCCHANNELMODE:
                        ((BlinkMeRXUC) device).channelMode = -1;
                        ((BlinkMeRXUC) device).safeTrackSrc = -1;
                        ((BlinkMeRXUC) device).channelGain = -99;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCCHANNELMODE);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCMUTEMODE:
                        ((BlinkMeRXUC) device).tx1MuteMode = -1;
                        ((BlinkMeRXUC) device).tx2MuteMode = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCMUTEMODE);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCPHONESPEAKER:
                        ((BlinkMeRXUC) device).openSpeaker = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCPHONESPEAKER);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX1RECORDINFO:
                        ((BlinkMeRXUC) device).tx1RecordStatus = -1;
                        ((BlinkMeRXUC) device).tx1ResidueRecordTime = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCTX1RECORDINFO);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX2RECORDINFO:
                        ((BlinkMeRXUC) device).tx2RecordStatus = -1;
                        ((BlinkMeRXUC) device).tx2ResidueRecordTime = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCTX2RECORDINFO);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX1SBINFO:
                        ((BlinkMeRXUC) device).tx1RSSI = -1;
                        ((BlinkMeRXUC) device).tx1Sta = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCTX1SBINFO);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCTX2SBINFO:
                        ((BlinkMeRXUC) device).tx2RSSI = -1;
                        ((BlinkMeRXUC) device).tx2Sta = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCTX2SBINFO);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCGROUPSET:
                        ((BlinkMeRXUC) device).groupSet = -1;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCGROUPSET);
                        }
                        break;
                    case BlinkMeRXUcAttrId.RXUCBINDINFO:
                        ((BlinkMeRXUC) device).bindIdInfo = null;
                        for (CFDLinkDevStatusInfo status : statusInfos) {
                            status.customAttrsNotExistCallBack(vid, pid, id, errCode, CustomMsgId.RXUCBINDINFO);
                        }
                        break;
                }
            }
        }
    }

    public static void BoyaMicDeviceDescribe(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Subscribes only while subscribeDeviceAttr is 1, the same flag that
            // subscribeDeviceAttr checks.
            if (device.subscribeDeviceAttr == 1) {
                BOYAMicAttributeSubscribe(vid, pid, id);
            }
        }

    }

    /**
     * 写入 SN 码
     *
     * @param snCode 需要写入的 snCode
     */
    public static void writeDevSNCode(int vid, int pid, int id, String snCode) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Tag 1 makes updateCFDLinkDeviceSnCode tell listeners about the reply.
            writeCFDLDevSnCode(vid, pid, id, snCode, device.characterEncoding);
            device.snStateTag = 1;
        }
    }

    public static void readDevSnCode(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            readCFDLDevSnCode(vid, pid, id);
            // Tag 0 keeps the read reply from reaching listeners.
            device.snStateTag = 0;
        }
    }


    /**
     * 0 disables the watcher; otherwise it holds the time in ms of the last transfer activity.
     * bootloaderCb sets it 4 s into the future, so the first slice has 34 s to arrive.
     */
    private static long currentUpgradeTransferFinishTime = 0;


    public static void boyaLink3Update(int vid, int pid, int id, byte[] data) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            BYLink3Update(vid, pid, id, data);
        }
    }


    /**
     * 升级传输超过 30 秒无进展时结束升级
     */
    private static void watchUpgradeTimeout() {
        while (true) {
            try {
                // Checked once a second; more than 30 s without a slice ends the update with
                // status 2. Example: last slice at 100 s and a check at 131 s; 31 s have passed,
                // so sendUpdateFinish(2) runs.
                if (currentUpgradeTransferFinishTime != 0L) {
                    if (System.currentTimeMillis() - currentUpgradeTransferFinishTime > 30 * 1000L) {
                        sendUpdateFinish(2);
                        refreshTransferTime();
                    }
                }
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on, so this thread runs for the
                // life of the process.
                e.printStackTrace();
            }
        }
    }

    public static void onUpgradeStart() {
        // Resets the timestamp that getSliceDataByIndex has just set for slice 0.
        currentUpgradeTransferFinishTime = 0l;
        for (DeviceUpdateProgress progress : onProgressCallBacks) {
            progress.onStart();
            LogUtil.e(TAG, "CFDLink start file transfer ---->");
        }
    }

    public static void refreshTransferTime() {
        currentUpgradeTransferFinishTime = 0l;
    }

    public static void onUpgradeFinish() {
        currentUpgradeTransferFinishTime = 0l;
        for (DeviceUpdateProgress progress : onProgressCallBacks) {
            // The finish always reports index 100 of 100 and "1", whatever the real slice count.
            progress.onDeviceUpdateProgress(100, 100, "1");
        }
    }

    public static void addOnProgressCallback(DeviceUpdateProgress progress) {
        onProgressCallBacks.add(progress);
    }


    private static void bootloaderCb(int vid, int pid, int id, int status) {
        // Callbacks without an update device are ignored. Of the rest, only status 0 acts; other
        // statuses are only logged.
        if (currentUpdateDevice == null) {
            return;
        }
        LogUtil.e(TAG, "bootloaderCb: ------> vid=" + vid + " pid=" + pid + " ch_id=" + id +
                " status=" + status);
        if (status == 0) {
            // Marks the transfer as running with a 4 s head start, and stops the retry loop.
            currentUpgradeTransferFinishTime = System.currentTimeMillis() + 4 * 1000L;
            bootloaderState = false;
            // A device that restarts during updates had its offline timeout raised to 1 when the
            // loop started; it goes back to 0 here.
            if (currentUpdateDevice.deviceUpdateRestartTimes > 0) {
                DeviceManager.INSTANCE.setDeviceOfflineTimeOut(0);
            }
            for (CFDLinkDevStatusInfo statusInfo : statusInfos) {
                statusInfo.bootloaderCbStatus(vid, pid, id, status, isTransPic);
            }
        }
    }

    /**
     * 创建设备升级包命令
     *
     * @param vid 当前被升级设备 vid
     * @param pid 当前被升级设备 pid
     * @param id  当前被升级设备 通道id
     */
    public static void createDevBootloaderMsgPacket(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Mode 1 is used when no mode is given.
            createDevBootloaderMsgPacket(vid, pid, id, 1);
        }
    }

    /**
     * 创建升级设备升级包命令
     *
     * @param vid  升级的设备 vid
     * @param pid  升级的设备 pid
     * @param id   端口号
     * @param mode 升级模式
     */
    public static void createDevBootloaderMsgPacket(final int vid, final int pid, final int id,
                                                    final int mode) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);

        // These flags are set before the device check, so they change even when the device is
        // unknown and nothing is sent.
        isNotPushFile = true;
        isTransPic = false;
        tryTime = 1;
        if (device == null) {
            return;
        }

        final String filePath = currentUpdateFilePath;
        if (filePath != null) {
            if (!TextUtils.isEmpty(filePath)) {
                bootloaderState = true;
                // The offline timeout is chosen before the retries: 1 for a device that restarts
                // during updates, otherwise 0.
                if (device.deviceUpdateRestartTimes > 0) {
                    DeviceManager.INSTANCE.setDeviceOfflineTimeOut(1);
                } else {
                    DeviceManager.INSTANCE.setDeviceOfflineTimeOut(0);
                }
                bootLoaderService.execute(() -> {
                    // Each attempt is followed by a one-second wait. The loop ends on a success
                    // callback, on a non-zero native status, or after the attempt with tryTime 10,
                    // which reports status -1 to every listener.
                    while (bootloaderState) {
                        try {
                            tryTime++;
                            // Uses the field rather than the checked filePath, so the file name is
                            // read again on each attempt.
                            int status =
                                    createDevBootloaderMsgPacketn(vid, pid, id, currentUpdateFilePath, mode);
                            // A non-zero status stops the loop after this attempt's wait and
                            // reports the native code to every listener.
                            if (status != 0) {
                                bootloaderState = false;
                                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                                    devStatusInfo.onDeviceUpdateFirmwareError(vid, pid, id, status,
                                            "update file info error");
                                }
                            }
                            Thread.sleep(1000L);
                            // The limit is checked after the wait, so a native error on the
                            // attempt with tryTime 10 reports both the error and -1.
                            if (tryTime >= BOOT_LOADER_TRY_MAX) {
                                DeviceManager.INSTANCE.setDeviceOfflineTimeOut(0);
                                bootloaderState = false;
                                for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                                    devStatusInfo.bootloaderCbStatus(vid, pid, id, -1, false);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public static void createDevTransPicMsgPacket(final int vid, final int pid, final int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        // Flags are set before the device check. The picture is sent once, without the retry loop
        // of the firmware path.
        isTransPic = true;
        isNotPushFile = false;
        if (device == null) {
            return;
        }
        if (transPicFilePath != null) {
            if (!TextUtils.isEmpty(transPicFilePath)) {
                int status = createDevTransPicMsgPacketn(vid, pid, id, transPicFilePath);
                if (status != 0) {
                    // A failed picture transfer also stops any bootloader retry loop still
                    // running, since both use bootloaderState.
                    bootloaderState = false;
                    for (CFDLinkDevStatusInfo devStatusInfo : statusInfos) {
                        devStatusInfo.onDeviceUpdateFirmwareError(vid, pid, id, status, "file info" +
                                " error");
                    }
                }
            }
        }
    }

    public static void createDevCFDLinkVersionPacket(int vid, int pid, int id) {

        if (DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id) != null) {
            createDevCFDLinkVersionPacketn(vid, pid, id);
        }
    }

    public static void addOnGLinkProgressCallback(GLinkDeviceUpdateProgressCb progress) {
        onGLinkProgressCallBacks.add(progress);
    }

    /**
     * Declared after the method above but initialized when the class loads, before any call, so
     * addOnGLinkProgressCallback always finds the list.
     */
    private static List<GLinkDeviceUpdateProgressCb> onGLinkProgressCallBacks = new ArrayList<>();

    /**
     * 通知 GLink 升级进度回调
     */
    public static void getGLinkSliceDataByIndex(int vid, int pid, int id) {
        // Listeners are told only which device made progress; no numbers are passed.
        for (GLinkDeviceUpdateProgressCb progress : onGLinkProgressCallBacks) {
            progress.onDeviceUpdateProgress(vid, pid, id);
        }
    }

    public static void removeGLinkProgressCallback(GLinkDeviceUpdateProgressCb progress) {
        onGLinkProgressCallBacks.remove(progress);
    }

    public static void createDevSupportLanguagePacket(int vid, int pid, int id) {
        // No device-list check, unlike most wrappers.
        createDevSupportLanguagePacketn(vid, pid, id);
    }


    public static void setIsAutoSyncTime(boolean isAutoSyncTime) {
        CFDLinkNativeJni.isAutoSyncTime = isAutoSyncTime;
    }

    /**
     * 得到群组的 Path
     */
    public static void getGroupSetPath(int vid, int pid, int id) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Asks for the path of the attribute named Group Set; when getAttrPathByNameCb handles
            // a reply with that name, it stores the path on the device.
            request_attr_path_by_name_native(vid, pid, id, "Group Set");
        }
    }

    /**
     * 按通道设置设备别名
     */
    public static void setDeviceAliasNameOnCh(int vid, int pid, int id, String aliasName) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Tag 1 marks the coming alias reply as the result of a set, so listeners are told; it
            // is set before the request, which a reply can follow at once.
            device.aliasStateTag = 1;
            setDeviceAliasNameCh(vid, pid, id, aliasName);
        }
    }

    /**
     * 通过属性名称获取属性的 path 并存储
     */

    public static void request_attr_path_by_name(int vid, int pid, int id, String json) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // The flag is cleared before the request goes out; the json argument is passed on as
            // the attribute name.
            device.isNeedAccessAttrAfterLanguageEntry = false;
            request_attr_path_by_name_native(vid, pid, id, json);
        }
    }

    /**
     * 设置设备别名
     */
    public static void setDeviceAliasName(int vid, int pid, int id, String aliasName) {
        CFDLinkDevice device = DeviceManager.INSTANCE.getCFDLinkByID(vid, pid, id);
        if (device != null) {
            // Tag 1 makes the coming alias reply reach listeners, as in setDeviceAliasNameOnCh.
            device.aliasStateTag = 1;
            setDeviceAliasName_n(vid, pid, id, aliasName, device.characterEncoding);
        }
    }

    /**
     * Sink for outgoing packets. Every sink gets every packet that is not on the interrupted port,
     * together with the port it is meant for.
     */
    public interface SendAppDataToMcu {
        void onSend(byte[] buf, int port);
    }

    /**
     * Listener for device events. Its methods are called directly on the thread that runs the
     * callback in this class, not moved to the main thread.
     */
    public interface CFDLinkDevStatusInfo {
        /**
         * 更新完成后的状态
         */
        void updateFirmwareStatus(int finishStatus);

        /**
         * 心跳启动回调
         */
        void onBeatHeartStart(int lgFlag);

        /**
         * 自定义属性不存在时返回
         *
         * @param vid         vid
         * @param pid         pid
         * @param id          通道
         * @param errCode     错误码
         * @param customMsgId 属性名称
         */

        void customAttrsNotExistCallBack(int vid, int pid, int id, int errCode, CustomMsgId customMsgId);

        /**
         * bootloader 状态返回
         */
        void bootloaderCbStatus(int vid, int pid, int id, int finishStatus, boolean isTransPic);

        /**
         * 升级文件信息错误回调
         */
        void onDeviceUpdateFirmwareError(int vid, int pid, int id, int status, String errBody);

        /**
         * 根据属性名称返回固件的 path
         */
        void getSinglePathByAttrNameCB(int vid, int pid, int id, int status, byte[] path, String
                attrName, Object value);

        /**
         * 写入 SN 码结果回调
         */
        void onSNCodeWriteCallBack(int vid, int pid, int id, int errorCode, String sn);

        /**
         * 设置属性结果回调
         */
        void onSetAttrsCb(int vid, int pid, int id, byte[] path, int errorCode);

        /**
         * 订阅属性值变化回调
         */

        void onSubAttrsCb1(int vid, int pid, int id, byte[] path, int errorCode, int
                errorType, String name, Object value);

        /**
         * 自开启或关闭订阅返回
         */
        void onSubAttrsCb2(int vid, int pid, int id, int errorCode);

        /**
         * 更新设备昵称返回
         */
        void updateDeviceAliasCb(int vid, int pid, int id, int errorCode, String aliasName);

        /**
         * 更新设备属性
         */
        void updateAttrCbStatus(int vid, int pid, int id, byte[] path, String name, Object value);

        /**
         * 返回自定义属性值
         */
        void customWriteCommandCallBack(int vid, int pid, int id, int msgId,
                                        CustomMsgId customMsgId, byte... value);

        /**
         * 订阅开启后写入订阅的自定义属性
         */
        void customWriteCommandSubAttrs(int vid, int pid, int id, CustomMsgId customMsgId, byte... value);

        /**
         * 返回自定义属性状态
         */

        void customWriteBoyaCommandCallBack(int vid, int pid, int id, int msgId, int msgid_status,
                                            int error_type, int msgid_param, int intvalue, byte[] msgid_value);


        /**
         * 自定义属性key值事件推送
         *
         * @param vid      vid
         * @param pid      pid
         * @param id       id
         * @param keyValue key值机对应值
         */


        void onSendKeyDownEventCb(int vid, int pid, int id, int keyValue);

        /**
         * 属性获取成功
         */
        void onDeviceBackAttrSuccessful(int vid, int pid, int id, String responJson);

        /**
         * 属性解析失败
         */
        void onDeviceBackAttrError(int vid, int pid, int id, int errorCode, String errorMsg);
    }

    /**
     * Progress listener for GLink updates; it learns only which device made progress.
     */
    public interface GLinkDeviceUpdateProgressCb {

        /**
         * Called from getGLinkSliceDataByIndex with the device's three ids and nothing else.
         */
        void onDeviceUpdateProgress(int vid, int pid, int id);
    }

    /**
     * Listener for slice-based transfers; getSliceDataByIndex and onUpgradeFinish build the
     * progress strings it receives.
     */
    public interface DeviceUpdateProgress {
        /**
         * Called from sliceFile after slicing and from onUpgradeStart when slice 0 is requested.
         */
        void onStart();

        /**
         * progress 为进度比例，例如 0.24 表示 24%
         */
        void onDeviceUpdateProgress(int index, final int totalSliceSize, String progress);
    }

}
