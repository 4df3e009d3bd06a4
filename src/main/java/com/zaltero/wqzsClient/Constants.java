/*
 * Shared constants: a log tag, a certificate file name and the audio route codes 0 to 7, which are
 * plain ints compared by value, as PttStateMachine.setPlaying does with AH_AUDIO_ROUTE_SPP.
 */
package com.zaltero.wqzsClient;

public class Constants {
    /*
     * 设备证书文件名
     */
    public final static String CONSTANTS_CERTIFICATOR_FILE_NAME = "";

    /*
     * AH TAG
     */
    public final static String TAG = "wqzsClient";

    /*
     * 音频路由可能的值
     */
    public static final int AH_AUDIO_ROUTE_UNKNOWN = 0;
    public static final int AH_AUDIO_ROUTE_SCO = 1;
    public static final int AH_AUDIO_ROUTE_HEADPHONE = 2;
    public static final int AH_AUDIO_ROUTE_SPEAKER = 3;
    public static final int AH_AUDIO_ROUTE_A2DP = 4;
    public static final int AH_AUDIO_ROUTE_SPP = 5;
    public static final int AH_AUDIO_ROUTE_SPP_STANDBY = 6;
    public static final int AH_AUDIO_ROUTE_VOIP_CALL = 7;
}
