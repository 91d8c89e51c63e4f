/*
 * Changes a machine's IP address by rewriting its configuration files over SSH, then updating
 * database rows, and can undo the file changes batch by batch. migrateOneStreaming loads the
 * machine's services from server_machine joined with machine_info, turns each into file patterns
 * with getFilesToModify, expands them remotely with find, then backs up and sed-edits each file
 * before handling node-specific files, /etc/hosts and database rows. Backup rows pile up in memory
 * as pipe-joined strings and are written only at the end, next to one batch row. rollback reads
 * those rows back by batch id and copies each backup over its original. ensureTables must have run
 * so that these tables exist.
 */
package belreza.service;

import belreza.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * IP变更迁移服务 — 迁移 + 回滚 + 历史记录
 *
 * 流程：
 * 1. 通过 server_machine + machine_info 查出该机器上的所有服务
 * 2. 直接计算需要替换IP的文件列表（按 server_name + server_type + install_path 拼出）
 * 3. 循环：备份 → 替换内容 → 记录结果
 * 4. 给出成功/失败统计
 * 5. 支持按批次回滚
 * 6. 所有记录存数据库，支持历史查询
 */
public class MigrationService {

    /**
     * Remote directory on the target host. Each migration puts its backups under
     * batch_<yyyyMMdd_HHmmss> below it.
     */
    private static final String BACKUP_BASE = "/opt/weaver/e-monitor/migration";

    /** 安装基础路径，默认 /opt/weaver/e-monitor */
    public static String emonitorBase = "/opt/weaver/e-monitor";

    // ===== 确保数据库表存在 =====

    public static void ensureTables() throws SQLException {
        // Column types depend on the database: H2 gets TIMESTAMP and no table options, and any
        // other database gets DATETIME plus the InnoDB/utf8 suffix.
        boolean isH2 = DbService.isH2();
        String idType = "VARCHAR(36)";
        String tsType = isH2 ? "TIMESTAMP" : "DATETIME";
        String extra = isH2 ? "" : " ENGINE=InnoDB DEFAULT CHARSET=utf8";

        // Holds one row per migration run. saveBatchToDb inserts it as 'completed', and rollback
        // later sets it to 'rolled_back' or 'rollback_failed'.
        String sqlBatch = "CREATE TABLE IF NOT EXISTS e10_migration_batch (" +
                "id " + idType + " PRIMARY KEY," +
                "batch_no VARCHAR(20) NOT NULL," +
                "src_ip VARCHAR(45) NOT NULL," +
                "new_ip VARCHAR(45) NOT NULL," +
                "total_files INT DEFAULT 0," +
                "success_count INT DEFAULT 0," +
                "fail_count INT DEFAULT 0," +
                "status VARCHAR(20) DEFAULT 'running'," +
                "created_at " + tsType + " DEFAULT CURRENT_TIMESTAMP" +
                ")" + extra;

        // Holds one row per file touched. The statuses written here are 'replaced', 'find_failed',
        // 'failed:<message>' and, after a rollback, 'restored'. Its new_ip column holds the host
        // the file lives on.
        String sqlBackup = "CREATE TABLE IF NOT EXISTS e10_migration_backup (" +
                "id " + idType + " PRIMARY KEY," +
                "batch_id " + idType + " NOT NULL," +
                "src_ip VARCHAR(45) NOT NULL," +
                "new_ip VARCHAR(45) NOT NULL," +
                "server_name VARCHAR(100)," +
                "server_type VARCHAR(50)," +
                "original_path VARCHAR(500)," +
                "backup_path VARCHAR(500)," +
                "file_size BIGINT DEFAULT 0," +
                "status VARCHAR(20) DEFAULT 'backed_up'," +
                "created_at " + tsType + " DEFAULT CURRENT_TIMESTAMP" +
                ")" + extra;

        // The unique key on src_ip allows at most one mapping row per source address.
        String sqlMapping = "CREATE TABLE IF NOT EXISTS e10_ip_mapping (" +
                "id " + idType + " PRIMARY KEY," +
                "src_machine_id VARCHAR(36)," +
                "src_ip VARCHAR(45) NOT NULL," +
                "src_machine_name VARCHAR(100)," +
                "new_ip VARCHAR(45) NOT NULL," +
                "ssh_user VARCHAR(50) DEFAULT 'root'," +
                "ssh_password VARCHAR(100)," +
                "ssh_port INT DEFAULT 22," +
                "test_status VARCHAR(20)," +
                "test_result VARCHAR(500)," +
                "test_time " + tsType + "," +
                "created_at " + tsType + " DEFAULT CURRENT_TIMESTAMP," +
                "UNIQUE KEY uk_src_ip (src_ip)" +
                ")" + extra;

        // Each statement uses CREATE TABLE IF NOT EXISTS, so repeated calls do nothing once the
        // tables exist. Unlike the other database methods here, this one passes SQLException to
        // the caller instead of logging it.
        try (Connection conn = DbService.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(sqlBatch);
            stmt.execute(sqlBackup);
            stmt.execute(sqlMapping);
        }
    }

    // ===== 按 machine_id 直接查服务并计算需要替换的文件列表 =====

    /** 服务查询结果 */
    public static class ServiceInfo {
        /**
         * These fields are filled through nvl by both service queries, so they are never null
         * there. An empty string stands for a NULL column.
         */
        public String serverName;
        public String serverType;
        public String installPath;
        public String machineIp;
    }

    /**
     * 按 machine_id 直接查该机器上的 Java/周边服务
     */
    public static List<ServiceInfo> getServicesByMachineId(String machineId) {
        // Collects only the rows that pass every filter in the WHERE clause. On a SQL error it
        // logs and returns whatever rows were read so far, which may be none, so callers can't
        // tell a failure from a machine that has no services.
        List<ServiceInfo> list = new ArrayList<>();
        String sql =
            "SELECT sm.server_name, sm.server_type, sm.install_path, mi.ip AS machine_ip " +
            "FROM server_machine sm " +
            "JOIN machine_info mi ON sm.machine_id = mi.id " +
            "WHERE sm.machine_id = ? " +
            "AND mi.enable = '1' " +
            "AND sm.status = 4 " +
            "AND sm.deleted = 0 " +
            "AND sm.enable = 1";

        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, machineId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ServiceInfo info = new ServiceInfo();
                    // nvl turns NULL into "", which keeps the later endsWith and indexOf calls on
                    // installPath from throwing.
                    info.serverName = nvl(rs.getString("server_name"));
                    info.serverType = nvl(rs.getString("server_type"));
                    info.installPath = nvl(rs.getString("install_path"));
                    info.machineIp = nvl(rs.getString("machine_ip"));
                    list.add(info);
                }
            }
        } catch (SQLException e) {
            LogUtil.error("getServicesByMachineId 失败: machineId=" + machineId, e);
        }
        return list;
    }

    /**
     * 从 machine_id 对应的首个服务 install_path 提取机器安装根目录
     * （截取到第 5 个字符之后出现的第一个 "/" 之前）
     */
    public static String getMachineBasePath(String machineId) {
        // Worked example: install_path "/opt/e-monitor/x" has its first "/" at or after index 5 at
        // index 14, which gives "/opt/e-monitor". A path with no "/" from index 5 on, or a machine
        // with no services, falls back to emonitorBase.
        List<ServiceInfo> services = getServicesByMachineId(machineId);
        if (!services.isEmpty()) {
            String p = services.get(0).installPath;
            // The search starts at index 5, so a slash at index 4 such as the one in "/opt/" is
            // skipped. For "/data/x" it finds index 5 and returns "/data".
            int secondSlash = p.indexOf("/", 5); // 从下标 5 开始查找
            if (secondSlash > 0) return p.substring(0, secondSlash);
        }
        // 回退到默认路径
        return emonitorBase;
    }

    /**
     * 按源IP查该机器上的 Java/周边服务
     */
    public static List<ServiceInfo> getServicesBySrcIp(String srcIp) {
        // This is the same query as getServicesByMachineId, but keyed by machine_info.ip. Services
        // from every enabled machine row with that IP are returned together.
        List<ServiceInfo> list = new ArrayList<>();
        String sql =
            "SELECT sm.server_name, sm.server_type, sm.install_path, mi.ip AS machine_ip " +
            "FROM server_machine sm " +
            "JOIN machine_info mi ON sm.machine_id = mi.id " +
            "WHERE mi.ip = ? " +
            "AND mi.enable = '1' " +
            "AND sm.status = 4 " +
            "AND sm.deleted = 0 " +
            "AND sm.enable = 1";

        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, srcIp);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ServiceInfo info = new ServiceInfo();
                    info.serverName = nvl(rs.getString("server_name"));
                    info.serverType = nvl(rs.getString("server_type"));
                    info.installPath = nvl(rs.getString("install_path"));
                    info.machineIp = nvl(rs.getString("machine_ip"));
                    list.add(info);
                }
            }
        } catch (SQLException e) {
            LogUtil.error("getServicesBySrcIp 失败: srcIp=" + srcIp, e);
        }
        return list;
    }

    /**
     * 直接计算一个 ServiceInfo 需要替换 IP 的文件列表
     * 按规则拼出路径，通配符 * 由 find 命令在服务器端展开
     */
    public static List<String> getFilesToModify(ServiceInfo srv) {
        List<String> files = new ArrayList<>();
        String base = srv.installPath;
        // The trailing slash is stripped so that the appended "/bin/..." parts don't produce "//".
        // A null installPath is left as it is and becomes the text "null" in the patterns.
        if (base != null && base.endsWith("/")) base = base.substring(0, base.length() - 1);

        if ("E10_MICRO".equals(srv.serverType)) {
            String name = srv.serverName;
            if (!"weaver-gateway".equals(name) && !"weaver-open-gateway".equals(name)) {
                // 除 weaver-im 外替换 catalina.sh
                if (!"weaver-im".equals(name)) {
                    files.add(base + "/bin/catalina.sh");
                }
            } else {
                // gateway 和 open-gateway: base 下 *.sh 全部替换
                files.add(base + "/*.sh");
            }
            // 除 weaver-intunifyauth-backserver 外，config-center/* 全部替换
            if (!"weaver-intunifyauth-backserver".equals(name)) {
                files.add(base + "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/*");
            }
        } else if ("around_server".equals(srv.serverType)) {
            if ("nginx".equals(srv.serverName)) {
                files.add(base + "/conf.d/*");
            } else if ("elasticsearch".equals(srv.serverName)) {
                files.add(base + "/config/*");
            }
        }
        return files;
    }

    // ===== 执行迁移 =====

    public static class MigrateRowResult {
        /**
         * batchId is the UUID key to pass to rollback. fileCount is the final totalFiles, which
         * includes node files and /etc/hosts.
         */
        public String srcIp;
        public String newIp;
        public boolean success;
        public String message;
        public String batchId;
        public int fileCount;
    }

    /**
     * No callback, machine id or name: the mapping is srcIp to newIp alone, services are found by
     * srcIp and the node type by the name stored in the database.
     */
    public static MigrateRowResult migrateOne(String srcIp, String newIp, String sshUser, String sshPassword) {
        // Same as the streaming call with no callback, so no progress events are sent.
        return migrateOneStreaming(srcIp, newIp, sshUser, sshPassword, null);
    }

    public static MigrateRowResult migrateOneStreaming(String srcIp, String newIp,
                                                       String sshUser, String sshPassword,
                                                       MigrateCallback cb) {
        // The mapping holds only the single srcIp→newIp pair. Map.of throws NullPointerException
        // if either IP is null.
        return migrateOneStreaming(srcIp, newIp, sshUser, sshPassword, cb, Map.of(srcIp, newIp), null, null);
    }

    /**
     * 流式迁移（支持多IP映射 + 节点文件替换）
     * @param ipMapping 旧→新的多对IP映射，sed 替换规则全部由它生成
     * @param machineId 机器ID，非空时按 machine_id 查服务，否则按 srcIp 查
     * @param machineName 机器名称，用于识别是否为运维主节点，为空时按 srcIp 查数据库
     * 逻辑：查询该机器所有服务 → 循环处理每个服务的文件 → 节点文件 → /etc/hosts → 数据库
     */
    public static MigrateRowResult migrateOneStreaming(String srcIp, String newIp,
                                                       String sshUser, String sshPassword,
                                                       MigrateCallback cb,
                                                       Map<String, String> ipMapping,
                                                       String machineId, String machineName) {
        MigrateRowResult result = new MigrateRowResult();
        result.srcIp = srcIp;
        result.newIp = newIp;

        // batchNo has one-second resolution and names both the backup directory and the batch_no
        // column. The random batchId is what keys the backup rows to this run.
        String batchNo = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        LogUtil.info("=== 开始迁移 " + srcIp + " → " + newIp + " 批次=" + batchNo + " ===");

        String batchId = UUID.randomUUID().toString();
        result.batchId = batchId;
        String backupDir = BACKUP_BASE + "/batch_" + batchNo;

        // 判断是否为运维主节点
        // 优先级：1. 调用方传入的 machineName → 2. 根据 srcIp 查数据库（fallback）
        String machineNameUsed = (machineName != null && !machineName.isEmpty())
                ? machineName : getMachineNameByIp(srcIp);
        // When the name is neither passed in nor found, getMachineNameByIp returns "", so the
        // machine is treated as an agent node in step 3.
        boolean isMainNode = machineNameUsed.contains("主节点");

        // Every found file adds to totalFiles and then to exactly one of successFiles or
        // failFiles. A failed find adds to failFiles only.
        int totalFiles = 0, successFiles = 0, failFiles = 0;
        List<String> backupRecords = new ArrayList<>();

        // 第1步：有 machine_id 时按 machine_id 查该机器下的所有服务，否则按源IP查
        List<ServiceInfo> services = (machineId != null && !machineId.isEmpty())
                ? getServicesByMachineId(machineId)
                : getServicesBySrcIp(srcIp);
        // Services are looked up by machine id when one is given, and otherwise by source IP.
        if (cb != null) cb.onProgress("info", srcIp, "查询到 " + services.size() + " 个关联服务");

        // 第2步：按文件替换IP（遍历所有 IP 映射）
        for (ServiceInfo srv : services) {
            List<String> filePatterns = getFilesToModify(srv);
            // Services with no pattern, per getFilesToModify, skip SSH entirely.
            if (filePatterns.isEmpty()) continue;

            // 根据服务所在机器的数据库IP确定 SSH 目标
            // SSH goes to the machine's IP as resolved through the mapping, so each machine must
            // already answer on its new address.
            String targetIp = resolveTargetIp(srv.machineIp, srcIp, newIp, ipMapping);
            String typeLabel = "E10_MICRO".equals(srv.serverType) ? "E10微服务" : "周边服务";
            int svcFiles = 0, svcSuccess = 0, svcFail = 0;

            for (String pattern : filePatterns) {
                String findCmd = buildFindCmd(pattern);
                // Port 22 is fixed for every SSH call in this class, whatever ssh_port says.
                SshService.Result findR = SshService.exec(targetIp, 22, sshUser, sshPassword, findCmd);
                // The record for a failed find has an empty backup path, so rollback counts it as
                // skipped rather than trying to restore it.
                if (!findR.success) {
                    failFiles++;
                    if (cb != null) cb.onProgress("error", srv.serverName, "查找文件失败: " + pattern);
                    backupRecords.add(buildBackupRecord(batchId, srcIp, newIp, srv.serverName, srv.serverType, pattern, "", "find_failed"));
                    continue;
                }

                // find prints one path per line. Blank and whitespace-only lines are dropped, and
                // each path is trimmed.
                String[] foundFiles = findR.message.split("\n");
                List<String> validFiles = new ArrayList<>();
                for (String f : foundFiles) {
                    if (!f.trim().isEmpty()) validFiles.add(f.trim());
                }
                // buildFindCmd returns empty output for a missing directory or a missing single
                // file, so that case lands here as a warning and not as a failure.
                if (validFiles.isEmpty()) {
                    String dir = pattern;
                    if (dir.endsWith("/*")) dir = dir.substring(0, dir.length() - 2);
                    else if (dir.endsWith("/*.sh")) dir = dir.substring(0, dir.length() - 5);
                    // 未找到文件：目录不存在或为空，跳过不算错误
                    if (cb != null) cb.onProgress("warn", srv.serverName + " [" + typeLabel + "]",
                            dir + " 目录为空或不存在，已跳过");
                    continue;
                }

                int patSuccess = 0, patFail = 0;
                for (String filePath : validFiles) {
                    totalFiles++;
                    // Flattens the path into one name, for example "/a/bin/catalina.sh" becomes
                    // "_a_bin_catalina.sh". All of a service's backups therefore sit in
                    // backupDir/<serverName>/, with the file name appended to the server name.
                    String safePath = filePath.replace("/", "_");
                    String backupPath = backupDir + "/" + srv.serverName + safePath;

                    String sedAll = buildSedAll(ipMapping);
                    // The steps are joined with &&, so sed runs only after the copy succeeds, and
                    // "OK" is printed only if mkdir, cp and sed all succeeded.
                    String cmd = "mkdir -p " + shellQuote(backupDir + "/" + srv.serverName)
                        + " && cp " + shellQuote(filePath) + " " + shellQuote(backupPath)
                        + " && sed -i " + shellQuote(sedAll) + " " + shellQuote(filePath)
                        + " && echo OK";
                    SshService.Result execR = SshService.exec(targetIp, 22, sshUser, sshPassword, cmd);
                    // Success needs both a successful SSH result and output that is exactly "OK"
                    // after trimming.
                    if (execR.success && "OK".equals(execR.message.trim())) {
                        patSuccess++;
                        successFiles++;
                        svcSuccess++;
                        // The host the command ran on is stored in the new_ip column, and rollback
                        // connects to that same host.
                        backupRecords.add(buildBackupRecord(batchId, srcIp, targetIp, srv.serverName, srv.serverType, filePath, backupPath, "replaced"));
                    } else {
                        patFail++;
                        failFiles++;
                        svcFail++;
                        // When SSH itself failed, its message is replaced by a generic text. When
                        // the command ran but printed no "OK", its actual output is kept.
                        String errMsg = execR.success ? execR.message : "执行失败";
                        backupRecords.add(buildBackupRecord(batchId, srcIp, targetIp, srv.serverName, srv.serverType, filePath, backupPath, "failed:" + errMsg));
                        if (cb != null) cb.onProgress("error", srv.serverName + " [" + typeLabel + "]",
                                filePath + " 替换失败: " + errMsg + "，请联系李明处理");
                    }
                }
                // Only files that were found count here, so a service whose patterns all matched
                // nothing produces no summary below.
                svcFiles += patSuccess + patFail;
            }

            // Summary level for each service: every file succeeded gives success, a mix gives
            // warn, and every file failing gives error.
            if (svcFiles > 0) {
                if (svcFail == 0) {
                    LogUtil.info("  " + srv.serverName + " [" + typeLabel + "] " + svcSuccess + " 文件替换成功");
                    if (cb != null) cb.onProgress("success", srv.serverName + " [" + typeLabel + "]", svcSuccess + " 文件替换成功");
                } else if (svcSuccess > 0) {
                    LogUtil.warn("  " + srv.serverName + " [" + typeLabel + "] " + svcSuccess + " 成功, " + svcFail + " 失败");
                    if (cb != null) cb.onProgress("warn", srv.serverName + " [" + typeLabel + "]", svcSuccess + " 成功, " + svcFail + " 失败");
                } else {
                    LogUtil.error("  " + srv.serverName + " [" + typeLabel + "] " + svcFail + " 文件替换失败");
                    if (cb != null) cb.onProgress("error", srv.serverName + " [" + typeLabel + "]", svcFail + " 文件替换失败");
                }
            }
        }

        // 第3步：根据节点类型处理特殊文件
        // 从服务安装路径提取机器实际基础路径（兼容非标安装目录）
        String machineBasePath = null;
        // Applies the same rule as getMachineBasePath to the services already loaded, so the
        // database is not queried again.
        if (!services.isEmpty()) {
            String p = services.get(0).installPath;
            int secondSlash = p.indexOf("/", 5);
            if (secondSlash > 0) machineBasePath = p.substring(0, secondSlash);
        }
        if (machineBasePath == null) machineBasePath = emonitorBase;

        // The main-node file path is built from emonitorBase, while the agent-node paths use
        // machineBasePath. Both branches SSH to newIp, not to the resolved target IP.
        if (isMainNode) {
            // 主节点：替换 ansible/connection_hosts
            if (cb != null) cb.onProgress("info", srcIp, "处理运维主节点 ansible配置");
            // processSingleFile returns 1, 0 or -1, so r adds at most one file to the counts.
            int r = processSingleFile(newIp, sshUser, sshPassword, srcIp,
                emonitorBase + "/app/config/ansible/connection_hosts",
                backupDir + "/ansible_connection_hosts", batchId, batchNo, backupRecords, ipMapping);
            // A positive result counts as a success and a negative one as a failure. A zero on the
            // main node is reported as a warning.
            if (r > 0) { successFiles += r; totalFiles += r; }
            else if (r < 0) { failFiles++; totalFiles++; }
            else if (r == 0 && cb != null) cb.onProgress("warn", srcIp, "connection_hosts 未找到，跳过");
        } else {
            // 代理节点：替换 netty.properties 和 robot.properties
            String[][] agentFiles = {
                {"netty.properties", machineBasePath + "/e-monitor-robot/app/WEB-INF/classes/netty.properties"},
                {"robot.properties", machineBasePath + "/e-monitor-robot/app/conf/robot.properties"}
            };
            // Each agent file is checked and handled on its own. A missing file only logs a
            // warning and changes no counter.
            for (String[] af : agentFiles) {
                String label = af[0];
                String fullPath = af[1];
                if (cb != null) cb.onProgress("info", srcIp, "处理代理节点文件 " + label);
                int r = processSingleFile(newIp, sshUser, sshPassword, srcIp, fullPath,
                    backupDir + "/" + label, batchId, batchNo, backupRecords, ipMapping);
                // Only found files count: a success adds one to total and one to success, and a
                // failure adds one to total and one to fail.
                if (r > 0) { successFiles += r; totalFiles += r; }
                else if (r < 0) {
                    failFiles++;
                    totalFiles++;
                    LogUtil.error("代理节点文件替换失败: " + fullPath);
                    if (cb != null) cb.onProgress("error", srcIp, label + " 替换失败");
                } else {
                    LogUtil.warn("代理节点文件未找到: " + fullPath);
                    if (cb != null) cb.onProgress("warn", srcIp, label + " 未找到，跳过");
                }
            }
        }

        // 第四步：替换 /etc/hosts
        if (cb != null) cb.onProgress("info", srcIp, "替换 /etc/hosts");
        // The backup directory is created again here because no service file may have created it
        // on newIp.
        String hostsBackupPath = backupDir + "/etc_hosts";
        // This builds the same sed script used for the service files, so /etc/hosts gets every
        // mapping pair.
        String sedAll = buildSedAll(ipMapping);
        String hostsCmd = "mkdir -p " + shellQuote(backupDir) +
                " && cp /etc/hosts " + shellQuote(hostsBackupPath) +
                " && sed -i " + shellQuote(sedAll) + " /etc/hosts" +
                " && echo OK";
        // /etc/hosts is edited only on newIp. The other machines in the mapping are not touched in
        // this step.
        SshService.Result hostsR = SshService.exec(newIp, 22, sshUser, sshPassword, hostsCmd);
        // Either outcome adds to totalFiles, but only a success adds a backup record that rollback
        // can later restore.
        if (hostsR.success && "OK".equals(hostsR.message.trim())) {
            totalFiles++;
            successFiles++;
            backupRecords.add(buildBackupRecord(batchId, srcIp, newIp, "system", "system", "/etc/hosts", hostsBackupPath, "replaced"));
            if (cb != null) cb.onProgress("success", srcIp, "/etc/hosts 替换成功");
        } else {
            totalFiles++;
            failFiles++;
            LogUtil.error("/etc/hosts 替换失败: " + hostsR.message);
            if (cb != null) cb.onProgress("error", srcIp, "/etc/hosts 替换失败: " + hostsR.message);
        }

        // 第五步：数据库IP替换
        if (cb != null) cb.onProgress("info", srcIp, "数据库IP替换: " + srcIp + " → " + newIp);
        // This runs whatever the file results were. The returned count is the sum of rows affected
        // by all the UPDATE statements, and a failed statement adds 0.
        int dbReplaced = replaceIpsInDb(srcIp, newIp);
        if (cb != null) cb.onProgress("success", srcIp, "数据库IP替换完成 (" + dbReplaced + "条)");

        // 保存记录到数据库
        saveBatchToDb(batchId, batchNo, srcIp, newIp, totalFiles, successFiles, failFiles);
        // All backup rows are inserted in one JDBC batch after the batch row.
        saveBackupsToDb(backupRecords);

        result.fileCount = totalFiles;
        // Outcome: no failures and at least one file gives success. No files at all also counts as
        // success. Any failure marks the result unsuccessful, with both counts in the message.
        if (failFiles == 0 && totalFiles > 0) {
            result.success = true;
            result.message = "变更完成: " + successFiles + " 个文件替换成功, 批次号: " + batchNo;
        } else if (totalFiles == 0) {
            result.success = true;
            result.message = "该机器无需要替换的文件";
        } else {
            result.success = false;
            result.message = "部分完成: " + successFiles + " 成功, " + failFiles + " 失败, 批次号: " + batchNo;
        }

        LogUtil.info("迁移完成 " + srcIp + " → " + newIp + ": " + result.message
                + " | 备份: " + backupDir);
        // The final event level is warn whenever any file failed, even if others succeeded.
        if (cb != null) cb.onProgress(failFiles > 0 ? "warn" : "success", srcIp,
                result.message + " | 备份: " + backupDir);
        return result;
    }

    /**
     * 根据 IP 从 machine_info 查询机器名称
     */
    private static String getMachineNameByIp(String ip) {
        // When several rows share the IP, the first one the database returns is used. Both no
        // match and a SQL error return "".
        String sql = "SELECT machine_name FROM machine_info WHERE ip = ?";
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return nvl(rs.getString("machine_name"));
            }
        } catch (SQLException e) {
            LogUtil.error("getMachineNameByIp 失败: " + ip, e);
        }
        return "";
    }

    /**
     * 处理单个非服务类文件（ansible、robot 等）：检查存在 → 备份 → sed 替换
     * @return 成功返回 1，失败返回 -1，未找到返回 0
     */
    private static int processSingleFile(String host, String sshUser, String sshPassword,
                                          String srcIp, String filePath, String backupPath,
                                          String batchId, String batchNo,
                                          List<String> backupRecords,
                                          Map<String, String> ipMapping) {
        // Makes two SSH round trips: a test for a regular file, then backup plus sed. Output other
        // than "EXISTS", including an SSH failure, is treated as not found and returns 0.
        SshService.Result checkR = SshService.exec(host, 22, sshUser, sshPassword,
            "if [ -f " + shellQuote(filePath) + " ]; then echo EXISTS; fi");
        if (checkR.success && "EXISTS".equals(checkR.message.trim())) {
            // The same cp-then-sed chain with && as the service files, so "OK" confirms that every
            // step ran.
            String sedAll = buildSedAll(ipMapping);
            // Creates the parent directory of backupPath.
            String cmd = "mkdir -p \"$(dirname " + shellQuote(backupPath) + ")\""
                    + " && cp " + shellQuote(filePath) + " " + shellQuote(backupPath)
                    + " && sed -i " + shellQuote(sedAll) + " " + shellQuote(filePath)
                    + " && echo OK";
            SshService.Result execR = SshService.exec(host, 22, sshUser, sshPassword, cmd);
            if (execR.success && "OK".equals(execR.message.trim())) {
                // Node files are recorded under the fixed server name and type "ops_node". The
                // host written to new_ip is where rollback will restore them.
                backupRecords.add(buildBackupRecord(batchId, srcIp, host,
                        "ops_node", "ops_node", filePath, backupPath, "replaced"));
                LogUtil.info("节点文件替换成功: " + filePath);
                return 1;
            } else {
                // The backup path is recorded even on failure. If cp never ran, rollback will
                // later find the backup missing.
                backupRecords.add(buildBackupRecord(batchId, srcIp, host,
                        "ops_node", "ops_node", filePath, backupPath,
                        "failed:" + execR.message));
                LogUtil.error("节点文件替换失败: " + filePath + " - " + execR.message);
                return -1;
            }
        }
        return 0; // 文件不存在，跳过
    }

    // ===== 回滚 =====

    public static class RollbackResult {
        /**
         * success is false when any restore failed or when no backup row was found. Skipped rows
         * do not count as failures.
         */
        public boolean success;
        public String message;
        public int restoredCount;
    }

    public static RollbackResult rollback(String batchId, String sshUser, String sshPassword) {
        RollbackResult result = new RollbackResult();
        // Rows already marked 'restored' are left out, so running rollback again only retries the
        // rows that did not come back.
        List<String[]> backups = getBackupsByBatchId(batchId);
        LogUtil.info("开始回滚 batchId=" + batchId + " 共" + backups.size() + "条备份记录");

        if (backups.isEmpty()) {
            result.success = false;
            result.message = "未找到该批次的备份记录";
            LogUtil.warn("回滚失败: " + result.message);
            return result;
        }

        int restored = 0, failed = 0, skipped = 0;
        for (String[] bk : backups) {
            // bk = [newIp, originalPath, backupPath, recordId]
            String recordNewIp = bk[0]; // 记录中的目标IP
            String originalPath = bk[1];
            String backupPath = bk[2];
            String recordId = bk[3];

            // Rows from failed finds have an empty backup path and are counted as skipped.
            if (backupPath == null || backupPath.isEmpty()) { skipped++; continue; }

            // 只检查备份文件是否存在，不检查原文件
            String cmd = "if [ -f " + shellQuote(backupPath) + " ]; then cp " + shellQuote(backupPath) + " " + shellQuote(originalPath) + " && echo OK; else echo MISSING; fi";
            // The backup must exist on the host named in the row. If it is missing, the shell
            // prints MISSING and the original file is left as it is.
            SshService.Result execR = SshService.exec(recordNewIp, 22, sshUser, sshPassword, cmd);
            // Three outcomes: "OK" means restored, "MISSING" means the backup was absent, and
            // anything else, including an SSH failure, is an error. The last two both count as
            // failed.
            if (execR.success && "OK".equals(execR.message.trim())) {
                restored++;
                // The row is marked right away, so a rollback that stops partway still leaves
                // correct per-file statuses.
                updateBackupStatus(recordId, "restored");
                LogUtil.info("  回退成功 [" + recordNewIp + "]: " + originalPath);
            } else if (execR.success && "MISSING".equals(execR.message.trim())) {
                failed++;
                LogUtil.warn("  备份文件不存在 [" + recordNewIp + "]: " + backupPath);
            } else {
                failed++;
                LogUtil.error("  回退失败 [" + recordNewIp + "]: " + originalPath + " — " + execR.message);
            }
        }

        // Worked example: 3 restored and 1 missing sets the batch to 'rolled_back', but the result
        // has success false. Only zero restores gives 'rollback_failed'.
        updateBatchStatus(batchId, restored > 0 ? "rolled_back" : "rollback_failed");
        result.success = failed == 0;
        result.restoredCount = restored;
        result.message = "回滚完成: " + restored + " 已恢复, " + failed + " 失败" +
                (skipped > 0 ? ", " + skipped + " 跳过" : "");
        LogUtil.info("回滚结束: " + result.message);
        return result;
    }

    // ===== 历史记录查询 =====

    public static List<Map<String, String>> getHistory() {
        List<Map<String, String>> list = new ArrayList<>();
        // Returns at most the 50 newest batches, newest first.
        String sql = "SELECT id, batch_no, src_ip, new_ip, total_files, success_count, fail_count, status, created_at " +
                "FROM e10_migration_batch ORDER BY created_at DESC LIMIT 50";
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try (Connection conn = DbService.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", nvl(rs.getString("id")));
                m.put("batchNo", nvl(rs.getString("batch_no")));
                m.put("srcIp", nvl(rs.getString("src_ip")));
                m.put("newIp", nvl(rs.getString("new_ip")));
                // Number columns are read with getString, so the map holds only strings. A NULL
                // column becomes "".
                m.put("totalFiles", nvl(rs.getString("total_files")));
                m.put("successCount", nvl(rs.getString("success_count")));
                m.put("failCount", nvl(rs.getString("fail_count")));
                m.put("status", nvl(rs.getString("status")));
                Timestamp ts = rs.getTimestamp("created_at");
                // A missing creation time becomes "" instead of a formatted date.
                m.put("createdAt", ts != null ? sdf.format(ts) : "");
                list.add(m);
            }
        } catch (SQLException e) {
            LogUtil.error("getHistory 失败", e);
        }
        return list;
    }

    // ===== 工具方法 =====

    /** 数据库IP替换 */
    private static int replaceIpsInDb(String srcIp, String newIp) {
        // Each UPDATE opens its own connection and catches its own errors, so one failing table
        // does not stop the others.
        int total = 0;
        total += executeUpdate("UPDATE around_server SET ip = ? WHERE ip = ?", newIp, srcIp);
        total += executeUpdate("UPDATE machine_info SET ip = ? WHERE ip = ?", newIp, srcIp);
        // machine_name 含源IP的改为新IP
        total += executeUpdate("UPDATE machine_info SET machine_name = REPLACE(machine_name, ?, ?) WHERE machine_name LIKE ?",
                srcIp, newIp, "%" + srcIp + "%");
        total += executeUpdate("UPDATE monitoragent SET ip = ? WHERE ip = ?", newIp, srcIp);
        total += executeUpdate("UPDATE connection_db SET ip = ? WHERE ip = ?", newIp, srcIp);
        return total;
    }

    /** 通过 UPDATE 语句执行 IP 替换，返回受影响的行数 */
    private static int executeUpdate(String sql, String... params) {
        // Parameters are bound in order as strings, starting at JDBC index 1. The log shows at
        // most the first 80 characters of the SQL.
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            int rows = ps.executeUpdate();
            LogUtil.info("DB UPDATE: " + rows + " 行受影响, SQL=" + sql.substring(0, Math.min(80, sql.length())));
            return rows;
        } catch (SQLException e) {
            LogUtil.error("DB UPDATE 失败: " + sql, e);
            return 0;
        }
    }

    /**
     * The status is always inserted as the literal 'completed'. A failed insert is only logged,
     * and the migration result is still returned.
     */
    private static void saveBatchToDb(String id, String batchNo, String srcIp, String newIp,
                                      int total, int success, int fail) {
        String sql = "INSERT INTO e10_migration_batch (id, batch_no, src_ip, new_ip, total_files, success_count, fail_count, status) " +
                "VALUES (?,?,?,?,?,?,?,'completed')";
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, batchNo);
            ps.setString(3, srcIp);
            ps.setString(4, newIp);
            ps.setInt(5, total);
            ps.setInt(6, success);
            ps.setInt(7, fail);
            ps.executeUpdate();
        } catch (SQLException e) {
            LogUtil.error("saveBatchToDb 失败: batchNo=" + batchNo, e);
        }
    }

    /**
     * Each record is split on "|" back into the nine columns in buildBackupRecord's order. Records
     * with fewer than nine parts are skipped without a log message.
     */
    private static void saveBackupsToDb(List<String> records) {
        String sql = "INSERT INTO e10_migration_backup (id, batch_id, src_ip, new_ip, server_name, server_type, " +
                "original_path, backup_path, status) VALUES (?,?,?,?,?,?,?,?,?)";
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (String rec : records) {
                String[] parts = rec.split("\\|");
                if (parts.length < 9) continue;
                ps.setString(1, parts[0]);
                ps.setString(2, parts[1]);
                ps.setString(3, parts[2]);
                ps.setString(4, parts[3]);
                ps.setString(5, parts[4]);
                ps.setString(6, parts[5]);
                ps.setString(7, parts[6]);
                ps.setString(8, parts[7]);
                ps.setString(9, parts[8]);
                ps.addBatch();
            }
            // All rows go to the database in one batch execute. An SQLException is logged with the
            // number of records.
            ps.executeBatch();
        } catch (SQLException e) {
            LogUtil.error("saveBackupsToDb 失败: 记录数=" + records.size(), e);
        }
    }

    /**
     * The field order is id, batch_id, src_ip, new_ip, server_name, server_type, original_path,
     * backup_path, status, which must match saveBackupsToDb's indexes. A fresh UUID becomes each
     * row's primary key.
     */
    private static String buildBackupRecord(String batchId, String srcIp, String newIp,
                                            String serverName, String serverType,
                                            String originalPath, String backupPath, String status) {
        return UUID.randomUUID().toString() + "|" + batchId + "|" + srcIp + "|" + newIp + "|" +
                serverName + "|" + serverType + "|" + originalPath + "|" + backupPath + "|" + status;
    }

    /**
     * Each array is [new_ip, original_path, backup_path, id], the order rollback reads by index.
     * NULL columns become "".
     */
    private static List<String[]> getBackupsByBatchId(String batchId) {
        List<String[]> list = new ArrayList<>();
        String sql = "SELECT new_ip, original_path, backup_path, id FROM e10_migration_backup " +
                "WHERE batch_id = ? AND status != 'restored'";
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, batchId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new String[]{nvl(rs.getString("new_ip")),
                            nvl(rs.getString("original_path")),
                            nvl(rs.getString("backup_path")),
                            nvl(rs.getString("id"))});
                }
            }
        } catch (SQLException e) {
            LogUtil.error("getBackupsByBatchId 失败: batchId=" + batchId, e);
        }
        return list;
    }

    /**
     * Errors are logged and not thrown, so rollback goes on to the next file.
     */
    private static void updateBackupStatus(String id, String status) {
        String sql = "UPDATE e10_migration_backup SET status = ? WHERE id = ?";
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            LogUtil.error("updateBackupStatus 失败: id=" + id + " status=" + status, e);
        }
    }

    /**
     * Errors are logged and not thrown, so rollback still builds its result.
     */
    private static void updateBatchStatus(String id, String status) {
        String sql = "UPDATE e10_migration_batch SET status = ? WHERE id = ?";
        try (Connection conn = DbService.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            LogUtil.error("updateBatchStatus 失败: id=" + id + " status=" + status, e);
        }
    }

    /** 支持 * 通配符的 find 命令（只查找 1 层深度） */
    private static String buildFindCmd(String pattern) {
        if (pattern.endsWith("/*") || pattern.endsWith("/*.sh")) {
            String dir = pattern;
            String namePart = ".*";
            if (pattern.endsWith("/*.sh")) {
                dir = pattern.substring(0, pattern.length() - 5);
                namePart = "\\.sh$";
            } else if (pattern.endsWith("/*")) {
                dir = pattern.substring(0, pattern.length() - 2);
            }
            // 仅当前目录第一层 -maxdepth 1
            return "find " + shellQuote(dir) + " -maxdepth 1 -type f" +
                (namePart.equals(".*") ? "" : " -name '*.sh'") + " 2>/dev/null || echo ''";
        }
        // A plain path is printed back only if it is a regular file, so a missing file also gives
        // empty output.
        return "if [ -f " + shellQuote(pattern) + " ]; then echo " + shellQuote(pattern) + "; fi";
    }

    /** 将字符串作为单个 shell 参数（单引号包裹） */
    private static String shellQuote(String s) {
        // Worked example: it's becomes 'it'\''s'. That closes the quote, adds an escaped quote and
        // reopens it. A null argument becomes 'null' through String.valueOf.
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /** 转义 sed 替换中的特殊字符 */
    private static String escapeSed(String s) {
        // Escapes the characters that are special on either side of an s/// command that uses "/"
        // as its delimiter. The backslash goes first so the escapes added after it are not
        // doubled.
        return s.replace("\\", "\\\\").replace("/", "\\/").replace("&", "\\&").replace("\n", "\\n");
    }

    /** 生成 sed 替换命令，支持多对IP映射 */
    private static String buildSedAll(Map<String, String> ipMapping) {
        StringBuilder sb = new StringBuilder();
        if (ipMapping != null) {
            for (Map.Entry<String, String> entry : ipMapping.entrySet()) {
                // The commands run in map iteration order on each line, each on the output of the
                // previous one. A null or empty map gives an empty script. A key matches only as a
                // whole address: its dots are literal and \b marks both ends.
                if (sb.length() > 0) sb.append("; ");
                sb.append("s/\\b").append(escapeSed(entry.getKey()).replace(".", "\\."))
                  .append("\\b/").append(escapeSed(entry.getValue())).append("/g");
            }
        }
        return sb.toString();
    }

    /** 从数据库查运维主节点的新IP，ipMapping用来判断是替换还是保留 */
    public static String findMainNodeNewIp(Map<String, String> ipMapping) {
        // Uses the first enabled machine whose name contains 主节点. Without ORDER BY, which row
        // comes first depends on the database.
        String sql = "SELECT ip FROM machine_info WHERE machine_name LIKE '%主节点%' AND enable = '1' LIMIT 1";
        try (Connection conn = DbService.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                String dbIp = nvl(rs.getString("ip"));
                // Example with {A→A'}: database IP A returns A', and database IP A' returns A' as
                // it is. An IP not in the mapping, or a null mapping, is returned unchanged.
                if (ipMapping != null) {
                    // dbIp 是旧IP？→ 返回替换后的新IP
                    if (ipMapping.containsKey(dbIp)) return ipMapping.get(dbIp);
                    // dbIp 已经是新IP？→ 直接使用
                    if (ipMapping.containsValue(dbIp)) return dbIp;
                }
                return dbIp;
            }
        } catch (SQLException e) {
            LogUtil.error("findMainNodeNewIp 失败", e);
        }
        // Returns null when no row matches or the query fails.
        return null;
    }

    /** 确定一个节点的目标IP（依据数据库中的机器IP，已是新IP的直接使用） */
    private static String resolveTargetIp(String machineIp, String srcIp, String newIp,
                                           Map<String, String> ipMapping) {
        // Example with mapping {A→A', B→B'} and srcIp A: machine IP A gives newIp, B' gives B', B
        // gives B', and C or null gives newIp. An empty mapping always gives newIp.
        if (ipMapping == null || ipMapping.isEmpty()) return newIp;
        if (machineIp != null && machineIp.equals(srcIp)) return newIp;
        // machineIp 已是新IP → 直接使用
        if (machineIp != null && ipMapping.containsValue(machineIp)) return machineIp;
        // machineIp 是旧IP → 替换为新IP
        if (machineIp != null && ipMapping.containsKey(machineIp)) return ipMapping.get(machineIp);
        return newIp;
    }

    /** 迁移回调（GUI 进度展示） */
    public interface MigrateCallback {
        /**
         * Within this class, level is one of info, warn, error or success. target is a service
         * label or the source IP.
         */
        void onProgress(String level, String target, String message);
        boolean onConfirm(String serviceName);
    }

    /**
     * Maps null to "", so database NULLs never reach string operations.
     */
    private static String nvl(String s) { return s == null ? "" : s; }
}
