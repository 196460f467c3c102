/*
 * Holds one shared WpcfServer, which setServer must supply before isUserOnline is called; online
 * checks for non-empty user names are passed to that server.
 */
package squirrel.wpcf.utils;

import com.winupon.base.wpcf.WpcfServer;

import net.zdsoft.keel.util.Validators;

public class DistributedUtil {

	//网格客户端
	private WpcfServer server;

	private DistributedUtil() {
	}

	private static class DistributedUtilHolder {
		public static DistributedUtil instance = new DistributedUtil();
	}

	public static DistributedUtil getInstance() {
		return DistributedUtilHolder.instance;
	}

	/**
	 * @return 实例化属性
	 */
	public WpcfServer getServer() {
		return server;
	}

	/**
	 * @param server
	 *            初始化属性值
	 */
	public void setServer(WpcfServer server) {
		this.server = server;
	}
	
	public boolean isUserOnline(String userName){
		if(!Validators.isEmpty(userName)){
			
			return server.isUserOnline(userName);
		}
		
		// User names judged empty by Validators.isEmpty are reported offline without asking the
		// server.
		return false;
	}
	
	

	public static void main(String[] args) {

		DistributedUtil.getInstance();
		
	}

}
