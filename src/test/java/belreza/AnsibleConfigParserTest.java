/*
 * Checks that the inventory parser reads single-quoted, double-quoted and bare values, separated
 * by spaces or tabs, and that it falls back to defaults when the file is absent. The inventory is
 * rewritten after each test so that other tests still get the root credentials.
 */
package belreza;

import belreza.service.AnsibleConfigParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AnsibleConfigParserTest {

    private static final Path INVENTORY = TestEnv.INVENTORY;

    @AfterEach
    void restore() throws Exception {
        TestEnv.writeInventory();
    }

    @Test
    void readsQuotedDoubleQuotedAndBareFormsOrGivesDefaults() throws Exception {
        TestEnv.write(INVENTORY, "[e10]\n"
                + "a ansible_host='127.0.0.50' ansible_user='admin' ansible_ssh_pass=\"p w\" ansible_port=2222\n"
                + "b ansible_host=127.0.0.60 ansible_ssh_pass=pw2\n"
                + "c ansible_port=22\n");
        // Later lines override earlier ones key by key: host and password come from b, user from
        // a, and port from c.
        assertEquals(Map.of("host", "127.0.0.60", "user", "admin", "password", "pw2", "port", "22"),
                AnsibleConfigParser.parse());

        Files.delete(INVENTORY);
        // With no file, host and password are empty, user is root and port is 22.
        assertEquals(Map.of("host", "", "user", "root", "password", "", "port", "22"), AnsibleConfigParser.parse());
    }

    @Test
    void emptyQuotedValueAndTabSeparatedBareValue() throws Exception {
        Files.writeString(INVENTORY, "a ansible_ssh_pass=pw1\nb ansible_user=admin\tansible_ssh_pass=''\n");
        Map<String, String> ssh = AnsibleConfigParser.parse();
        assertEquals("admin", ssh.get("user"));
        assertEquals("", ssh.get("password"));
    }
}
