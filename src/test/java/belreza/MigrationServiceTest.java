/*
 * Tests MigrationService directly against its own in-memory database. It covers the config paths
 * each service yields, lookups of services, base path and the main node's new address, and
 * single-address migration over SSH with a right and a wrong password. ServiceInfo objects are
 * built by hand, so the path rules are checked without the database.
 */
package belreza;

import belreza.service.MigrationService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationServiceTest {

    @TempDir
    static Path base;

    @BeforeAll
    static void setUp() throws Exception {
        TestEnv.start("service", base);
    }

    /**
     * Fills in only the type, name and install path before asking for the file patterns.
     */
    private static List<String> files(String type, String name, String path) {
        MigrationService.ServiceInfo srv = new MigrationService.ServiceInfo();
        srv.serverType = type;
        srv.serverName = name;
        srv.installPath = path;
        return MigrationService.getFilesToModify(srv);
    }

    @Test
    void filesToModifyFollowTheServiceRules() {
        String cc = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/*";
        assertEquals(List.of("/g/*.sh", "/g" + cc), files("E10_MICRO", "weaver-gateway", "/g/"));
        assertEquals(List.of("/o/*.sh", "/o" + cc), files("E10_MICRO", "weaver-open-gateway", "/o"));
        // weaver-im gets only the config-center folder, and intunifyauth and doc get catalina.sh;
        // of these names, only the two gateways get *.sh.
        assertEquals(List.of("/i" + cc), files("E10_MICRO", "weaver-im", "/i"));
        assertEquals(List.of("/u/bin/catalina.sh"), files("E10_MICRO", "weaver-intunifyauth-backserver", "/u"));
        assertEquals(List.of("/d/bin/catalina.sh", "/d" + cc), files("E10_MICRO", "weaver-doc", "/d"));
        assertEquals(List.of("/n/conf.d/*"), files("around_server", "nginx", "/n"));
        assertEquals(List.of("/e/config/*"), files("around_server", "elasticsearch", "/e"));
        // redis under around_server yields an empty list.
        assertEquals(List.of(), files("around_server", "redis", "/r"));
    }

    @Test
    void servicesBasePathAndMainNodeNewIp() throws Exception {
        TestEnv.sql("INSERT INTO machine_info VALUES ('s1', '127.0.0.30', '运维主节点', 'linux', '1');"
                + "INSERT INTO server_machine (machine_id, server_name, server_type, install_path, deleted) VALUES "
                + "('s1', 'weaver-im', 'E10_MICRO', '/opt/weaver/ecology/weaver-im', 0),"
                + "('s1', 'weaver-doc', 'E10_MICRO', '/opt/weaver/ecology/weaver-doc', 1)");
        // The second row has deleted = 1, so both lookups see only weaver-im.
        assertEquals("weaver-im", MigrationService.getServicesByMachineId("s1").get(0).serverName);
        assertEquals(1, MigrationService.getServicesBySrcIp("127.0.0.30").size());
        // /opt/weaver is expected from the install path /opt/weaver/ecology/weaver-im; an unknown
        // machine id falls back to the configured e-monitor base.
        assertEquals("/opt/weaver", MigrationService.getMachineBasePath("s1"));
        assertEquals(base.toString(), MigrationService.getMachineBasePath("none"));

        Map<String, String> mapping = Map.of("127.0.0.30", "127.0.0.40");
        // The same answer is expected whether machine_info still holds the old ip or already holds
        // the new one.
        assertEquals("127.0.0.40", MigrationService.findMainNodeNewIp(mapping));
        TestEnv.sql("UPDATE machine_info SET ip = '127.0.0.40' WHERE id = 's1'");
        assertEquals("127.0.0.40", MigrationService.findMainNodeNewIp(mapping));
    }

    @Test
    void hostsFileIsRewrittenOnAMachineWithNothingElse() throws Exception {
        TestEnv.sql("INSERT INTO machine_info VALUES ('s4', '127.0.0.4', '空节点', 'linux', '1')");
        // Uses the five-argument overload with a null callback; a machine with no services still
        // counts one file.
        MigrationService.MigrateRowResult r = MigrationService.migrateOneStreaming(
                "127.0.0.4", "127.0.0.14", "root", "secret", null);
        assertEquals(1, r.fileCount, r.message);

        // The second hop starts from the new address and uses a password the SSH server rejects,
        // so the one file fails and the result reports partial completion.
        r = MigrationService.migrateOneStreaming("127.0.0.14", "127.0.0.24", "root", "wrong", null);
        assertFalse(r.success, r.message);
        assertTrue(r.message.startsWith("部分完成: 0 成功, 1 失败"), r.message);
    }

    @Test
    void migrateOneReplacesSrcIpWithNewIp() throws Exception {
        TestEnv.sql("INSERT INTO machine_info VALUES ('s5', '127.0.0.5', '应用节点', 'linux', '1');"
                + "INSERT INTO server_machine (machine_id, server_name, server_type, install_path) VALUES "
                + "('s5', 'weaver-im', 'E10_MICRO', '" + base + "/im')");
        Path file = TestEnv.write(base.resolve("im/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/im.properties"),
                "im=127.0.0.5\n");
        // migrateOne rewrites the file under the service's install path in place.
        MigrationService.migrateOne("127.0.0.5", "127.0.0.15", "root", "secret");
        assertEquals("im=127.0.0.15\n", Files.readString(file));
    }
}
