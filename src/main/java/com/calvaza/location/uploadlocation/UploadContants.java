package com.calvaza.location.uploadlocation;

/**
 * 描述：常量类
 */
public class UploadContants {
    /**
     * 内部取消后台定位广播值
     */
    public static String CANCLE_ACTION = "com.daoyixun.uploadtion.cancle";

    /**
     * 外部,启动或者停止服务的广播Action的key
     */
    public static String START_OR_STOP_SERVICE = "start_or_staop";
}
