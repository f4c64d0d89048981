// Stand-in for the framing of libcfdlink (the protocol library behind CFDLinkNativeJni's natives, not to be had).
// The wire format is this stand-in's own: C5 | op | vid | pid | ch | lenLo lenHi | payload. CfdLinkEngine (host
// side) and the device stand-in (package device) share it.
package cfdlink;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CfdLinkFrame {
    public static final int START = 0xC5;
    public static final int HEADER = 7;

    // host -> device
    public static final int DESCRIBE = 0x01, LANG = 0x02, NAME = 0x03, VER = 0x04, SN = 0x05, ALIAS_GET = 0x06,
            ALIAS_SET = 0x07, SUB = 0x08, ID_SUB = 0x09, ATTRS_GET = 0x0A, ID_ALL = 0x0B, ID_GET = 0x0C,
            ID_SET = 0x0D, GROUP_SET = 0x0E, SET_ATTR = 0x0F, PATH_BY_NAME = 0x10, PAYLOAD = 0x11, BOOT = 0x12,
            SLICE = 0x13, RXUC_GET = 0x14, RXUC_SET = 0x15, LINK3 = 0x16;
    // device -> host
    public static final int ANNOUNCE = 0x80, DESC = 0x81, LANG_R = 0x82, NAME_R = 0x83, VER_R = 0x84, SN_R = 0x85,
            ALIAS_R = 0x86, SUB_R = 0x88, ID_SUB_R = 0x89, ATTRS_R = 0x8A, ID_VAL = 0x8B, ID_ERR = 0x8C,
            GROUP_R = 0x8E, SET_ATTR_R = 0x8F, PATH_R = 0x90, PAYLOAD_R = 0x91, BOOT_ACK = 0x92, SLICE_REQ = 0x93,
            UPDATE_DONE = 0x94, RXUC_R = 0x95, VALUE_PUSH = 0xA0, SUB_PUSH = 0xA1, KEY_EVENT = 0xA2, OFFLINE = 0xA3;

    public final int op, vid, pid, ch;
    public final byte[] payload;
    private int pos;

    public CfdLinkFrame(int op, int vid, int pid, int ch, byte[] payload) {
        this.op = op;
        this.vid = vid;
        this.pid = pid;
        this.ch = ch;
        this.payload = payload;
    }

    public static byte[] encode(int op, int vid, int pid, int ch, byte[] payload) {
        byte[] frame = new byte[HEADER + payload.length];
        frame[0] = (byte) START;
        frame[1] = (byte) op;
        frame[2] = (byte) vid;
        frame[3] = (byte) pid;
        frame[4] = (byte) ch;
        frame[5] = (byte) payload.length;
        frame[6] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        return frame;
    }

    // ---- payload reading, in order ----
    public int u8() {
        return payload[pos++] & 0xFF;
    }

    public int u16() {
        return u8() | u8() << 8;
    }

    public int u32() {
        return u16() | u16() << 16;
    }

    public byte[] bytes(int n) {
        byte[] b = Arrays.copyOfRange(payload, pos, pos + n);
        pos += n;
        return b;
    }

    public byte[] rest() {
        return bytes(payload.length - pos);
    }

    public String text() {
        return new String(rest(), StandardCharsets.UTF_8);
    }

    /** Builds a payload field by field. */
    public static final class Payload {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Payload u8(int... values) {
            for (int v : values) out.write(v);
            return this;
        }

        public Payload u16(int v) {
            return u8(v & 0xFF, (v >> 8) & 0xFF);
        }

        public Payload u32(int v) {
            return u16(v).u16(v >>> 16);
        }

        public Payload bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        public Payload text(String s, String charset) {
            return bytes(s.getBytes(Charset.forName(charset)));
        }

        public Payload text(String s) {
            return text(s, "UTF-8");
        }

        public byte[] get() {
            return out.toByteArray();
        }
    }

    /** Collects incoming bytes and cuts whole frames; bytes before a start byte (e.g. HID zero padding) are skipped. */
    public static final class Splitter {
        private byte[] buf = new byte[0];

        public synchronized List<CfdLinkFrame> push(byte[] data) {
            byte[] all = Arrays.copyOf(buf, buf.length + data.length);
            System.arraycopy(data, 0, all, buf.length, data.length);
            List<CfdLinkFrame> frames = new ArrayList<>();
            int i = 0;
            while (i < all.length) {
                if ((all[i] & 0xFF) != START) {
                    i++;
                    continue;
                }
                if (all.length - i < HEADER) break;
                int len = (all[i + 5] & 0xFF) | (all[i + 6] & 0xFF) << 8;
                if (all.length - i < HEADER + len) break;
                frames.add(new CfdLinkFrame(all[i + 1] & 0xFF, all[i + 2] & 0xFF, all[i + 3] & 0xFF,
                        all[i + 4] & 0xFF, Arrays.copyOfRange(all, i + HEADER, i + HEADER + len)));
                i += HEADER + len;
            }
            buf = Arrays.copyOfRange(all, i, all.length);
            return frames;
        }
    }
}
