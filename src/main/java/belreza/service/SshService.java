/*
 * Runs one command on a remote host over a password-authenticated JSch session. It returns success
 * with stdout when the exit status is 0, or failure with stderr, stdout or the exception message.
 * A new session and channel are opened for each call and disconnected in finally.
 */
package belreza.service;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * SSH 服务 - 用密码登录目标机器执行一条命令
 */
public class SshService {

    public static class Result {
        public boolean success;
        public String message;
        public Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static Result exec(String host, int port, String user, String password, String command) {
        Session session = null;
        ChannelExec channel = null;
        try {
            session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            // 目标机器按新IP访问，不校验 known_hosts
            session.setConfig("StrictHostKeyChecking", "no");
            // The session connect and the channel connect each give up after 15000 ms.
            session.connect(15000);

            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(15000);
            // Reads stdout to the end of the stream, then polls every 20 ms until the channel
            // closes, because the exit status is not set before that.
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            while (!channel.isClosed()) {
                Thread.sleep(20);
            }
            int status = channel.getExitStatus();
            if (status == 0) {
                return new Result(true, out);
            }
            String errText = err.toString(StandardCharsets.UTF_8);
            // Stderr is preferred; a failing command that wrote only to stdout reports its stdout
            // instead.
            return new Result(false, errText.isEmpty() ? out : errText);
        } catch (Exception e) {
            return new Result(false, e.getMessage());
        } finally {
            if (channel != null) channel.disconnect();
            if (session != null) session.disconnect();
        }
    }
}
