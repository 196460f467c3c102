package com.winupon.base.wpcf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's WPCF server (not served): a TCP server on Mina that logs terminals in,
 * keeps the online users and carries messages between them and the program.
 * <p>
 * Wire format, one line of GBK text a frame, ended by "\n":
 * <pre>
 * LOGIN &lt;userName&gt; &lt;token&gt;                          terminal to server, answered "LOGIN OK" or "LOGIN REFUSED" (then closed)
 * MSG &lt;messageId&gt; &lt;command&gt; &lt;appVersion&gt; &lt;body&gt;     both ways; the body is the rest of the line
 * </pre>
 */
public class WpcfServer {

    private static final Logger logger = LoggerFactory.getLogger(WpcfServer.class);

    static final Charset CHARSET = Charset.forName("GBK");

    private static final String USER = "wpcf.user";

    private final Map<String, IoSession> sessions = new ConcurrentHashMap<>();

    /** binds the port and starts serving; threads is the size of the pool that runs the handler */
    public WpcfServer(String serverName, int port, final WpcfServerHandler handler, int threads) throws IOException {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", codec());
        acceptor.getFilterChain().addLast("executor", new ExecutorFilter(threads));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                String[] f = message.toString().split(" ", 5);
                String user = (String) session.getAttribute(USER);
                if (f[0].equals("LOGIN") && f.length == 3 && handler.verifyToken(f[1], f[2], null)) {
                    session.setAttribute(USER, f[1]);
                    sessions.put(f[1], session);
                    session.write("LOGIN OK");
                } else if (f[0].equals("LOGIN")) {
                    session.write("LOGIN REFUSED");
                    session.closeOnFlush();
                } else if (f[0].equals("MSG") && user != null && f.length == 5) {
                    handler.receivedMessage(session, user, f[1], Integer.parseInt(f[2]), f[4].getBytes(CHARSET),
                            Byte.parseByte(f[3]));
                } else {
                    session.closeNow();
                }
            }

            @Override
            public void sessionClosed(IoSession session) {
                String user = (String) session.getAttribute(USER);
                if (user != null && sessions.remove(user, session)) {
                    handler.onUserSessionClosed(user);
                }
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                logger.error(cause.getMessage(), cause);
            }
        });
        acceptor.bind(new InetSocketAddress(port));
        logger.info("wpcf server {} listens on {}", serverName, port);
    }

    public boolean isUserOnline(String userId) {
        return userId != null && sessions.containsKey(userId);
    }

    public void sendMessage(String userId, String messageId, int command, byte[] messageBody, byte appVersion) {
        IoSession session = sessions.get(userId);
        if (session != null) {
            session.write(frame(messageId, command, messageBody, appVersion));
        }
    }

    static String frame(String messageId, int command, byte[] messageBody, byte appVersion) {
        return "MSG " + messageId + " " + command + " " + appVersion + " " + new String(messageBody, CHARSET);
    }

    static ProtocolCodecFilter codec() {
        TextLineCodecFactory factory = new TextLineCodecFactory(CHARSET, LineDelimiter.UNIX, LineDelimiter.AUTO);
        factory.setDecoderMaxLineLength(1 << 22);
        factory.setEncoderMaxLineLength(1 << 22);
        return new ProtocolCodecFilter(factory);
    }
}
