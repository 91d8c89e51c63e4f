/*
 * Parses the command line, loads config.properties and prepares the database, then lists machines,
 * migrates addresses, rolls back a batch or prints batch history, and returns the process exit
 * code. Bad arguments return 2 before any configuration is read; a setup failure returns 1, as
 * does a failed command. Setup runs in a fixed order: config values are copied into
 * MigrationService and DbService, and the tables are ensured, before any command reaches the
 * database. Migrate and rollback take their SSH user and password from the Ansible inventory
 * parser.
 */
package belreza;

import belreza.service.AnsibleConfigParser;
import belreza.service.DbService;
import belreza.service.MigrationService;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

/**
 * 命令行入口：machines | migrate OLD=NEW [OLD=NEW ...] | rollback BATCH_ID | history
 */
public class Main {

    private static final String USAGE =
            "用法: machines | migrate OLD=NEW [OLD=NEW ...] | rollback BATCH_ID | history";

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Kept apart from main so tests can call it and read the code without the JVM exiting.
     */
    public static int run(String[] args) {
        String cmd = args.length > 0 ? args[0] : "";
        // Insertion order keeps the pairs in argument order; a repeated OLD keeps its first
        // position but takes the last NEW.
        Map<String, String> mapping = new LinkedHashMap<>();
        if ("migrate".equals(cmd)) {
            for (int i = 1; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq <= 0 || eq == args[i].length() - 1) {
                    System.out.println(USAGE);
                    return 2;
                }
                mapping.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        // Migrate needs at least one pair and rollback exactly one batch id; anything else,
        // including no arguments at all, prints usage.
        boolean known = cmd.equals("machines") || cmd.equals("history")
                || (cmd.equals("migrate") && !mapping.isEmpty())
                || (cmd.equals("rollback") && args.length == 2);
        if (!known) {
            System.out.println(USAGE);
            return 2;
        }

        try {
            Properties config = new Properties();
            Path file = Paths.get("config.properties");
            // A missing file leaves the properties empty, so emonitor.base keeps
            // MigrationService's current value.
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    config.load(in);
                }
            }
            MigrationService.emonitorBase = config.getProperty("emonitor.base", MigrationService.emonitorBase);
            DbService.init(config);
            MigrationService.ensureTables();
        } catch (SQLException e) {
            // 连接或认证失败时给出 DbService 的明确提示
            DbService.DbResult check = DbService.getEnabledMachines();
            System.out.println(check.success ? e.getMessage() : check.error);
            return 1;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return 1;
        }

        switch (cmd) {
            case "machines":
                return machines();
            case "migrate":
                return migrate(mapping);
            case "rollback":
                Map<String, String> ssh = AnsibleConfigParser.parse();
                MigrationService.RollbackResult r =
                        MigrationService.rollback(args[1], ssh.get("user"), ssh.get("password"));
                System.out.println(r.message);
                return r.success ? 0 : 1;
            // Only history can reach this branch, because the known check already limited the
            // commands. Each batch prints as time, batch number, id, old -> new, then the
            // total/success/fail counts and the status.
            default:
                for (Map<String, String> b : MigrationService.getHistory()) {
                    System.out.println(b.get("createdAt") + "  " + b.get("batchNo") + "  " + b.get("id") + "  "
                            + b.get("srcIp") + " -> " + b.get("newIp") + "  " + b.get("totalFiles") + "/"
                            + b.get("successCount") + "/" + b.get("failCount") + "  " + b.get("status"));
                }
                return 0;
        }
    }

    private static int machines() {
        DbService.DbResult r = DbService.getEnabledMachines();
        if (!r.success) {
            System.out.println(r.error);
            return 1;
        }
        for (Map<String, String> m : r.data) {
            System.out.println(m.get("id") + "  " + m.get("ip") + "  " + m.get("machineName") + "  " + m.get("machineType"));
        }
        return 0;
    }

    private static int migrate(Map<String, String> mapping) {
        Map<String, String> ssh = AnsibleConfigParser.parse();
        DbService.DbResult machines = DbService.getEnabledMachines();
        // A failed machine query becomes an empty list, so migration still runs, with a null
        // machine id and name.
        List<Map<String, String>> list = machines.success ? machines.data : List.of();
        Scanner console = new Scanner(System.in);
        MigrationService.MigrateCallback cb = new MigrationService.MigrateCallback() {
            public void onProgress(String level, String target, String message) {
                System.out.println("[" + level + "] " + target + ": " + message);
            }
            public boolean onConfirm(String serviceName) {
                System.out.print(serviceName + " (y/n)? ");
                // Only an exact "y" after trimming confirms; end of input or any other answer
                // declines.
                return console.hasNextLine() && "y".equals(console.nextLine().trim());
            }
        };
        int code = 0;
        for (Map.Entry<String, String> pair : mapping.entrySet()) {
            String machineId = null, machineName = null;
            // There is no break, so if several enabled machines share the OLD address, the last
            // one listed supplies the id and name.
            for (Map<String, String> m : list) {
                if (pair.getKey().equals(m.get("ip"))) {
                    machineId = m.get("id");
                    machineName = m.get("machineName");
                }
            }
            // The whole mapping goes to every call, not just the current pair.
            MigrationService.MigrateRowResult r = MigrationService.migrateOneStreaming(pair.getKey(),
                    pair.getValue(), ssh.get("user"), ssh.get("password"), cb, mapping, machineId, machineName);
            System.out.println(r.message + "  batch: " + r.batchId);
            // A failed pair sets exit code 1, but the remaining pairs still run.
            if (!r.success) code = 1;
        }
        return code;
    }
}
