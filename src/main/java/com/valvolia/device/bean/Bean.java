/*
 * Holds a list of JsonDTO records. Each record is a flat set of int, String, Object and byte[]
 * values that Gson fills by matching JSON keys to field names. Bean only wraps the list: callers
 * read or replace it through getJson and setJson, and every JsonDTO field has a plain getter and
 * setter.
 */
package com.valvolia.device.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Bean {

    /**
     * Null until setJson is called or Gson finds the list in the input. getJson hands back this
     * same list object.
     */
    private List<JsonDTO> json;

    public List<JsonDTO> getJson() {
        return json;
    }

    public void setJson(List<JsonDTO> json) {
        this.json = json;
    }

    public static class JsonDTO {
        // Field names are the JSON keys and must stay as they are.
        private int a;
        /**
         * i and v are declared as Object so any JSON value fits. With Gson's default handling a
         * number becomes a Double, an object a map and an array a list.
         */
        private Object i;
        private String l;

        /**
         * m is the one field whose JSON key differs from its Java name: the key is upper-case
         * while the field stays lower-case.
         */
        @SerializedName("M")
        private int m;
        private String n;
        /**
         * Left null when the key is absent. Gson expects a JSON array of numbers for a byte[]
         * field.
         */
        private byte[] path;
        private int s;
        private int t;
        private Object v;
        private int x;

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

        public int getX() {
            return x;
        }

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

        public void setX(int x) {
            this.x = x;
        }

        @Override
        public String toString() {
            // Leaves out l and path, so two records that differ only there print the same. Only n
            // is quoted; i and v print through their own toString.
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
