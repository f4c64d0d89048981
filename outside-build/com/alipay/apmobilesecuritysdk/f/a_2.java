/*
 * Reads and writes strings encrypted with StringCipher's default key in two stores. One store is
 * named SharedPreferences reached through a Context. The other is a JSON object fetched with
 * StorageUtil.read under a store key. Writes to the JSON store go to a JVM system property named
 * by the store key and, if external storage is available, to a file under .SystemConfig. The two
 * JSON-store methods lock on the class, so one read-modify-write cannot interleave with another.
 * All four methods swallow failures: readers return null and writers do nothing.
 */
package com.alipay.apmobilesecuritysdk.f;

import cipher.StringCipher;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.json.JSONObject;

import prefs.SharedPrefsUtil;
import storage.ExternalStorage;
import storage.StorageUtil;
import text.TextUtils2;
import util.LogHelper;

public class a_2 {
   /**
    * Returns null for a null context, an empty name, a missing or empty stored value, or a failed
    * decryption; mode 0 opens the preferences privately.
    */
   public static String a(Context context, String prefsName, String key) {
      String result = null;
      if(context != null && !TextUtils2.isEmpty(prefsName) && !TextUtils2.isEmpty(key)) {
         try {
            // The "" default lets a missing key take the same empty-value path as a stored empty
            // string.
            String stored = context.getSharedPreferences(prefsName, 0).getString(key, "");
            if(TextUtils2.isEmpty(stored)) {
               return null;
            }

            result = StringCipher.decrypt(StringCipher.defaultKey(), stored);
         } catch (Throwable ignored) {
         }
      }

      return result;
   }

   /**
    * Returns null if either name is empty, nothing is stored, or the entry is empty. getString
    * throws on an absent key, and that also yields null through the catch.
    */
   public static String a(String storeKey, String key) {
      synchronized (a_2.class) {
         if(TextUtils2.isEmpty(storeKey) || TextUtils2.isEmpty(key)) {
            return null;
         }

         try {
            String stored = StorageUtil.read(storeKey);
            if(!TextUtils2.isEmpty(stored)) {
               String value = new JSONObject(stored).getString(key);
               if(TextUtils2.isEmpty(value)) {
                  return null;
               }

               return StringCipher.decrypt(StringCipher.defaultKey(), value);
            }
         } catch (Throwable ignored) {
            return null;
         }
      }

      return null;
   }

   /**
    * Stores only this one encrypted entry through SharedPrefsUtil.putAll; an empty name or a null
    * context skips the write without notice.
    */
   public static void a(Context context, String prefsName, String key, String value) {
      if(!TextUtils2.isEmpty(prefsName) && !TextUtils2.isEmpty(key)) {
         if(context != null) {
            try {
               String encrypted = StringCipher.encrypt(StringCipher.defaultKey(), value);
               HashMap values = new HashMap();
               values.put(key, encrypted);
               SharedPrefsUtil.putAll(context, prefsName, values);
            } catch (Throwable ignored) {
            }
         }
      }

   }

   /**
    * Other keys survive the update: stored {"a":"x"} plus key "b" becomes {"a":"x","b":<encrypted
    * value>}. Unparsable stored text is replaced by an empty object, so the new key is still
    * written.
    */
   public static void a(String storeKey, String key, String value) {
      synchronized (a_2.class) {
         if(TextUtils2.isEmpty(storeKey) || TextUtils2.isEmpty(key)) {
            return;
         }

         try {
            String stored = StorageUtil.read(storeKey);
            JSONObject object = new JSONObject();
            if(TextUtils2.isNotEmpty(stored)) {
               try {
                  object = new JSONObject(stored);
               } catch (Exception ignored) {
                  object = new JSONObject();
               }
            }

            object.put(key, StringCipher.encrypt(StringCipher.defaultKey(), value));
            String json = object.toString();
            try {
               // A failure here is ignored so that the file copy is still attempted.
               System.setProperty(storeKey, json);
            } catch (Throwable ignored) {
            }

            if(ExternalStorage.isAvailable()) {
               // Produces the relative path .SystemConfig/<storeKey> under the external storage
               // root.
               String path = LogHelper.concat(new StringBuilder(".SystemConfig"), File.separator, storeKey);
               try {
                  if(ExternalStorage.isAvailable()) {
                     File file = new File(Environment.getExternalStorageDirectory(), path);
                     if(!file.exists()) {
                        file.getParentFile().mkdirs();
                     }

                     // Passing false overwrites the whole file with the current JSON rather than
                     // appending.
                     FileWriter writer = new FileWriter(file, false);
                     writer.write(json);
                     writer.close();
                  }
               } catch (Exception ignored) {
               }
            }
         } catch (Throwable ignored) {
         }
      }
   }
}
