package cn.sylatec.library.log;

/**
 * 统计日志配置
 */
public class LogConfig {

    /**
     * 为 true 时打印 DXYLog 日志
     */
    public static boolean debug = false;

    /**
     * 日志目录（存储根目录下，后接包名），即应用的外部数据目录
     */
    public static String logDir = "Android/data/";
}
