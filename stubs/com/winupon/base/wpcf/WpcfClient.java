package com.winupon.base.wpcf;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Stand-in for the maker's WPCF client (not served): logs in to a WpcfServer, sends messages and hands
 * each message it receives to its WpcfClientHandler. The wire format is WpcfServer's.
 */
public class WpcfClient {

    private final NioSocketConnector connector = new NioSocketConnector();

    private final BlockingQueue<String> logins = new LinkedBlockingQueue<>();

    private IoSession session;

    public WpcfClient(final WpcfClientHandler handler) {
        connector.getFilterChain().addLast("codec", WpcfServer.codec());
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                String[] f = message.toString().split(" ", 5);
                if (f[0].equals("LOGIN")) {
                    logins.offer(f[1]);
                } else if (f[0].equals("MSG") && f.length == 5) {
                    handler.receivedMessage(f[1], Integer.parseInt(f[2]), f[4].getBytes(WpcfServer.CHARSET),
                            Byte.parseByte(f[3]));
                }
            }
        });
    }

    /** connects and logs in; true when the server takes the login */
    public boolean connect(String host, int port, String userName, String token) throws InterruptedException {
        session = connector.connect(new InetSocketAddress(host, port)).awaitUninterruptibly().getSession();
        session.write("LOGIN " + userName + " " + token);
        return "OK".equals(logins.poll(10, TimeUnit.SECONDS));
    }

    public void sendMessage(String messageId, int command, byte[] messageBody, byte appVersion) {
        session.write(WpcfServer.frame(messageId, command, messageBody, appVersion));
    }

    public void close() {
        if (session != null) {
            session.closeNow().awaitUninterruptibly();
        }
        connector.dispose();
    }
}
