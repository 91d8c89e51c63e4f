/*
 * Holds JDBC settings in static fields and reads enabled machine rows with them. init must run
 * first: it fills url, user and password from properties or defaults, then picks and loads the H2
 * or MySQL driver from the URL prefix. getConnection opens a new connection from those fields on
 * each call. getEnabledMachines returns its rows wrapped in DbResult and turns SQL failures into
 * messages instead of throwing.
 */
package belreza.service;

import belreza.LogUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 数据库服务 - 通过 JDBC 查询 machine_info 表
 */
public class DbService {

    private static String url;
    private static String user;
    private static String password;
    private static boolean isH2;

    public static boolean isH2() { return isH2; }

    /** 从 Properties 初始化配置 */
    public static void init(Properties config) {
        url = config.getProperty("db.url",
                "jdbc:mysql://127.0.0.1:3308/weaverops?useUnicode=true&useSSL=false&characterEncoding=utf8&serverTimezone=Asia/Shanghai");
        user = config.getProperty("db.user", "weaverops");
        password = config.getProperty("db.password", "");

        // Any URL without the jdbc:h2: prefix is treated as MySQL.
        isH2 = url != null && url.startsWith("jdbc:h2:");
        String driverClass = isH2 ? "org.h2.Driver" : "com.mysql.cj.jdbc.Driver";
        try {
            // Loading the class registers the driver with DriverManager; a missing driver stops
            // init with an unchecked exception.
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("数据库驱动加载失败: " + driverClass, e);
        }

        LogUtil.info("数据库配置: " + url.replaceAll("//.*@", "//***@"));
    }

    /**
     * On success error is null and data holds the rows; on failure data is null and error holds
     * the message.
     */
    public static class DbResult {
        public boolean success;
        public String error;
        public List<Map<String, String>> data;
        public DbResult(boolean success, String error, List<Map<String, String>> data) {
            this.success = success;
            this.error = error;
            this.data = data;
        }
    }

    /** 获取数据库连接 */
    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /** 获取数据库URL */
    public static String getDbUrl() {
        return url;
    }

    /** 获取数据库用户名 */
    public static String getDbUser() {
        return user;
    }

    /** 查询 machine_info 中 enable='1' 的记录 */
    public static DbResult getEnabledMachines() {
        List<Map<String, String>> list = new ArrayList<>();
        String sql = "SELECT id, ip, machine_name, machine_type FROM machine_info WHERE enable='1'";

        // The result set, statement and connection are closed even if reading a row throws.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", nvl(rs.getString("id")));
                m.put("ip", nvl(rs.getString("ip")));
                // Snake_case columns become camelCase keys, and SQL nulls become empty strings.
                m.put("machineName", nvl(rs.getString("machine_name")));
                m.put("machineType", nvl(rs.getString("machine_type")));
                list.add(m);
            }
            return new DbResult(true, null, list);

        } catch (SQLException e) {
            String msg = e.getMessage();
            LogUtil.error("数据库查询失败: " + msg, e);
            // Failures are classified by message text; a null message or one matching neither
            // substring gets the generic error.
            if (msg != null && msg.contains("Communications")) {
                return new DbResult(false, "无法连接数据库，请检查数据库服务是否启动 (" + url.replaceAll("//.*@", "//***@") + ")", null);
            }
            if (msg != null && msg.contains("Access denied")) {
                return new DbResult(false, "数据库认证失败，请检查用户名密码", null);
            }
            return new DbResult(false, "数据库查询失败: " + msg, null);
        }
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
