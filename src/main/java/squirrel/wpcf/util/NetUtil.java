/*
 * Finds a free local port by trying to bind each candidate in turn.
 */
package squirrel.wpcf.util;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * 端口工具
 */
public class NetUtil {

    /**
     * 从start起的count个端口中第一个空闲的端口，没有时返回0
     */
    public static int getPort(int start, int count) {
        for (int port = start; port < start + count; port++) {
            // Binding succeeds only when the port is free; try-with-resources closes the socket
            // before returning, so the port is released again.
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // 端口已占用
            }
        }
        return 0;
    }
}
