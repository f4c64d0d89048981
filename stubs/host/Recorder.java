// Host-side stand-in for the Dart end of a channel: records (and may print) every reply a handler sends and every
// event a stream handler emits. The host example and the tests use it.
package host;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stores each success value and each error as "code: message", sets a flag on notImplemented, and
 * prints each one when given a stream; replied() turns true once any of these has come, while
 * endOfStream only prints.
 */
public final class Recorder implements MethodChannel.Result, EventChannel.EventSink {
    private final String label;
    private final PrintStream out;
    public final List<Object> values = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public boolean notImplemented;

    public Recorder(String label, PrintStream out) {
        this.label = label;
        this.out = out;
    }

    public Recorder() {
        this(null, null);
    }

    private synchronized void print(String line) {
        if (out != null) {
            out.println(label + " " + line);
        }
    }

    @Override
    public synchronized void success(Object value) {
        values.add(value);
        print("-> " + show(value));
    }

    /** A value as the Dart side would see it; byte arrays as hex. */
    static String show(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("hex:");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        if (value instanceof Map) {
            StringJoiner joiner = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) value).forEach((k, v) -> joiner.add(k + "=" + show(v)));
            return joiner.toString();
        }
        if (value instanceof List) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            ((List<?>) value).forEach(v -> joiner.add(show(v)));
            return joiner.toString();
        }
        return String.valueOf(value);
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        errors.add(code + ": " + message);
        print("-> error " + code + ": " + message);
    }

    @Override
    public synchronized void notImplemented() {
        notImplemented = true;
        print("-> not implemented");
    }

    @Override
    public void endOfStream() {
        print("-> end of stream");
    }

    public synchronized boolean replied() {
        return notImplemented || !values.isEmpty() || !errors.isEmpty();
    }
}
