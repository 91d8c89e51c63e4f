/*
 * Runs the command line end to end against an in-memory database and the local SSH server on port
 * 22, checking printed output, exit codes and the files changed on disk. All tests share the
 * database named main, so rows inserted by one test stay visible to the next. Install paths and
 * the e-monitor base both point into the temporary folder.
 */
package belreza;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    @TempDir
    static Path base;

    @BeforeAll
    static void setUp() throws Exception {
        // TestEnv runs the schema only the first time this database name is used.
        TestEnv.start("main", base);
    }

    @Test
    void machinesListsEnabledOnesOrSaysTheDatabaseIsDown() throws Exception {
        TestEnv.sql("INSERT INTO machine_info VALUES ('m-on', '127.0.0.20', '应用节点', 'linux', '1');"
                + "INSERT INTO machine_info VALUES ('m-off', '127.0.0.21', '停用节点', 'linux', '0')");
        String out = TestEnv.main("machines");
        assertEquals(0, TestEnv.exitCode);
        assertTrue(out.contains("m-on  127.0.0.20  应用节点  linux"));
        // The machine row flagged '0' must not be listed.
        assertFalse(out.contains("127.0.0.21"));

        // Main rereads config.properties on every run, so this URL replaces the database for the
        // next call, which must exit 1 with the connection error.
        TestEnv.writeConfig("jdbc:mysql://127.0.0.1:9/weaverops", base);
        try {
            out = TestEnv.main("machines");
            assertEquals(1, TestEnv.exitCode);
            assertTrue(out.contains("无法连接数据库"), out);
        } finally {
            // Restores the H2 config even after a failed assertion, so later tests reach the
            // database again.
            TestEnv.start("main", base);
        }
    }

    @Test
    void migrateTwoNodesThenRollBackOne() throws Exception {
        TestEnv.sql("INSERT INTO machine_info VALUES ('m-main', '127.0.0.2', '运维主节点', 'linux', '1');"
                + "INSERT INTO machine_info VALUES ('m-agent', '127.0.0.3', '代理节点', 'linux', '1');"
                + "INSERT INTO server_machine (machine_id, server_name, server_type, install_path) VALUES "
                + "('m-main', 'weaver-im', 'E10_MICRO', '" + base + "/main/weaver-im/'),"
                + "('m-agent', 'nginx', 'around_server', '" + base + "/nginx')");
        Path im = TestEnv.write(base.resolve("main/weaver-im/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/im.properties"),
                "im=127.0.0.2\nagent=127.0.0.3\n");
        Path hosts = TestEnv.write(base.resolve("app/config/ansible/connection_hosts"),
                "127.0.0.2 ansible_host=127.0.0.2\n127.0.0.3 ansible_host=127.0.0.3\n");
        Path nginx = TestEnv.write(base.resolve("nginx/conf.d/site.conf"), "proxy_pass http://127.0.0.2:8080;\nallow 127.0.0.23;\n");
        Path netty = TestEnv.write(base.resolve("e-monitor-robot/app/WEB-INF/classes/netty.properties"), "server=127.0.0.2\n");
        Path robot = TestEnv.write(base.resolve("e-monitor-robot/app/conf/robot.properties"), "local=127.0.0.3\n");

        // Two pairs go in one call, and im.properties and the hosts file are each expected to
        // carry both replacements.
        String out = TestEnv.main("migrate", "127.0.0.2=127.0.0.12", "127.0.0.3=127.0.0.13");
        assertEquals(0, TestEnv.exitCode);
        assertTrue(out.contains("[success] weaver-im [E10微服务]: 1 文件替换成功"), out);
        assertEquals("im=127.0.0.12\nagent=127.0.0.13\n", Files.readString(im));
        assertEquals("127.0.0.12 ansible_host=127.0.0.12\n127.0.0.13 ansible_host=127.0.0.13\n", Files.readString(hosts));
        assertEquals("proxy_pass http://127.0.0.12:8080;\nallow 127.0.0.23;\n", Files.readString(nginx));
        assertEquals("server=127.0.0.12\n", Files.readString(netty));
        assertEquals("local=127.0.0.13\n", Files.readString(robot));
        // Group 1 is the batch number inside the message, and group 2 is the batch id that Main
        // appends; the backup check uses the number, rollback uses the id.
        Matcher batch = Pattern.compile("变更完成: 4 个文件替换成功, 批次号: (\\S+)  batch: (\\S+)").matcher(out);
        assertTrue(batch.find(), out);
        // The backup is looked for under the fixed /opt/weaver/e-monitor path, not under the
        // temporary base.
        assertTrue(Files.exists(Path.of("/opt/weaver/e-monitor/migration/batch_" + batch.group(1) + "/netty.properties")));

        String machines = TestEnv.main("machines");
        // Migration also changes the machine addresses stored in the database.
        assertTrue(machines.contains("m-main  127.0.0.12") && machines.contains("m-agent  127.0.0.13"), machines);
        String history = TestEnv.main("history");
        assertTrue(history.contains("127.0.0.2 -> 127.0.0.12") && history.contains("127.0.0.3 -> 127.0.0.13"), history);

        out = TestEnv.main("rollback", batch.group(2));
        assertEquals(0, TestEnv.exitCode, out);
        assertTrue(out.contains("回滚完成: 4 已恢复, 0 失败"), out);
        // Rollback must bring back the original text of these files.
        assertEquals("proxy_pass http://127.0.0.2:8080;\nallow 127.0.0.23;\n", Files.readString(nginx));
        assertEquals("server=127.0.0.2\n", Files.readString(netty));
        assertEquals("local=127.0.0.3\n", Files.readString(robot));
        assertTrue(TestEnv.main("history").contains("rolled_back"));

        // An unknown batch id gives a not-found message and exit code 1.
        assertTrue(TestEnv.main("rollback", "no-such-batch").contains("未找到该批次的备份记录"));
        assertEquals(1, TestEnv.exitCode);
    }

    @Test
    void badArgumentsPrintTheUsage() {
        // An empty NEW value fails argument parsing and an unknown command fails the known check;
        // both return 2 before any setup.
        TestEnv.main("migrate", "127.0.0.2=");
        assertEquals(2, TestEnv.exitCode);
        TestEnv.main("remove");
        assertEquals(2, TestEnv.exitCode);
    }
}
