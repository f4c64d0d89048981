/*
 * Holds integer product-id constants, mostly as transmit/receive pairs. As static final primitives
 * they are inlined into the code that uses them, so changing a value needs a rebuild of that code.
 */
package com.valvolia.device.utils;

/**
 * 文件描述：app设备相关的属性信息的Value
 */
public class DeviceAttrConstant {

    /**
     * 发射"77"，接收"78"
     */
    public static final int BLINK_M1_TX_PID = 77;
    /**
     * The order in pairs is not uniform: here transmit is 77 and receive 78, but GLINK and OMIC2
     * give transmit the higher number, so direction cannot be inferred from the value.
     */
    public static final int BLINK_M1_RX_PID = 78;

    /**
     * glink
     */
    public static final int GLINK_TX_PID = 84;
    public static final int GLINK_RX_PID = 83;

    public static final int OMIC2_TX_PID = 21;
    public static final int OMIC2_RX_PID = 20;

    /**
     * These four are not paired: they give one plain value plus separate PP and FP values.
     */
    public static final int WITALK9_1_9_MONEY_PID = 81;
    public static final int WITALK9_1_9_PP_PID = 87;
    public static final int WITALK9_1_9_FP_PID = 86;
    public static final int WITALK9_2_4_PID = 89;

    public static final int WITALK9_NEO_PP_PID = 74;
    public static final int WITALK9_NEO_FP_PID = 73;

    public static final int BOYAMIC2_TX_PID = 23;
    public static final int BOYAMIC2_RX_PID = 22;

    public static final int BOYAMIC_TX_PID = 17;
    public static final int BOYAMIC_RX_PID = 16;

    public static final int BOYAMAGIC_TX_PID = 25;
    public static final int BOYAMAGIC_RX_PID = 24;

    /**
     * A third receiver value next to 24; all values in this class are distinct.
     */
    public static final int BOYAMAGIC_RX_PID_DU = 26;

    public static final int MM1AI_RX_PID = 27;
    public static final int BOYA_AI_RECORD_RX = 28;

    /**
     * mini pro
     */
    public static final int BOYA_MINI_PRO_RX_PID = 29;//接收
    public static final int BOYA_MINI_PRO_TX_PID = 30;//发射

    /**
     * mini X
     */
    public static final int BOYA_MINI_X_RX_PID = 31;//接收
    public static final int BOYA_MINI_X_TX_PID = 32;//发射

    public static final int SARAMONIC_AIR_SE_TX_PID = 101;
    public static final int SARAMONIC_AIR_SE_RX_PID = 102;
}
