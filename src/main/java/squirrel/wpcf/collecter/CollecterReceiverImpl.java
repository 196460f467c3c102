/*
 * Applies the replies that come back from the collecter client to this server's version counters
 * and local cache. getServerVersionBack raises the per-class s_version held in ServerManager to
 * the highest value received. downloadDataBack copies each listed class's entries into
 * SimpleCacheWrapper maps, may rebuild the group maps, and then stores the received version as
 * that class's l_version. forwardMessage hands a raw message to the SquirrelServerHandler
 * singleton, so a handler must have been constructed before it is called.
 */
package squirrel.wpcf.collecter;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import net.zdsoft.framework.utils.SUtils;
import net.zdsoft.keel.util.Validators;

import squirrel.wpcf.client.CollecterClient;
import squirrel.wpcf.entity.Message;
import squirrel.wpcf.face.CollecterReceived;
import squirrel.wpcf.handler.SquirrelServerHandler;
import squirrel.wpcf.pojo.Version;
import squirrel.wpcf.simplecache.SimpleCacheWrapper;
import squirrel.wpcf.thread.CollecterBaseDataThread;
import squirrel.wpcf.thread.ServerManager;

public class CollecterReceiverImpl implements CollecterReceived {

	/**
	 * Stored by the one-argument constructor but not read by any method here.
	 */
	private CollecterClient client;

	public CollecterReceiverImpl() {
	}

	public CollecterReceiverImpl(CollecterClient client) {
		this.client = client;
	}

	@Override
	public void getServerVersionBack(Message message) {
		// 获得对应classids本地缓存的version数据
		if (!message.getInfos().containsKey("versions")) {
			return;
		}

		// Versions only move upward: with a local s_version of 3, a received 5 is stored, while a
		// received 2 leaves 3 in place.
		List<Version> versions = SUtils.dt(message.getInfos().get("versions").toString(),
				Version.class);
		if (Validators.isEmpty(versions)) {
			return;
		}

		for (Version version : versions) {
			if (ServerManager.getS_version(version.getClassId()) < version.getS_version()) {
				ServerManager.setS_version(version.getClassId(), version.getS_version());
			}

		}
	}

	@Override
	public void updateDataBack(Message message) {
	}

	@Override
	public void downloadDataBack(Message message) {
		@SuppressWarnings("unchecked")
		List<String> classIds = SUtils.dt(message.getInfos().get("classIds").toString(), String.class);
		// Without a "data" entry the reply is ignored, and no l_version is written for any class.
		if (!message.getInfos().containsKey("data")) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) JSONObject
				.parse(message.getInfos().get("data").toString());
		for (String classId : classIds) {
			if (!data.containsKey(CollecterBaseDataThread.getClassKeyPath(classId))) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> classMap = (Map<String, String>) data
					.get(CollecterBaseDataThread.getClassKeyPath(classId));
			// Stays empty when the class map has no group key, which sends the group step below
			// into its clearing branch.
			String groupKey = new String();
			if (classMap.containsKey("class_key_group")) {
				groupKey = classMap.get("class_key_group");
			}
			// Defaults to 0 when "version" is absent; a value that is not numeric makes
			// Long.valueOf throw NumberFormatException.
			long version = 0;
			if (classMap.containsKey("version")) {
				version = Long.valueOf(classMap.get("version").toString());
			}
			// These keys carry metadata, so they are removed before the loop below copies the
			// remaining entries into the cache as data.
			classMap.remove("teacherId");
			classMap.remove("class_key_group");
			classMap.remove("class_key_guest");
			classMap.remove("version");
			for (Map.Entry<String, String> entry : classMap.entrySet()) {
				// 针对客户端数据优先
				if (!SimpleCacheWrapper.getInstance().getByHashSet("client").contains(entry.getKey())) {
					SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(CollecterBaseDataThread.getClassKeyPath(classId))
							.put(entry.getKey(), entry.getValue());
				}
				// The check sits inside the entry loop, so the group refresh runs once for each
				// copied entry. If a class has no entries left after the removals, the refresh
				// never runs.
				if (ServerManager.getNow_version(classId) < ServerManager.getL_version(classId)) {
					if (Validators.isEmpty(groupKey)) {
						SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(CollecterBaseDataThread.getClassKeyGroupKeyPath(groupKey)).clear();
					}
					else {
						if (data.containsKey(CollecterBaseDataThread.getClassKeyGroupKeyPath(groupKey))) {
							@SuppressWarnings("unchecked")
							Map<String, String> groupKeyMap = SimpleCacheWrapper.getInstance()
									.getCloneMapDefaultNotNull(CollecterBaseDataThread.getClassKeyGroupKeyPath(groupKey));
							// Group-key entries from the data are merged into the cached group-key
							// map. Each value in that map then names a group whose cached map is
							// emptied and refilled from the matching group path in the data.
							groupKeyMap.putAll((Map<String, String>) data
									.get(CollecterBaseDataThread.getClassKeyGroupKeyPath(groupKey)));
							for (Map.Entry<String, String> groupEntry : groupKeyMap.entrySet()) {
								Map<String, String> groupMap = SimpleCacheWrapper.getInstance()
										.getCloneMapDefaultNotNull(CollecterBaseDataThread.getClassKeyGroupKeyPath(groupEntry.getValue()));
								groupMap.clear();
								if (data.containsKey(CollecterBaseDataThread.getClassKeyGroupPath(groupEntry.getValue()))) {
									@SuppressWarnings("unchecked")
									Map<String, String> groupValueMap = (Map<String, String>) data
											.get(CollecterBaseDataThread.getClassKeyGroupPath(groupEntry.getValue()));
									groupMap.putAll(groupValueMap);
								}
							}
						}
					}
				}
			}
			// Set after the class has been processed, even to 0 when the reply carried no version.
			ServerManager.setL_version(classId, version);
		}
	}

	@Override
	public void forwardMessage(String serverName, String messageId, int command, byte[] messageBody, byte appVersion) {
		// There is no session, and serverName is not used. Passing "collecterClient" as the sender
		// makes receivedMessage dispatch on the message's selfScene.
		SquirrelServerHandler.getInstance().receivedMessage(null, "collecterClient", messageId, command,
				messageBody, appVersion);
	}

}
