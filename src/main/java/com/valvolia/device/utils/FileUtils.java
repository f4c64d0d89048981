/*
 * Helpers for reading a whole file into memory, writing bytes to a file, reading a size, splitting
 * lists and byte arrays into fixed-size pieces, and hashing a file with MD5. Read and write
 * failures are caught and turned into null or false, so callers must check the return value.
 */
package com.valvolia.device.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * 文件转byte数组
     *
     * @param filePath
     * @return 读取失败时返回 null
     */
    public static byte[] getBytesByFile(String filePath) {
        File file = new File(filePath);
        FileInputStream is = null;
        try {
            // 1000 bytes per read, also used as the starting capacity; a 2500-byte file is read as
            // 1000, 1000 and 500.
            byte[] buffer = new byte[1000];
            is = new FileInputStream(file);
            //创建一个Buffer字符串
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream(buffer.length);
            int ch;
            while ((ch = is.read(buffer)) != -1) {
                bytestream.write(buffer, 0, ch);
            }
            is.close();
            byte data[] = bytestream.toByteArray();
            bytestream.close();
            return data;
        } catch (Exception e) {
            Log.e(TAG, "getBytesByFile: has Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将byte[]格式的数据写入文件（根据路径和文件名）
     * @param bytes
     * @param filePath
     * @param fileName
     * @return 写入成功返回 true，失败返回 false
     */
    public static boolean getFileByBytes(byte[] bytes, String filePath, String fileName) {
        File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {//判断文件目录是否存在
                // The result of mkdirs is not checked; if the directory still cannot be made, the
                // stream below throws and false is returned.
                dir.mkdirs();
            }
            // The two strings are joined with no separator, so filePath must end with one: "dir/"
            // plus "a.bin" gives "dir/a.bin".
            file = new File(filePath + fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
            return true;
        } catch (Exception e) {
            // Failures are printed and reported to the caller as false.
            e.printStackTrace();
            return false;
        } finally {
            // Closing bos also closes fos; the second close on fos has no further effect.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        // File.length gives 0 for a file that does not exist, so 0 can mean either empty or
        // missing.
        return file.length();
    }

    /**
     * 将集合按等分切割（若不能等分则最后一个集合不等分，值为剩下的片段）
     * @param list
     * @param eachPieceSize
     * @param <T>
     * @return
     */
    public static <T> List<List<T>> partList(List<T> list, int eachPieceSize) {
        if (list == null) {
            return null;
        }
        // A piece size of 0 returns null instead of dividing by zero below.
        if (eachPieceSize == 0) {
            return null;
        }
        List<List<T>> result = new ArrayList<>();
        // For 7 items with size 3: number is 2 and remainder 1, giving pieces [0,3), [3,6) and
        // [6,7). An empty list yields an empty result.
        int remainder = list.size() % eachPieceSize;
        int number = list.size() / eachPieceSize;
        int offset = 0;
        for (int i = 0; i < number; i++) {
            // subList returns views backed by the input list, so a structural change to that list
            // invalidates the pieces.
            List<T> value = list.subList(offset, offset + eachPieceSize);
            result.add(value);
            offset += eachPieceSize;
        }
        if (remainder > 0) {
            List<T> value = list.subList(list.size() - remainder, list.size());
            result.add(value);
        }
        return result;
    }

    /**
     * 将byte[]按等分（每份多少byte）切割（若不能等分则最后一个片段不等分，值为剩下的片段）
     * @param data
     * @param eachPieceSize
     * @return
     */
    public static byte[][] sliceBytes(byte[] data, int eachPieceSize) {
        if (data == null) {
            return null;
        }
        if (eachPieceSize == 0) {
            return null;
        }
        // For 10 bytes with size 4: number is 2 and remainder 2, so newNumber is 3, giving pieces
        // of 4, 4 and 2 bytes. Empty input gives a zero-length array.
        int remainder = data.length % eachPieceSize;
        int number = data.length / eachPieceSize;
        int offset = 0;
        // 片段总数，有余数时多一段
        int newNumber = number;
        if (remainder > 0) {
            newNumber += 1;
        }
        byte[][] result = new byte[newNumber][];// 每个元素为一个片段
        for (int i = 0; i < number; i++) {
            // copyOfRange makes independent copies, so later changes to data do not reach the
            // pieces.
            result[i] = Arrays.copyOfRange(data, offset, offset + eachPieceSize);
            offset += eachPieceSize;
        }
        if (remainder > 0) {
            byte[] value = Arrays.copyOfRange(data, data.length - remainder, data.length);
            result[newNumber - 1] = value;
        }
        return result;
    }

    /**
     * 读取文件内容，结果未被使用
     * @param filepath
     * @param smallSize
     */
    public static void spliceFile2ByteArray2BySize(String filepath, int smallSize) {
        byte[] bytesByFile = getBytesByFile(filepath);

    }

    public String getMd5(String filePath){
        // Stays null if reading or hashing fails.
        String md5Str = null;

        try {
            // A failed read gives null, which makes digest throw; the catch then leaves md5Str
            // null.
            byte[] bytesByFile = getBytesByFile(filePath);

            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(bytesByFile);
            // Zero-padded to 32 hex digits, as BigInteger alone drops leading zeros.
            md5Str = String.format("%032x", new BigInteger(1, bytes));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Str;
    }
}
