package belreza;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Stand-in for the target machines' SSH servers, on this machine: accepts any user with the
 * password it is started with and runs each exec command through /bin/sh -c as the current user.
 * Start: java -cp target/test-classes:JARS belreza.SshStubServer PASSWORD [PORT]
 */
public class SshStubServer {

    public static SshServer start(int port, String password) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pw, session) -> password.equals(pw));
        // a shell, not MINA's split on spaces: the commands use if/then and && chains
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 22, args[0]);
        System.out.println("SSH stand-in listening");
        Thread.currentThread().join();
    }
}
