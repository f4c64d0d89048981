// Stand-in for libcfdlink (the protocol library behind CFDLinkNativeJni's natives, not to be had). stubs/native/cfdlink.c
// forwards each called native to the same-named, same-signature static method here. The engine keeps the ports
// (from 1) with one reassembly buffer each, frames requests in CfdLinkFrame's own wire format and hands them to
// CFDLinkNativeJni's private sendAck2MCU, and turns incoming device frames into CFDLinkNativeJni's callbacks.
package cfdlink;

import com.valvolia.device.CFDLinkNativeJni;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static cfdlink.CfdLinkFrame.*;

public final class CfdLinkEngine {
    private static final class Port {
        final Splitter in = new Splitter();
        int connectType = 1;
    }

    private static final Map<Integer, Port> ports = new HashMap<>();
    /** "vid+pid+ch" -> the ports the device was heard on, the latest last: requests go there. */
    private static final Map<String, LinkedList<Integer>> routes = new HashMap<>();
    private static int nextPort = 1;

    private CfdLinkEngine() {
    }

    // ---- ports and parsing ----
    static synchronized void initPlatform() {
        ports.clear();
        routes.clear();
        nextPort = 1;
    }

    static synchronized int addCFDLinkDeviceNode() {
        ports.put(nextPort, new Port());
        return nextPort++;
    }

    static void delCFDLinkDeviceNode(int port) {
        String[] gone;
        synchronized (CfdLinkEngine.class) {
            ports.remove(port);
            // a device still heard on another port stays online
            routes.values().forEach(heard -> heard.remove((Integer) port));
            gone = routes.entrySet().stream().filter(r -> r.getValue().isEmpty()).map(Map.Entry::getKey)
                    .toArray(String[]::new);
            routes.values().removeIf(List::isEmpty);
        }
        for (String key : gone) {
            String[] id = key.split("\\+");
            callback("onDeviceOffline", Integer.parseInt(id[0]), Integer.parseInt(id[1]), Integer.parseInt(id[2]));
        }
    }

    static synchronized void setBleConnectType_n(int port) {
        Port p = ports.get(port);
        if (p != null) p.connectType = 1;
    }

    static synchronized void setHidMFiConnectType_n(int port) {
        Port p = ports.get(port);
        if (p != null) p.connectType = 0;
    }

    static void parseCFDLink(byte[] buf, int port) {
        Port p;
        synchronized (CfdLinkEngine.class) {
            p = ports.get(port);
        }
        if (p == null || buf == null) return;
        for (CfdLinkFrame f : p.in.push(buf)) {
            synchronized (CfdLinkEngine.class) {
                LinkedList<Integer> heard = routes.computeIfAbsent(f.vid + "+" + f.pid + "+" + f.ch, k -> new LinkedList<>());
                heard.remove((Integer) port);
                heard.addLast(port);
            }
            try {
                dispatch(f, p.connectType);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static void dispatch(CfdLinkFrame f, int connectType) {
        int v = f.vid, p = f.pid, c = f.ch;
        switch (f.op) {
            case ANNOUNCE: // ability, deep, deviceType, isBootLoader, qps, hbTime
                callback("addCFDLinkDevice", v, p, c, f.u8(), f.u8(), f.u8(), f.u8(), f.u8(), f.u8(), connectType);
                break;
            case DESC: // id, value, index, total
                callback("updateDeviceDescribe", v, p, c, f.u8(), f.u8(), f.u8(), f.u8());
                break;
            case LANG_R:
                callback("updateDeviceAttrLanguageEntry", v, p, c, f.text());
                break;
            case NAME_R:
                callback("updateCFDLinkDeviceName", f.text(), v, p, c);
                break;
            case VER_R:
                callback("updateCFDLinkDeviceVersionCode", v, p, c, f.u8(), f.u8(), f.u8(), f.u8());
                break;
            case SN_R: {
                int status = f.u8();
                callback("updateCFDLinkDeviceSnCode", f.text(), v, p, c, status);
                break;
            }
            case ALIAS_R: {
                int status = f.u8();
                callback("updateCFDLinkDeviceAliasName", f.text(), v, p, c, status);
                break;
            }
            case SUB_R:
                callback("subscribeDeviceAttrCb2", v, p, c, f.u8());
                break;
            case ID_SUB_R:
                callback("updateBoyaSubscriptionAttrs", v, p, c, f.u8());
                break;
            case ATTRS_R:
                callback("updateDeviceAttrs", v, p, c, f.text());
                break;
            case ID_VAL: // attrId, attrType, error, reserved1, reserved2, value
                callback("updateSimpleBoyaAttrs", v, p, c, f.u8(), f.u8(), f.u8(), f.u8(), f.u8(), f.rest());
                break;
            case ID_ERR: // msgId, attrId, result, resultType
                callback("updateSimpleBoyaAttrsFail", v, p, c, f.u8(), f.u8(), f.u8(), f.u8());
                break;
            case GROUP_R:
                callback("updateBoyaGroupSetAttrs", v, p, c, f.u8(), f.u8());
                break;
            case SET_ATTR_R:
                callback("setDeviceAttrsCallback", v, p, c, f.u8(), f.bytes(4));
                break;
            case VALUE_PUSH: {
                byte[] path = f.bytes(4);
                callback("updateValueWithPath", f.text(), v, p, c, path);
                break;
            }
            case SUB_PUSH: {
                int ack = f.u8(), event = f.u8();
                byte[] path = f.bytes(4);
                callback("subscribeDeviceAttrCb", f.text(), v, p, c, ack, event, path);
                break;
            }
            case PATH_R: {
                int status = f.u8();
                byte[] path = f.bytes(4);
                callback("getAttrPathByNameCb", f.text(), v, p, c, status, path);
                break;
            }
            case PAYLOAD_R:
                callback("onPayload", (Object) f.rest());
                break;
            case BOOT_ACK:
                callback("bootloaderCb", v, p, c, f.u8());
                break;
            case SLICE_REQ: // size, align
                callback("updateCFDLinkDeviceReqSliceSize", f.u16(), f.u16());
                callback("sliceFile");
                break;
            case UPDATE_DONE:
                callback("sendUpdateFinish", f.u8());
                break;
            case RXUC_R: // index, list, pos, value
                callback("updateBlinkMeRXUCAttrs", v, p, c, f.u8(), f.u8(), f.u8(), f.rest());
                break;
            case KEY_EVENT:
                callback("sendKeyValueEventCb", v, p, c, f.u8());
                break;
            case OFFLINE:
                callback("onDeviceOffline", v, p, c);
                break;
            default:
                break;
        }
    }

    /** Calls CFDLinkNativeJni's static method of that name and argument count (private ones too, as JNI does). */
    private static void callback(String name, Object... args) {
        for (Method m : CFDLinkNativeJni.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    private static void send(int op, int vid, int pid, int ch, byte[] payload) {
        Integer port;
        synchronized (CfdLinkEngine.class) {
            LinkedList<Integer> heard = routes.get(vid + "+" + pid + "+" + ch);
            port = heard == null ? null : heard.getLast();
        }
        if (port != null) callback("sendAck2MCU", encode(op, vid, pid, ch, payload), port);
    }

    private static void send(int op, int vid, int pid, int ch) {
        send(op, vid, pid, ch, new byte[0]);
    }

    // ---- requests ----
    static void requestDeviceDescriben(int vid, int pid, int ch) {
        send(DESCRIBE, vid, pid, ch);
    }

    static void getDeviceAttrLanguageEntry_n(int vid, int pid, int ch) {
        send(LANG, vid, pid, ch);
    }

    static void createDeviceNameMsgPacketn(int vid, int pid, int ch) {
        send(NAME, vid, pid, ch);
    }

    static void createDeviceSysVerMsgPacketn(int vid, int pid, int ch) {
        send(VER, vid, pid, ch);
    }

    static void readCFDLDevSnCode(int vid, int pid, int ch) {
        send(SN, vid, pid, ch);
    }

    static void getDeviceAliasName_n(int vid, int pid, int ch) {
        send(ALIAS_GET, vid, pid, ch);
    }

    static void setDeviceAliasName_n(int vid, int pid, int ch, String name, String encode) {
        send(ALIAS_SET, vid, pid, ch, new Payload().text(name, encode).get());
    }

    static void subscribeAttrs(int vid, int pid, int ch) {
        send(SUB, vid, pid, ch);
    }

    static void BOYAMicAttributeSubscribe(int vid, int pid, int ch) {
        send(ID_SUB, vid, pid, ch);
    }

    static void getAttrValue(int vid, int pid, int ch) {
        send(ATTRS_GET, vid, pid, ch);
    }

    static void getBOYAMicAllValue(int vid, int pid, int ch) {
        send(ID_ALL, vid, pid, ch);
    }

    static void getBOYAMicSingleValue(int vid, int pid, int ch, int msgId) {
        send(ID_GET, vid, pid, ch, new Payload().u8(msgId).get());
    }

    static void setBOYAMicSingleValue(int vid, int pid, int ch, int msgId, int value) {
        send(ID_SET, vid, pid, ch, new Payload().u8(msgId, value).get());
    }

    static void setBOYAMicByteArrValue(int vid, int pid, int ch, int msgId, byte[] value) {
        send(ID_SET, vid, pid, ch, new Payload().u8(msgId).bytes(value).get());
    }

    static void setAndGetBoyaMicGroupSetAttrValue(int vid, int pid, int ch, int msgId, int value) {
        send(GROUP_SET, vid, pid, ch, new Payload().u8(msgId, value).get());
    }

    static void setDeviceAttr(int vid, int pid, int ch, byte[] path, String value, String encode) {
        send(SET_ATTR, vid, pid, ch, new Payload().bytes(Arrays.copyOf(path, 4)).text(value, encode).get());
    }

    static void request_attr_path_by_name_native(int vid, int pid, int ch, String name) {
        send(PATH_BY_NAME, vid, pid, ch, new Payload().text(name).get());
    }

    static void payloadToDevice(int vid, int pid, int ch, int type, byte[] msg) {
        send(PAYLOAD, vid, pid, ch, new Payload().u16(type).bytes(msg).get());
    }

    static void getBlinkMeRxUcAttrValue(int vid, int pid, int ch, int msgId) {
        send(RXUC_GET, vid, pid, ch, new Payload().u8(msgId).get());
    }

    static void setBlinkMeRxUcAttrValue(int vid, int pid, int ch, int msgId, byte[] value) {
        send(RXUC_SET, vid, pid, ch, new Payload().u8(msgId).bytes(value).get());
    }

    static void BYLink3Update(int vid, int pid, int ch, byte[] data) {
        send(LINK3, vid, pid, ch, data);
    }

    static int blinkMeCanRecUpdateData_n(byte[] msg) {
        return 0;
    }

    // ---- firmware: bootloader request and slicing ----
    static int createDevBootloaderMsgPacketn(int vid, int pid, int ch, String fileName, int mode) {
        File file = new File(fileName == null ? "" : fileName);
        if (!file.isFile() || !file.canRead()) return 1;
        send(BOOT, vid, pid, ch, new Payload().u8(mode).u32((int) file.length()).get());
        return 0;
    }

    static int getSliceSizen(int ability, int requestSliceSize, int alignSize) {
        return requestSliceSize > 0 ? requestSliceSize - requestSliceSize % Math.max(alignSize, 1) : 128;
    }

    static void sliceFileByC(int vid, int pid, int ch, int size, String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return;
        }
        size = Math.max(size, 1);
        int n = Math.max(1, (data.length + size - 1) / size);
        for (int i = 0; i < n; i++) {
            byte[] slice = Arrays.copyOfRange(data, Math.min(i * size, data.length), Math.min((i + 1) * size, data.length));
            send(SLICE, vid, pid, ch, new Payload().u16(i).u16(n).bytes(slice).get());
            callback("getSliceDataByIndex", i, n);
        }
    }

    // ---- helpers ----
    static int calculateHeartbeatLong_n(int value) {
        return value * 100;
    }

    static String formatSpace(String s) {
        if (s == null) return "";
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) end--;
        return s.substring(0, end);
    }

    static int getIntBitByPosition(int n, int position) {
        return (n >> position) & 1;
    }

    static int isShowOrHide(int a) {
        return a & 1;
    }

    static int isReadOnly(int a) {
        return (a >> 1) & 1;
    }
}
