/*
 * Shared test fixture. It starts the SSH server once per JVM, rewrites the inventory and
 * config.properties, and points DbService and MigrationService at a named in-memory H2 database in
 * MySQL mode, running the schema script once per name. Tests call main to run the command line and
 * capture its output. All state is static, so test classes that use the same database name also
 * share its rows.
 */
package belreza;

import belreza.service.DbService;
import belreza.service.MigrationService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** An H2 database per test class loaded from stubs/weaverops.sql, and the SSH stand-in on port 22. */
class TestEnv {

    /**
     * Resolved against the working directory, one level up; this is the file the parser tests
     * write and then read.
     */
    static final Path INVENTORY = Paths.get("../app/config/ansible/connection_hosts").toAbsolutePath();
    /**
     * Holds the database names already loaded; DB_CLOSE_DELAY=-1 keeps each in-memory database
     * alive between connections, so the schema SQL runs only on first use.
     */
    private static final Set<String> loaded = new HashSet<>();
    private static boolean sshStarted;

    static int exitCode;

    /** Points config.properties, DbService and emonitor.base at this database and folder. */
    static synchronized void start(String dbName, Path emonitorBase) throws Exception {
        if (!sshStarted) {
            // Port 22 and the password secret match the credentials that writeInventory writes.
            SshStubServer.start(22, "secret");
            sshStarted = true;
        }
        writeInventory();
        String url = "jdbc:h2:mem:" + dbName + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
        writeConfig(url, emonitorBase);
        Properties config = new Properties();
        config.setProperty("db.url", url);
        DbService.init(config);
        MigrationService.emonitorBase = emonitorBase.toString();
        if (loaded.add(dbName)) {
            sql(Files.readString(Paths.get(System.getProperty("basedir"), "stubs/weaverops.sql")));
            MigrationService.ensureTables();
        }
    }

    static void writeInventory() throws Exception {
        Files.createDirectories(INVENTORY.getParent());
        Files.writeString(INVENTORY, "[all]\nnode ansible_user=root ansible_ssh_pass='secret'\n");
    }

    static void writeConfig(String url, Path emonitorBase) throws Exception {
        Files.writeString(Paths.get("config.properties"),
                "db.url=" + url + "\nemonitor.base=" + emonitorBase + "\n");
    }

    static void sql(String statements) throws Exception {
        try (Connection conn = DbService.getConnection(); Statement stmt = conn.createStatement()) {
            // Removes whole-line -- comments, then splits on every ';', so no statement may
            // contain a semicolon inside a literal; blank pieces are skipped.
            for (String s : statements.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!s.isBlank()) stmt.execute(s);
            }
        }
    }

    /** Runs the start with these arguments; its standard output is returned, its exit code kept. */
    static String main(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Replaced only for this run and restored in finally, even if run throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            exitCode = Main.run(args);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real output so it still appears in the test logs.
        out.print(text);
        return text;
    }

    static Path write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
