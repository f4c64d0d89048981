/*
 * Connects the vivo push SDK to the common push pipeline. init checks that the app id and key
 * meta-data are present, asks PushClient whether the device is supported, then initializes the SDK
 * and requests a registration id. Results reach the main process as token or status bundles
 * through onToken and onNode. The isSupport flag set by init gates foreground-message handling and
 * turning push on or off, so init must run first. Foreground messages are decoded from the
 * skip-content URI into a NotificationMessage. The static helpers find the process Application
 * through ApplicationContextUtil or by reflection on android.app.ActivityThread, and cache it in
 * mApplication.
 */
package com.brinomex.privates.push.platform.vivo.business;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brinomex.privates.common.api.MTCommonPrivatesApi;
import com.brinomex.privates.common.global.MTGlobal;
import com.brinomex.privates.common.log.MTCommonLog;
import com.brinomex.privates.common.utils.SM4Util;
import com.brinomex.privates.push.api.MTPushPrivatesApi;
import com.brinomex.privates.push.api.NotificationMessage;
import com.brinomex.privates.push.api.PlatformTokenMessage;
import com.brinomex.privates.push.utils.ApplicationContextUtil;
import com.brinomex.privates.push.utils.NotificationUtil;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.model.UPSNotificationMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton whose only instance state is isSupport, so every caller sees the outcome of the most
 * recent init.
 */
public class MTVivoBusiness {

    private final static String TAG = "MTVivoBusiness";

    /**
     * Manifest meta-data keys read by init; if either value is empty, vivo push is marked
     * unsupported and no status is reported.
     */
    private final static String VIVO_APPID = "com.vivo.push.app_id";
    private final static String VIVO_APPKEY = "com.vivo.push.api_key";

    /**
     * Volatile so that the object created inside getInstance's synchronized block is visible to
     * other threads.
     */
    private volatile static MTVivoBusiness instance;

    /**
     * Written by init and read by the message and on/off methods; it stays false until init
     * succeeds, and any exception in init resets it to false.
     */
    private boolean isSupport;

    // Prefers the static field, falls back to the static accessor method
    public static Object getActivityThread() {
        Object currentActivityThread = getActivityThreadInActivityThreadStaticField();
        if (currentActivityThread != null) {
            return currentActivityThread;
        }
        return getActivityThreadInActivityThreadStaticMethod();
    }

    /**
     * Reads the private static sCurrentActivityThread field through reflection; any Throwable,
     * such as the field being absent, yields null so getActivityThread tries the method instead.
     */
    private static Object getActivityThreadInActivityThreadStaticField() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            return sCurrentActivityThreadField.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Cache shared by getApplication and getApplicationByReflect; once it is non-null, both return
     * it without another lookup.
     */
    private static Application mApplication;
    /**
     * Invokes the public static currentActivityThread() through reflection and returns null on any
     * Throwable.
     */
    private static Object getActivityThreadInActivityThreadStaticMethod() {
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method m = activityThreadClass.getMethod("currentActivityThread");
            return m.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Lookup order is the cache, then the context from ApplicationContextUtil if it is an
     * Application, then reflection. It can return null when every route fails;
     * onForegroundMessageArrived dereferences the result, and that failure lands in its catch.
     */
    public static Application getApplication() {
        if (mApplication != null) {
            return mApplication;
        }
        try {
            final Context appContext = ApplicationContextUtil.getAppContext();
            if (appContext instanceof Application) {
                mApplication = (Application) appContext;
            }
        } catch (Throwable ignore) {
        }
        if (mApplication == null) {
            mApplication = getApplicationByReflect();
        }
        return mApplication;
    }

    /**
     * getApplication is an instance method, so if getActivityThread returned null, invoke throws
     * and the catch returns null.
     */
    public static Application getApplicationByReflect() {
        try {
            if (mApplication != null) {
                return mApplication;
            }
            Class<?> amTClass = Class.forName("android.app.ActivityThread");
            Object amT = getActivityThread();
            Method getApplication = amTClass.getMethod("getApplication");
            final Object app = getApplication.invoke(amT);
            if (app == null) {
                return null;
            }
            mApplication = (Application) app;
            return mApplication;
        } catch (Throwable ignore) {
        }
        return null;
    }

    public static MTVivoBusiness getInstance() {
        if (instance == null) {
            synchronized (MTVivoBusiness.class) {
                if (instance == null) {
                    instance = new MTVivoBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * Reports code 3002 when the device is unsupported. Missing keys only log and return, and
     * later instance methods return early while isSupport is false.
     */
    public void init(Context context) {
        try {
            if (TextUtils.isEmpty(MTGlobal.getMetaData(context, VIVO_APPID))) {
                isSupport = false;
                MTCommonLog.e(TAG, "not support vivo push, vivo appId is empty");
                return;
            }
            if (TextUtils.isEmpty(MTGlobal.getMetaData(context, VIVO_APPKEY))) {
                isSupport = false;
                MTCommonLog.e(TAG, "not support vivo push, vivo appKey is empty");
                return;
            }
            // The SDK is queried only after both keys are present, and its answer becomes
            // isSupport.
            isSupport = PushClient.getInstance(context).isSupport();
            if (isSupport) {
                MTCommonLog.d(TAG, "support vivo push");
                PushConfig pushConfig = new PushConfig.Builder()
                        .agreePrivacyStatement(true).build();
                PushClient.getInstance(context).initialize(pushConfig);
                // The id arrives asynchronously. A non-empty id goes to onToken. An empty id and
                // onFail both report 3003: mCode is 0 for an empty id and the SDK failure code for
                // onFail.
                PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                    @Override
                    public void onSuccess(String regId) {
                        if (TextUtils.isEmpty(regId)) {
                            MTCommonLog.d(TAG, "getRegId onTokenFailed:get token is empty");
                            onNode(context, 3003, 0, 3900, 1);
                            return;
                        }
                        MTCommonLog.d(TAG, "getRegId onTokenSuccess:get token is " + regId);
                        onToken(context, regId, 1);
                    }

                    @Override
                    public void onFail(Integer errorCode) {
                        MTCommonLog.d(TAG, "getRegId onTokenFailed code:" + errorCode);
                        onNode(context, 3003, errorCode, 3900, 1);
                    }
                });
            } else {
                MTCommonLog.e(TAG, "not support vivo push");
                onNode(context, 3002, 0, 3900, 1);
            }
        } catch (Throwable e) {
            // Any failure leaves push marked unsupported, so later calls become no-ops.
            isSupport = false;
            MTCommonLog.e(TAG, "init failed " + e.getMessage());
        }

    }

    /**
     * Forwards a message only when its skip content parses to an Intent whose MTMessageExtra extra
     * decodes to JSON carrying a message id. Every other case drops the message without a report,
     * and exceptions are logged and swallowed.
     */
    public void onForegroundMessageArrived(UPSNotificationMessage message) {
        try {
            if (!isSupport) {
                return;
            }
            MTCommonLog.debugOnly(TAG, "onForegroundMessageArrived:" + message.toString());
            MTCommonLog.d(TAG, "onForegroundMessageArrived");
            String skipContent = message.getSkipContent();
            if (!TextUtils.isEmpty(skipContent)) {
                Intent intent = NotificationUtil.parseUri(skipContent);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras.size() > 0) {
                        String action = extras.getString("MTMessageExtra");
                        if (!TextUtils.isEmpty(action)) {
                            // SM4Util.decodeMessage turns the extra into a JSON string; an empty
                            // result ends processing.
                            String strExtras = SM4Util.decodeMessage(action);
                            if (!TextUtils.isEmpty(strExtras)) {
                                JSONObject jsonObject = new JSONObject(strExtras);
                                String messageId = NotificationUtil.getMessageId(jsonObject);
                                if (!TextUtils.isEmpty(messageId)) {
                                    MTCommonLog.d(TAG, "onForegroundMessageArrived messageId:" + messageId);
                                    Context applicationContext = getApplication().getApplicationContext();
                                    // When n_extras is absent, optJSONObject returns null, and
                                    // that null is passed to convertJsonToBundle.
                                    JSONObject n_extras = jsonObject.optJSONObject("n_extras");
                                    Bundle convertJsonToBundle = NotificationUtil.convertJsonToBundle(n_extras);
                                    JSONArray n_target_event = jsonObject.optJSONArray("n_target_event");
                                    // Target events travel as the array's JSON text, or an empty
                                    // string when the array is missing or empty; for example, an
                                    // array holding "a" becomes the string ["a"].
                                    String n_target_event_string = "";
                                    if (n_target_event != null && n_target_event.length() > 0) {
                                        n_target_event_string = n_target_event.toString();
                                    }
                                    // optString gives an empty string when n_appkey is absent.
                                    String appKey = jsonObject.optString("n_appkey");
                                    // Combines fields from the vivo message (its numeric id as
                                    // text, title, content) with fields decoded from the extra;
                                    // platform byte 1 and display-foreground "0" are fixed.
                                    NotificationMessage notificationMessage = new NotificationMessage()
                                            .setMessageId(messageId)
                                            .setPlatform((byte) 1)
                                            .setPlatformMessageId(message.getMsgId() + "")
                                            .setTitle(message.getTitle())
                                            .setContent(message.getContent())
                                            .setDisplayForeground("0")
                                            .setExtras(convertJsonToBundle)
                                            .setTargetEvent(n_target_event_string)
                                            .setAppkey(appKey);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("message", notificationMessage);
                                    // Sent from the Application's context rather than a
                                    // caller-supplied one, with the message stored under the key
                                    // "message".
                                    MTCommonPrivatesApi.sendMessageToMainProcess(applicationContext, 3303, bundle);
                                }
                            }
                        }
                    }
                }

            }
        } catch (Throwable e) {
            MTCommonLog.d(TAG, "onForegroundMessageArrived failed " + e.getMessage());
        }
    }

    /**
     * Packs a status report tagged with platform byte 5 and sends it to the main process under
     * 3022, with code, mCode, type and from passed through unchanged. Calls from init use from=1,
     * and the on/off calls use from=0.
     */
    public void onNode(Context context, int code, int mCode, int type, int from) {
        Bundle bundle = new Bundle();
        bundle.putByte("platform", (byte) 5);
        bundle.putInt("code", code);
        bundle.putInt("mCode", mCode);
        bundle.putInt("type", type);
        bundle.putInt("from", from);
        MTCommonPrivatesApi.sendMessageToMainProcess(context, 3022, bundle);
    }

    /**
     * An empty token is dropped without any status report. Otherwise the token is wrapped with
     * platform byte 5 and sent under 3021, and a 3008/3901 status follows carrying the caller's
     * from value.
     */
    public void onToken(Context context, String token, int from) {
        if (TextUtils.isEmpty(token)) {
            MTCommonLog.d(TAG, "onToken:token is empty");
            return;
        }
        PlatformTokenMessage platformTokenMessage = new PlatformTokenMessage().setPlatform((byte) 5).setToken(token);
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", platformTokenMessage);
        // Runs before the token is dispatched, so the push API is initialized by the time the main
        // process receives it.
        MTPushPrivatesApi.init(context);
        MTCommonPrivatesApi.sendMessageToMainProcess(context.getApplicationContext(), 3021, bundle);
        onNode(context, 3008, 0, 3901, from);
    }

    /**
     * Does nothing unless init set isSupport. The SDK call gets a null listener, so the 3102/3903
     * status is reported as soon as the request is issued, without waiting for its result.
     */
    public void turnOffPush(Context context) {
        try {
            if (isSupport) {
                PushClient.getInstance(context).turnOffPush(null);
                onNode(context, 3102, 0, 3903, 0);
            }
        } catch (Throwable e) {
            MTCommonLog.d(TAG, "turnOffPush failed " + e.getMessage());
        }
    }

    /**
     * Mirrors turnOffPush, reporting 3101/3902 right after the request is issued.
     */
    public void turnOnPush(Context context) {
        try {
            if (isSupport) {
                PushClient.getInstance(context).turnOnPush(null);
                onNode(context, 3101, 0, 3902, 0);
            }
        } catch (Throwable e) {
            MTCommonLog.d(TAG, "turnOnPush failed " + e.getMessage());
        }
    }
}
