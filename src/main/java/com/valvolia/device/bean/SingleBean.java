/*
 * Wraps one JSON object in a json field for Gson to fill, with JsonDTO carrying the entry's short
 * keys behind plain getters and setters.
 */
package com.valvolia.device.bean;

import com.google.gson.annotations.SerializedName;

public class SingleBean {

    private JsonDTO json;

    public JsonDTO getJson() {
        return json;
    }

    public void setJson(JsonDTO json) {
        this.json = json;
    }


    /**
     * v and i are Object, so Gson fills them with whatever the JSON holds: numbers become Double,
     * strings become String, and arrays and objects become Gson's own list and map types; callers
     * must check the type before casting.
     */
    public static class JsonDTO {
        // Field names match the single-letter JSON keys
        private Object v;
        private String n;
        private int t;
        private int a;
        /**
         * Gson reads this field from the uppercase key M, so a lowercase m in the JSON does not
         * fill it.
         */
        @SerializedName("M")
        private int m;
        /**
         * Expected as a JSON array of numbers.
         */
        private byte[] path;
        private int x;
        private Object i;
        private int s;
        private String l;

        public int getA() {
            return a;
        }

        public Object getI() {
            return i;
        }

        public String getL() {
            return l;
        }

        public int getM() {
            return m;
        }

        public String getN() {
            return n;
        }

        public byte[] getPath() {
            return path;
        }

        public int getS() {
            return s;
        }

        public int getT() {
            return t;
        }

        public Object getV() {
            return v;
        }
        public int getX(){return x;  }

        public void setA(int a) {
            this.a = a;
        }

        public void setI(Object i) {
            this.i = i;
        }

        public void setL(String l) {
            this.l = l;
        }

        public void setM(int m) {
            this.m = m;
        }

        public void setN(String n) {
            this.n = n;
        }

        public void setPath(byte[] path) {
            this.path = path;
        }

        public void setS(int s) {
            this.s = s;
        }

        public void setT(int t) {
            this.t = t;
        }

        public void setV(Object v) {
            this.v = v;
        }
        public void setX(int x)
        {
            this.x = x;
        }

        /**
         * Leaves out path and l, so two entries that differ only in those fields print the same.
         */
        @Override
        public String toString() {
            return "{" +
                    "t=" + t +
                    ", a=" + a +
                    ", v=" + v +
                    ", m=" + m +
                    ", x=" + x +
                    ", s=" + s +
                    ", n='" + n + '\'' +
                    ", i=" + i +
                    '}';
        }
    }
}
