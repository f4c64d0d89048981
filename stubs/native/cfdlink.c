/*
 * Stand-in for libcfdlink (the protocol library behind CFDLinkNativeJni's natives, not to be had).
 * Each native that the app calls forwards to the static method of the same name and signature in
 * the Java engine cfdlink.CfdLinkEngine (stubs/cfdlink), which does the work. Natives reached only
 * by uncalled wrappers have no body here; JNI fails only if one is called.
 */
#include <jni.h>

static jclass engine;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* FindClass here uses the class loader that loaded CFDLinkNativeJni */
    jclass k = (*e)->FindClass(e, "cfdlink/CfdLinkEngine");
    if (k == NULL) return JNI_ERR;
    engine = (*e)->NewGlobalRef(e, k);
    return JNI_VERSION_1_6;
}

static jmethodID mid(JNIEnv *e, const char *name, const char *sig) {
    return (*e)->GetStaticMethodID(e, engine, name, sig);
}

#define UNPAREN(...) __VA_ARGS__
#define FN(ret, cname) JNIEXPORT ret JNICALL Java_com_valvolia_device_CFDLinkNativeJni_##cname
/* void natives; P = (, parameters after JNIEnv * and jclass), A = (, the same as arguments) */
#define V(cname, jname, sig, P, A) FN(void, cname)(JNIEnv *e, jclass c UNPAREN P) { \
    jmethodID m = mid(e, jname, sig); if (m) (*e)->CallStaticVoidMethod(e, engine, m UNPAREN A); }
/* natives returning a value through Call<type>StaticMethod */
#define R(ret, type, cname, jname, sig, P, A) FN(ret, cname)(JNIEnv *e, jclass c UNPAREN P) { \
    jmethodID m = mid(e, jname, sig); return m ? (ret) (*e)->CallStatic##type##Method(e, engine, m UNPAREN A) : 0; }

#define P0 ()
#define A0 ()
#define P1 (, jint a)
#define A1 (, a)
#define P2 (, jint a, jint b)
#define A2 (, a, b)
#define P3 (, jint a, jint b, jint d)
#define A3 (, a, b, d)
#define P4 (, jint a, jint b, jint d, jint f)
#define A4 (, a, b, d, f)
#define P5 (, jint a, jint b, jint d, jint f, jint g)
#define A5 (, a, b, d, f, g)

/* ports and parsing */
V(initPlatform, "initPlatform", "()V", P0, A0)
R(jint, Int, addCFDLinkDeviceNode, "addCFDLinkDeviceNode", "()I", P0, A0)
V(delCFDLinkDeviceNode, "delCFDLinkDeviceNode", "(I)V", P1, A1)
V(setBleConnectType_1n, "setBleConnectType_n", "(I)V", P1, A1)
V(setHidMFiConnectType_1n, "setHidMFiConnectType_n", "(I)V", P1, A1)
V(parseCFDLink, "parseCFDLink", "([BI)V", (, jbyteArray buf, jint port), (, buf, port))

/* requests */
V(requestDeviceDescriben, "requestDeviceDescriben", "(III)V", P3, A3)
V(getDeviceAttrLanguageEntry_1n, "getDeviceAttrLanguageEntry_n", "(III)V", P3, A3)
V(createDeviceNameMsgPacketn, "createDeviceNameMsgPacketn", "(III)V", P3, A3)
V(createDeviceSysVerMsgPacketn, "createDeviceSysVerMsgPacketn", "(III)V", P3, A3)
V(readCFDLDevSnCode, "readCFDLDevSnCode", "(III)V", P3, A3)
V(getDeviceAliasName_1n, "getDeviceAliasName_n", "(III)V", P3, A3)
V(subscribeAttrs, "subscribeAttrs", "(III)V", P3, A3)
V(BOYAMicAttributeSubscribe, "BOYAMicAttributeSubscribe", "(III)V", P3, A3)
V(getAttrValue, "getAttrValue", "(III)V", P3, A3)
V(getBOYAMicAllValue, "getBOYAMicAllValue", "(III)V", P3, A3)
V(getBOYAMicSingleValue, "getBOYAMicSingleValue", "(IIII)V", P4, A4)
V(getBlinkMeRxUcAttrValue, "getBlinkMeRxUcAttrValue", "(IIII)V", P4, A4)
V(setBOYAMicSingleValue, "setBOYAMicSingleValue", "(IIIII)V", P5, A5)
V(setAndGetBoyaMicGroupSetAttrValue, "setAndGetBoyaMicGroupSetAttrValue", "(IIIII)V", P5, A5)
V(setBOYAMicByteArrValue, "setBOYAMicByteArrValue", "(IIII[B)V", (, jint a, jint b, jint d, jint f, jbyteArray v), (, a, b, d, f, v))
V(setBlinkMeRxUcAttrValue, "setBlinkMeRxUcAttrValue", "(IIII[B)V", (, jint a, jint b, jint d, jint f, jbyteArray v), (, a, b, d, f, v))
V(payloadToDevice, "payloadToDevice", "(IIII[B)V", (, jint a, jint b, jint d, jint f, jbyteArray v), (, a, b, d, f, v))
V(BYLink3Update, "BYLink3Update", "(III[B)V", (, jint a, jint b, jint d, jbyteArray v), (, a, b, d, v))
V(setDeviceAliasName_1n, "setDeviceAliasName_n", "(IIILjava/lang/String;Ljava/lang/String;)V",
  (, jint a, jint b, jint d, jstring s, jstring t), (, a, b, d, s, t))
V(setDeviceAttr, "setDeviceAttr", "(III[BLjava/lang/String;Ljava/lang/String;)V",
  (, jint a, jint b, jint d, jbyteArray v, jstring s, jstring t), (, a, b, d, v, s, t))
V(request_1attr_1path_1by_1name_1native, "request_attr_path_by_name_native", "(IIILjava/lang/String;)V",
  (, jint a, jint b, jint d, jstring s), (, a, b, d, s))
R(jint, Int, blinkMeCanRecUpdateData_1n, "blinkMeCanRecUpdateData_n", "([B)I", (, jbyteArray v), (, v))

/* firmware: bootloader request and slicing */
R(jint, Int, createDevBootloaderMsgPacketn, "createDevBootloaderMsgPacketn", "(IIILjava/lang/String;I)I",
  (, jint a, jint b, jint d, jstring s, jint mode), (, a, b, d, s, mode))
R(jint, Int, getSliceSizen, "getSliceSizen", "(III)I", P3, A3)
V(sliceFileByC, "sliceFileByC", "(IIIILjava/lang/String;)V", (, jint a, jint b, jint d, jint f, jstring s), (, a, b, d, f, s))

/* helpers */
R(jint, Int, calculateHeartbeatLong_1n, "calculateHeartbeatLong_n", "(I)I", P1, A1)
R(jstring, Object, formatSpace, "formatSpace", "(Ljava/lang/String;)Ljava/lang/String;", (, jstring s), (, s))
R(jint, Int, getIntBitByPosition, "getIntBitByPosition", "(II)I", P2, A2)
R(jint, Int, isShowOrHide, "isShowOrHide", "(I)I", P1, A1)
R(jint, Int, isReadOnly, "isReadOnly", "(I)I", P1, A1)
