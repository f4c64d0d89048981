// The host example: plays the Flutter host's part and no more. It starts MainActivity under Robolectric (the
// engine stand-in registers the app's channels), listens on every EventChannel as Dart's listen would, then reads
// lines `channel method {json args}` from standard input (or the file named by -Dhost.input), delivers each call,
// pumps the main looper and prints every reply, every event and every message sent to the Dart side.
// The app's log goes to the output too (-Dhost.log=false turns it off). `wait <ms>` pumps longer; `gps on|off`
// switches the location provider as the user would; `listen <channel>` / `cancel <channel>` listen on or cancel an
// EventChannel as Dart would; `#` starts a comment. A string argument "hex:0a0b" is delivered as a byte array.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wanmei.boyanotra.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import kotlin.Unit;
import device.SimulatedDevice;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import s3.LocalS3Server;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final PrintStream OUT = System.out;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostExample.class);
        result.getFailures().forEach(f -> OUT.println("host failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (!"false".equals(System.getProperty("host.log"))) {
            ShadowLog.stream = OUT;
        }
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        s3Endpoint = startS3();
        System.setProperty("s3.endpoint", s3Endpoint);
        startDevices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        engine.outgoing = (channel, method, arguments) -> OUT.println("[to dart] " + channel + " " + method + " " + Recorder.show(arguments));
        for (Map.Entry<String, Object> entry : engine.getHandlers().entrySet()) {
            if (entry.getValue() instanceof EventChannel.StreamHandler) {
                ((EventChannel.StreamHandler) entry.getValue()).onListen(null, new Recorder("[event] " + entry.getKey(), OUT));
            }
        }
        OUT.println("host: channels " + engine.getHandlers().keySet());
        String input = System.getProperty("host.input");
        try (BufferedReader in = new BufferedReader(input == null ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 3);
                if (parts[0].equals("wait")) {
                    pump(Long.parseLong(parts[1]));
                    continue;
                }
                if (host(parts, activity, engine)) {
                    pump(Long.getLong("host.pump.ms", 1000));
                    continue;
                }
                Object arguments = parts.length > 2 ? convert(JsonParser.parseString(parts[2])) : null;
                OUT.println("[call] " + parts[0] + " " + parts[1] + " " + (arguments == null ? "" : Recorder.show(arguments)));
                engine.deliver(parts[0], new MethodCall(parts[1], arguments), new Recorder("[reply] " + parts[1], OUT));
                pump(Long.getLong("host.pump.ms", 1000));
                for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                    OUT.println("[started] " + started + " " + started.getExtras());
                }
                if (activity.isInPictureInPictureMode() != pictureInPicture) {
                    pictureInPicture = activity.isInPictureInPictureMode();
                    OUT.println("[activity] picture-in-picture " + (pictureInPicture ? "on" : "off"));
                }
            }
        }
        pump(1000);
    }

    static final Map<String, SimulatedDevice> DEVICES = new LinkedHashMap<>();
    static WifiApLink ap;
    static boolean pictureInPicture;
    static String s3Endpoint;
    static final Map<String, UsbDeviceLink> USB = new LinkedHashMap<>();

    /** The devices around the phone: the recorder (pid 28) and the pid-36 model, each advertising over BLE. */
    static void startDevices() throws java.io.IOException {
        SimulatedDevice recorder = SimulatedDevice.recorder();
        SimulatedDevice solo = SimulatedDevice.solo();
        DEVICES.put("recorder", recorder);
        DEVICES.put("solo", solo);
        BleDeviceLink recorderBle = BleDeviceLink.Companion.of(recorder, "C0:FF:EE:00:00:28", BleDeviceLink.Companion.getSCAN_UUID_PID_28());
        BleDeviceLink soloBle = BleDeviceLink.Companion.of(solo, "C0:FF:EE:00:00:36", UUID.fromString("0000534E-0000-1000-8000-00805F9B34FB"));
        recorderBle.startAdvertising(-50);
        soloBle.startAdvertising(-60);
        ap = new WifiApLink(recorder, bytes -> {
            recorderBle.send(bytes);
            return Unit.INSTANCE;
        }, "REC-AP", "12345678");
        recorder.start();
        solo.start();
        // over USB: a second recorder (channel 2) and a receiver with a JSON attribute tree (pid 60)
        for (SimulatedDevice device : new SimulatedDevice[]{new SimulatedDevice(2, 28, 2, true), new SimulatedDevice(2, 60, 1, false)}) {
            String name = device.pid == 28 ? "usb-recorder" : "usb-receiver";
            DEVICES.put(name, device);
            USB.put(name, new UsbDeviceLink(RuntimeEnvironment.getApplication(), device));
        }
        // and a USB device of another vendor
        USB.put("usb-other", new UsbDeviceLink(RuntimeEnvironment.getApplication(), new SimulatedDevice(2, 28, 3, true), 0x1234));
        OUT.println("host: devices " + recorder.sn + " (recorder, C0:FF:EE:00:00:28), " + solo.sn + " (solo, C0:FF:EE:00:00:36)");
    }

    /**
     * What the user or a device does outside the channels: `gps on|off`, `bluetooth on|off`, `listen|cancel <channel>`,
     * `device recorder|solo silent|announce` (stops or resumes its announcements), `device recorder ap` (the recorder
     * turns its Wi-Fi AP on and reports it), `device recorder bonded` (the phone's system holds the recorder bonded and
     * connected), `device recorder ap-closed` (the AP refuses connections, then the device reports it again),
     * `usb attach|detach usb-recorder|usb-receiver|usb-other` (a second recorder on channel 2, a receiver with a JSON
     * attribute tree, or a device of another vendor, plugged in over USB), `compare <file> <file>`, `s3 off|on` (the S3 service is unreachable, or back), `time changed` (the user sets the phone's clock), `show <device>` (prints
     * what the device holds: name, alias, values, firmware).
     */
    static boolean host(String[] parts, MainActivity activity, FlutterEngine engine) throws java.io.IOException {
        switch (parts[0]) {
            case "bluetooth":
                OUT.println("[host] bluetooth " + parts[1]);
                boolean on = parts[1].equals("on");
                Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                return true;
            case "device":
                OUT.println("[host] " + parts[1] + " " + parts[2]);
                SimulatedDevice device = DEVICES.get(parts[1]);
                if (parts[2].equals("silent")) {
                    device.stopAnnouncing();
                } else if (parts[2].equals("announce")) {
                    device.start();
                } else if (parts[2].equals("ap")) {
                    ap.report();
                } else if (parts[2].equals("ap-closed")) {
                    ap.close();
                    ap.report();
                } else if (parts[2].equals("bonded")) {
                    BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:28");
                    Shadows.shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
                    Shadows.shadowOf(activity.getSystemService(BluetoothManager.class))
                            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bonded);
                }
                return true;
            case "usb":
                OUT.println("[host] usb " + parts[1] + " " + parts[2]);
                if (parts[1].equals("attach")) {
                    USB.get(parts[2]).attach();
                } else {
                    USB.get(parts[2]).detach();
                }
                return true;
            case "s3":
                // off: the app's S3 setting points at a closed port on this machine, as if the service were down
                OUT.println("[host] s3 " + parts[1]);
                System.setProperty("s3.endpoint", parts[1].equals("on") ? s3Endpoint : "http://127.0.0.1:1");
                return true;
            case "compare":
                boolean same = java.util.Arrays.equals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(parts[1])),
                        java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(parts[2])));
                OUT.println("[host] " + parts[1] + (same ? " equals " : " differs from ") + parts[2]);
                return true;
            case "time":
                OUT.println("[host] phone time changed");
                activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
                return true;
            case "show":
                SimulatedDevice shown = DEVICES.get(parts[1]);
                Map<Integer, String> values = new LinkedHashMap<>();
                shown.values.forEach((id, value) -> values.put(id, Recorder.show(value)));
                OUT.println("[device] " + parts[1] + ": name=" + shown.name + " alias=" + shown.alias + " group=" + shown.group
                        + " values=" + values + (shown.attrs.isEmpty() ? "" : " attrs=" + Recorder.show(shown.attrs))
                        + " firmware=" + (shown.firmware == null ? "none" : shown.firmware.length + " bytes"));
                return true;
            case "gps":
                OUT.println("[host] location " + parts[1]);
                Shadows.shadowOf(activity.getSystemService(LocationManager.class))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, parts[1].equals("on"));
                return true;
            case "listen":
            case "cancel":
                OUT.println("[host] " + parts[0] + " " + parts[1]);
                EventChannel.StreamHandler stream = (EventChannel.StreamHandler) engine.getHandler(parts[1]);
                if (parts[0].equals("listen")) {
                    stream.onListen(null, new Recorder("[event] " + parts[1], OUT));
                } else {
                    stream.onCancel(null);
                }
                return true;
            default:
                return false;
        }
    }

    static String startS3() throws java.io.IOException {
        LocalS3Server s3 = new LocalS3Server();
        s3.start();
        return s3.endpoint();
    }

    /**
     * Runs the main looper for the given time, its clock moving with the real one, so replies from background threads
     * arrive and timeouts fire.
     */
    static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            if (ap != null) {
                ap.pump();
            }
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** JSON to the values the standard codec delivers: Map, List, Integer/Long/Double, String, Boolean, byte[]. */
    static Object convert(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) e) {
                list.add(convert(item));
            }
            return list;
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            if (d != Math.rint(d)) {
                return d;
            }
            long l = e.getAsLong();
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        String s = e.getAsString();
        return s.startsWith("hex:") ? hex(s.substring(4)) : s;
    }

    static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

}
