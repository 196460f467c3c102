/*
 * Starts the server. main loads wpcf.conf from the classpath into the shared static properties and
 * then calls createServer. createServer chooses the IP and port and records both as "local.ip" and
 * "local.port". It then links a SquirrelServerHandler and a WpcfServer to each other and hands the
 * server to the DistributedUtil singleton.
 */
package squirrel.wpcf.server;

import com.winupon.base.wpcf.WpcfServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import net.zdsoft.framework.utils.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.handler.SquirrelServerHandler;
import squirrel.wpcf.util.IpCodesUtil;
import squirrel.wpcf.util.NetUtil;
import squirrel.wpcf.utils.DistributedUtil;

public class SquirrelServer {
	private static final Logger logger = LoggerFactory.getLogger(SquirrelServer.class);

	public final static Properties properties = new Properties();

	public void createServer(String[] args) {
		try {
			// The first argument is an optional IP. When it is empty, the detected local IP is
			// used.
			String paramIp=new String();
			if (!Validators.isEmpty(args)) {
				paramIp = args[0];
			}
			// The second argument chooses the handler type and defaults to "simple".
			String handlerType="simple";
			if (args.length>1) {
				handlerType = args[1];
			}
			logger.debug("+++++++++++paramIp: " + paramIp);
			logger.debug("+++++++++++handlerType: " + handlerType);
			String ip=Validators.isEmpty(paramIp)?IpCodesUtil.getRealLocalIp():paramIp;
			// A result of 0 is treated below as no free port being available.
			int port = NetUtil.getPort(4350, 100);
			IpCodesUtil.initIp(ip);
			properties.put("local.ip", ip);
			properties.put("local.port", String.valueOf(port));
			// A random UUID is appended to the IP so that each start gets a distinct server name.
			String serverName=ip+UUID.randomUUID();

			if (port != 0) {
				SquirrelServerHandler handler = new SquirrelServerHandler(handlerType);
				WpcfServer server = new WpcfServer(serverName, port, handler, 200);
				// The handler needs the server it was built into, so it is linked after the
				// WpcfServer is constructed.
				handler.setServer(server);
				DistributedUtil util=DistributedUtil.getInstance();
				util.setServer(server);//给分布式服务管理赋值
				logger.info("server start at " + port);
				logger.debug("local " + ip);
			} else {
				logger.error("port is busying");

			}
		} catch (Exception e) {
			logger.error("createServer get port fail");
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		InputStream in = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("wpcf.conf");
		try {
			// a missing config file falls back to the default setting
			if (in == null) {
				// Throwing here sends a missing file down the same warn-and-continue path as a
				// failed read.
				throw new IOException("wpcf.conf not found");
			}
			properties.load(in);
			in.close();
		} catch (IOException e) {
			logger.warn("Can not found config file: {} ,use default setting!",
					"wpcf.conf");
		}

		SquirrelServer squirrelServer=new SquirrelServer();
		// The properties are loaded before createServer, which then adds the local IP and port to
		// them.
		squirrelServer.createServer(args);
	}

}
