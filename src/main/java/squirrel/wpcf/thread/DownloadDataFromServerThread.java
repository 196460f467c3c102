/*
 * Once a second, while a server connection is flagged, asks ServerManager.client to download each
 * class id from getCollecterDataClassSet whose server version sv is ahead of the local version lv.
 * Errors are logged and the loop continues.
 */
package squirrel.wpcf.thread;

import java.util.Set;

import net.zdsoft.keel.util.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从服务端下载数据
 */
public class DownloadDataFromServerThread extends CollecterBaseDataThread {
	
	private boolean isRunning = true;

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void run() {
		while (isRunning) {
			try {
				if (ServerManager.is_connection_server) {
					Set<String> classIdSet = getCollecterDataClassSet();
					if(!Validators.isEmpty(classIdSet)) {
						//从服务端更新数据
						for (String classId : classIdSet) {
							long sv = ServerManager.getS_version(classId);
							long lv = ServerManager.getL_version(classId);
							// sv>lv才下载数据
							if (lv < sv) {
								ServerManager.client.downloadData(new String[]{classId});
							}
						}
					}
				}// end if
				Thread.sleep(1000L);
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		} // end while

		log.error("downloadDataFromServerThread is stoped!");
	}

}
