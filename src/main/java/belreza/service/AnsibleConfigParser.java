/*
 * Reads an Ansible-style inventory file and reduces it to one map of SSH connection settings.
 * parse starts from defaults and hands each non-blank, non-[group] line to extractVal once per
 * key, so a value found on a later line replaces an earlier one. A missing file returns the
 * defaults, and a read failure is logged and also returns the defaults.
 */
package belreza.service;

import belreza.LogUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnsibleConfigParser {

    /**
     * Resolved against the working directory, so which file is read depends on where the process
     * was started.
     */
    private static final Path CONFIG_PATH = Paths.get(System.getProperty("user.dir"),
            "../app/config/ansible/connection_hosts");

    /**
     * 返回格式: Map { "host", "user", "password", "port" }
     */
    public static Map<String, String> parse() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("host", "");
        result.put("user", "root");
        result.put("password", "");
        result.put("port", "22");

        if (!Files.exists(CONFIG_PATH)) {
            return result;
        }

        try {
            List<String> lines = Files.readAllLines(CONFIG_PATH);
            for (String line : lines) {
                // Trimming lets indented lines still be recognised as headers or blanks.
                line = line.trim();
                // 跳过 [group] 标题行和空行
                if (line.startsWith("[") || line.isEmpty()) {
                    continue;
                }
                // 提取用户名  ansible_user='root'
                result.put("user", extractVal(line, "ansible_user", result.get("user")));
                // 提取密码  ansible_ssh_pass='xxx'
                result.put("password", extractVal(line, "ansible_ssh_pass", result.get("password")));
                // 提取端口  ansible_port=22
                result.put("port", extractVal(line, "ansible_port", result.get("port")));
                // 主机地址取 ansible_host，非空时覆盖
                String host = extractVal(line, "ansible_host", result.get("host"));
                // Each key falls back to its current value, so a line without it changes nothing;
                // only host also rejects an empty result, so ansible_host='' cannot clear an
                // earlier host while an empty quoted password can.
                if (host != null && !host.isEmpty()) {
                    result.put("host", host);
                }
            }
        } catch (IOException e) {
            LogUtil.warn("解析ansible配置失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 从行中提取 key='value' 格式的值，同时兼容 key="value" 和 key=value 格式
     */
    private static String extractVal(String line, String key, String defaultVal) {
        // 优先匹配  key='value'
        int idx = line.indexOf(key + "='");
        // The quoted forms are tried first because the bare key= search below would also match
        // key='x' and keep the quote in the value.
        if (idx >= 0) {
            int start = idx + key.length() + 2; // key + ='
            int end = line.indexOf("'", start);
            // An empty quoted value ('' or "") gives "".
            if (end >= start) {
                return line.substring(start, end);
            }
        }

        // 其次匹配  key="value"
        idx = line.indexOf(key + "=\"");
        if (idx >= 0) {
            int start = idx + key.length() + 2; // key + ="
            int end = line.indexOf("\"", start);
            if (end >= start) {
                return line.substring(start, end);
            }
        }

        // 最后匹配  key=value （空格结束）
        idx = line.indexOf(key + "=");
        if (idx >= 0) {
            // Example: for ansible_port=22 at index 0, start is 13 and the loop stops at length
            // 15, returning 22.
            int start = idx + key.length() + 1;
            int end = start;
            // An unquoted value ends at the first whitespace or at the end of the line.
            while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                end++;
            }
            if (end > start) {
                return line.substring(start, end);
            }
        }

        // Also reached when nothing follows the equals sign.
        return defaultVal;
    }
}
