/*
 * Keeps a connection to the center server alive by checking once a second whether
 * ServerManager.client is null. If it is, the loop reads the server address from SquirrelServer
 * properties and probes it with a plain socket connect. Only a successful probe builds, wires and
 * connects a new CollecterClient and sets is_connection_server. Any throwable clears both shared
 * fields, so the next pass tries again. The other worker threads read these fields to decide
 * whether to act.
 */
package squirrel.wpcf.thread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.zdsoft.keel.util.UUIDUtils;
import net.zdsoft.keel.util.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.client.CollecterClient;
import squirrel.wpcf.collecter.CollecterReceiverImpl;
import squirrel.wpcf.server.SquirrelServer;

/**
 * 保证CollecterClient链接不断
 */
public class CollecterClientAssureThread extends Thread {

	private boolean isRunning = true;

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void run() {
		while (isRunning) {
			try {
				if (null == ServerManager.client) {
					String ip = SquirrelServer.properties.getProperty("local.ip");
                    String port = SquirrelServer.properties.getProperty("local.port");
					// The client id joins a fresh id with the local ip and port, and is passed as
					// both first and third constructor argument.
					String uuid = "client" + UUIDUtils.newId() + ip + ":" + port;
					String server = SquirrelServer.properties.getProperty("server.center.server");
					String serverIP = new String();
					String serverPort = new String();
					// With "host:12000" the split gives the host and the port; a port below 10000
					// nulls server, which is passed as the last client argument while the split
					// host and port are still used. Without a colon both stay empty and the probe
					// returns false.
					if(!Validators.isEmpty(server) && server.indexOf(":") != -1) {
						String[] str = server.split(":");
						serverIP = str[0];
						serverPort = str[1];
						if(Integer.valueOf(serverPort) < 10000) {
							server = null;
						}
					}
					if(isHostConnectable(serverIP, serverPort)) {
						ServerManager.client = new CollecterClient(uuid, "",
								uuid, serverIP, Integer.valueOf(serverPort),
								server);
						ServerManager.client.setReceived(new CollecterReceiverImpl(ServerManager.client));
						ServerManager.client.connect();
						ServerManager.is_connection_server = true;
					} else {
						ServerManager.is_connection_server = false;
					}
				}// end if
				Thread.sleep(1000L);
			} catch (Throwable e) {
				ServerManager.is_connection_server = false;
				ServerManager.client = null;
				log.error(e.getMessage(), e);
			}
		} // end while

		log.error("collecterClientAssureThread is stoped!");
	}

	/**
	 * <p>Checks if a connection to the given remote host:port
	 * can be established.</p>
	 * @param host
	 * @param port
	 * @return true if the host is reachable, false if host or port
	 * is empty or the connection failed.
	 */
	public static boolean isHostConnectable(String host, String port) {
		if(Validators.isEmpty(host) || Validators.isEmpty(port)) {
			return false;
		}
		// The socket only tests reachability and is closed in the finally block whatever happens;
		// connect is called without a timeout.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, Integer.valueOf(port)));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
