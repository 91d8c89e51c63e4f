/*
 * Writes each log call as one standard-error line of timestamp, level and message; the throwable
 * overload appends the exception's class and message unless the throwable is null.
 */
package belreza;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具 - 每条一行写到标准错误：时间 级别 内容
 */
public class LogUtil {

    public static void info(String msg) { log("INFO", msg); }

    public static void warn(String msg) { log("WARN", msg); }

    public static void error(String msg) { log("ERROR", msg); }

    public static void error(String msg, Throwable t) {
        log("ERROR", t == null ? msg : msg + " - " + t.getClass().getName() + ": " + t.getMessage());
    }

    private static void log(String level, String msg) {
        // Made per call because SimpleDateFormat instances are not thread-safe.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        System.err.println(time + " " + level + " " + msg);
    }
}
