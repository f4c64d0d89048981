// Stand-in for the device (a wireless receiver/recorder, not to be had here): a simulated CFDLink device that
// announces itself every second and answers every request from its own state, in the wire format of the libcfdlink
// stand-in (cfdlink.CfdLinkFrame). It knows no transport: a transport hands it the host's bytes with receive() and
// sends on what it writes to the output set with setOutput(). Replies and announcements come from the device's own
// background thread. A firmware upgrade arrives slice by slice after BOOT; a Solo OTA arrives as raw packets (see
// otaPacket).
package device;

import cfdlink.CfdLinkFrame;
import cfdlink.CfdLinkFrame.Payload;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static cfdlink.CfdLinkFrame.*;

public class SimulatedDevice {
    public final int vid, pid, ch;
    /** true: values by attribute id (describe 15 = 5); false: a JSON attribute tree (describe 15 = 1). */
    public final boolean attrIds;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "simulated-device");
        t.setDaemon(true);
        return t;
    });
    private final CfdLinkFrame.Splitter in = new CfdLinkFrame.Splitter();
    private volatile Consumer<byte[]> output = b -> { };
    private ScheduledFuture<?> announcing;

    // ---- state ----
    public volatile String name = "Recorder";
    public volatile String sn;
    public volatile String alias = "";
    public volatile int group = 1;
    public volatile boolean subscribed;
    /** attribute id -> value (attribute-id devices) */
    public final Map<Integer, byte[]> values = new TreeMap<>();
    /** JSON attribute tree (other devices): root nodes, each a map of n, t, a, v, M, x, s, i */
    public final List<Map<String, Object>> attrs = new ArrayList<>();
    private final Map<String, Map<String, Object>> byPath = new LinkedHashMap<>();
    private ByteArrayOutputStream update;
    private int updateSize;
    /** OTA packets by index, until all have arrived */
    private final Map<Integer, byte[]> ota = new TreeMap<>();
    /** the last firmware received completely */
    public volatile byte[] firmware;
    public final DeviceFiles files = new DeviceFiles(this);

    public SimulatedDevice(int vid, int pid, int ch, boolean attrIds) {
        this.vid = vid;
        this.pid = pid;
        this.ch = ch;
        this.attrIds = attrIds;
        this.sn = String.format("SIM%02d%08d", pid % 100, ch);
        if (pid == 28) {
            // battery, charging, mode, mic gain, call volume, hi-fi, USB access, cloud, auto delete, version,
            // shutdown, memory (total, free, recordings), recording, headset, file transfer, USB mode, noise reduction
            for (int[] v : new int[][]{{1, 80}, {2, 0}, {3, 1}, {4, 0x12}, {5, 0x14}, {6, 0}, {7, 0}, {8, 0}, {12, 0},
                    {13, 1, 2}, {20, 0}, {22, 0}, {26, 0}, {27, 1}, {28, 1}, {40, 0}}) {
                values.put(v[0], bytes(Arrays.copyOfRange(v, 1, v.length)));
            }
            values.put(21, new Payload().u32(67108864).u32(50000000).u32(10000000).get());
        } else if (pid == 36) {
            // battery, charging, storage, auto shutdown, version, state, mute, wearing, music, answering, call
            // recording, AI mute, reminder, key sound, prompt sound, prompt type, language, calling, recording, duration
            for (int[] v : new int[][]{{1, 90}, {2, 0}, {21, 50}, {23, 0}, {13, 1, 0}, {50, 1}, {51, 0}, {55, 1},
                    {56, 1}, {57, 0}, {58, 0}, {59, 0}, {60, 1}, {61, 1}, {62, 1}, {63, 0}, {64, 0}, {66, 0}, {69, 0},
                    {70, 0, 0}}) {
                values.put(v[0], bytes(Arrays.copyOfRange(v, 1, v.length)));
            }
            values.put(65, name.getBytes(StandardCharsets.UTF_8));
        }
        if (!attrIds) {
            attrs.add(node("Volume", 1, 0, 5, 10, 0, 1));
            attrs.add(node("SyncTime", 4, 0, 0, 0, 0, 0));
            attrs.add(node("Group Set", 1, 1, 1, 255, 0, 1));
            Map<String, Object> mic = node("Mic", 5, 0, null, 0, 0, 0);
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(node("Gain", 1, 0, 2, 10, 0, 1));
            items.add(node("Label", 3, 2, "Rec", 0, 0, 0));
            mic.put("i", items);
            attrs.add(mic);
            index(attrs, new byte[4], 0);
        }
    }

    /** The recorder: vid 2, pid 28, channel 1. */
    public static SimulatedDevice recorder() {
        return new SimulatedDevice(2, 28, 1, true);
    }

    /** The pid-36 variant. */
    public static SimulatedDevice solo() {
        return new SimulatedDevice(2, 36, 1, true);
    }

    // ---- transport side ----
    public void setOutput(Consumer<byte[]> output) {
        this.output = output;
    }

    /** Host -> device bytes, in any chunking. */
    public void receive(byte[] bytes) {
        if (worker.isShutdown()) return;
        byte[] copy = bytes.clone();
        worker.execute(() -> {
            if (otaPacket(copy)) return;
            for (CfdLinkFrame f : in.push(copy)) {
                if (f.vid == vid && f.pid == pid && f.ch == ch) handle(f);
            }
        });
    }

    /** Announces now and then every second. */
    public synchronized void start() {
        if (announcing == null) announcing = worker.scheduleAtFixedRate(this::announce, 0, 1, TimeUnit.SECONDS);
    }

    /** Goes silent: no more announcements (the host then takes the device offline). */
    public synchronized void stopAnnouncing() {
        if (announcing != null) announcing.cancel(false);
        announcing = null;
    }

    public void stop() {
        stopAnnouncing();
        worker.shutdownNow();
    }

    /** A change on the device itself, pushed to the host while subscribed. */
    public void changeValue(int attrId, byte[] value) {
        worker.execute(() -> {
            values.put(attrId, value);
            if (subscribed) send(ID_VAL, new Payload().u8(attrId, value.length, 0, 0, 0).bytes(value).get());
        });
    }

    public void sendKeyEvent(int keyValue) {
        worker.execute(() -> send(KEY_EVENT, new Payload().u8(keyValue).get()));
    }

    /** Device -> host payload (answers to the host's PAYLOAD requests). */
    public void sendPayload(byte[] data) {
        worker.execute(() -> send(PAYLOAD_R, data));
    }

    /** Called on the device thread for each PAYLOAD the host sends. */
    protected void onPayload(int type, byte[] data) {
        files.onPayload(type, data);
    }

    // ---- protocol ----
    private void announce() {
        // ability, deep, deviceType, isBootLoader, qps, hbTime
        send(ANNOUNCE, new Payload().u8(0, 0, 0, 0, 20, 10).get());
    }

    protected void send(int op, byte[] payload) {
        output.accept(CfdLinkFrame.encode(op, vid, pid, ch, payload));
    }

    private void handle(CfdLinkFrame f) {
        switch (f.op) {
            case DESCRIBE: { // (id, value): 5 UTF-8, 6 receiver, 9 upgradable, 15 attribute access
                int[][] entries = {{5, 1}, {6, 0}, {9, 1}, {15, attrIds ? 5 : 1}};
                for (int i = 0; i < entries.length; i++) {
                    send(DESC, new Payload().u8(entries[i][0], entries[i][1], i, entries.length).get());
                }
                break;
            }
            case LANG: {
                StringBuilder names = new StringBuilder();
                for (Map<String, Object> a : attrs) names.append(names.length() > 0 ? "," : "").append(a.get("n"));
                send(LANG_R, new Payload().text(names.toString()).get());
                break;
            }
            case NAME:
                send(NAME_R, new Payload().text(name).get());
                break;
            case VER:
                send(VER_R, new Payload().u8(1, 2, 1, 0).get());
                break;
            case SN:
                send(SN_R, new Payload().u8(0).text(sn).get());
                break;
            case ALIAS_SET:
                alias = f.text();
                // fall through: the reply carries the stored alias
            case ALIAS_GET:
                send(ALIAS_R, new Payload().u8(0).text(alias).get());
                break;
            case SUB:
                subscribed = true;
                send(SUB_R, new Payload().u8(0).get());
                break;
            case ID_SUB:
                subscribed = true;
                send(ID_SUB_R, new Payload().u8(0).get());
                break;
            case ATTRS_GET:
                send(ATTRS_R, new Payload().text(json(attrs)).get());
                break;
            case ID_ALL: // one value per attribute id; type 33 marks the full read
                for (Map.Entry<Integer, byte[]> v : values.entrySet()) {
                    send(ID_VAL, new Payload().u8(v.getKey(), 33, 0, 0, 0).bytes(v.getValue()).get());
                }
                break;
            case ID_GET: {
                int id = f.u8();
                byte[] v = values.get(id);
                if (v == null) send(ID_ERR, new Payload().u8(id, id, 1, 0).get());
                else send(ID_VAL, new Payload().u8(id, v.length, 0, 0, 0).bytes(v).get());
                break;
            }
            case ID_SET: {
                int id = f.u8();
                byte[] v = f.rest();
                values.put(id, v);
                send(ID_VAL, new Payload().u8(id, v.length, 0, 0, 0).bytes(v).get());
                break;
            }
            case GROUP_SET:
                f.u8();
                group = f.u8();
                send(GROUP_R, new Payload().u8(0, group).get());
                break;
            case SET_ATTR: {
                byte[] path = f.bytes(4);
                String text = f.text();
                Map<String, Object> a = byPath.get(Arrays.toString(path));
                if (a == null) {
                    send(SET_ATTR_R, new Payload().u8(1).bytes(path).get());
                    break;
                }
                a.put("v", ((Number) a.get("t")).intValue() == 3 ? text : (Object) Long.parseLong(text.trim()));
                send(SET_ATTR_R, new Payload().u8(0).bytes(path).get());
                if (subscribed) send(SUB_PUSH, new Payload().u8(0, 0).bytes(path).text(single(a)).get());
                break;
            }
            case PATH_BY_NAME: {
                String name = f.text();
                for (Map.Entry<String, Map<String, Object>> e : byPath.entrySet()) {
                    if (name.equals(e.getValue().get("n"))) {
                        send(PATH_R, new Payload().u8(0).bytes((byte[]) e.getValue().get("path"))
                                .text(single(e.getValue())).get());
                        return;
                    }
                }
                send(PATH_R, new Payload().u8(1).bytes(new byte[4]).text("{}").get());
                break;
            }
            case PAYLOAD: {
                int type = f.u16();
                onPayload(type, f.rest());
                break;
            }
            case BOOT: // mode, file size: ready, then asks for slices of 128 bytes aligned to 4
                f.u8();
                updateSize = f.u32();
                update = new ByteArrayOutputStream();
                send(BOOT_ACK, new Payload().u8(0).get());
                send(SLICE_REQ, new Payload().u16(128).u16(4).get());
                break;
            case SLICE: {
                int index = f.u16(), total = f.u16();
                if (update == null) break;
                update.writeBytes(f.rest());
                if (index == total - 1) {
                    // 0 when the file arrived whole, else 4 (check error)
                    boolean whole = update.size() == updateSize;
                    if (whole) firmware = update.toByteArray();
                    update = null;
                    send(UPDATE_DONE, new Payload().u8(whole ? 0 : 4).get());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A write that starts no frame (no C5 first, nothing of a frame pending) is an OTA packet:
     * 01 | index u16 | count u16 | data. When all count packets are in, they are the new firmware.
     */
    private boolean otaPacket(byte[] b) {
        if (b.length < 5 || (b[0] & 0xFF) == START || in.pending()) return false;
        CfdLinkFrame p = new CfdLinkFrame(0, vid, pid, ch, b);
        if (p.u8() != 1) return false;
        int index = p.u16(), count = p.u16();
        ota.put(index, p.rest());
        if (ota.size() == count) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : ota.values()) all.writeBytes(part);
            ota.clear();
            firmware = all.toByteArray();
        }
        return true;
    }

    // ---- JSON attribute tree ----
    private static Map<String, Object> node(String n, int t, int a, Object v, int max, int min, int step) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("n", n);
        m.put("t", t);
        m.put("a", a);
        if (v != null) m.put("v", v);
        if (t == 1) {
            m.put("M", max);
            m.put("x", min);
            m.put("s", step);
        }
        return m;
    }

    /** Paths as the host numbers them: position + 1 in the first free byte of the parent's path. */
    @SuppressWarnings("unchecked")
    private void index(List<Map<String, Object>> nodes, byte[] parent, int level) {
        for (int i = 0; i < nodes.size(); i++) {
            byte[] path = parent.clone();
            path[level] = (byte) (i + 1);
            byPath.put(Arrays.toString(path), nodes.get(i));
            nodes.get(i).put("path", path);
            Object items = nodes.get(i).get("i");
            if (items instanceof List) index((List<Map<String, Object>>) items, path, level + 1);
        }
    }

    private static String json(List<Map<String, Object>> nodes) {
        return new Gson().toJson(Map.of("json", strip(nodes)));
    }

    private static String single(Map<String, Object> a) {
        return new Gson().toJson(Map.of("json", strip(List.of(a)).get(0)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> strip(List<Map<String, Object>> nodes) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : nodes) {
            Map<String, Object> copy = new LinkedHashMap<>(n);
            copy.remove("path");
            if (copy.get("i") instanceof List) copy.put("i", strip((List<Map<String, Object>>) copy.get("i")));
            out.add(copy);
        }
        return out;
    }

    private static byte[] bytes(int[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
