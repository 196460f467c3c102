/*
 * Redis-backed handling of classroom messaging scenes: each public method checks the message's
 * infos, reads or updates Redis state, and fills in the message's recipients, scene code and reply
 * fields for dispatch. The shared state is a set of hashes and sets reached through inherited path
 * helpers: the teacher-room and student-room hashes link a user id to a class key, and each class
 * hash holds the teacherId, the group-binding key and one state entry per student. Per-teacher
 * sets list screen connections, and group hashes record membership and leader flags. A teacher
 * entering a class writes the student-room links that student entry, messaging and quick answers
 * later read back. Exits and closed sessions all go through one cleanup router, which picks the
 * screen, student or teacher cleanup.
 */
package squirrel.wpcf.redis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zdsoft.basedata.entity.Clazz;
import net.zdsoft.basedata.entity.Student;
import net.zdsoft.basedata.entity.Unit;
import net.zdsoft.basedata.entity.User;
import net.zdsoft.basedata.remote.service.ClassRemoteService;
import net.zdsoft.basedata.remote.service.StudentRemoteService;
import net.zdsoft.basedata.remote.service.UnitRemoteService;
import net.zdsoft.basedata.remote.service.UserRemoteService;
import net.zdsoft.framework.utils.SUtils;
import net.zdsoft.keel.util.DateUtils;
import net.zdsoft.keel.util.UUIDUtils;
import net.zdsoft.keel.util.Validators;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import squirrel.wpcf.constant.RedisPrefix;
import squirrel.wpcf.dubbo.DubboContainer;
import squirrel.wpcf.entity.Group;
import squirrel.wpcf.entity.Message;
import squirrel.wpcf.entity.ResultMsg;
import squirrel.wpcf.entity.enums.StudentStateEnum;
import squirrel.wpcf.entity.enums.UserTypeEnum;
import squirrel.wpcf.operate.DefaultMessageOperateImpl;
import squirrel.wpcf.pojo.Version;
import squirrel.wpcf.util.StudentUtil;
import squirrel.wpcf.utils.DistributedUtil;

/**
 * Scene handler whose state lives entirely in Redis and whose roster and name lookups go to remote
 * services; it holds no per-instance state of its own.
 */
public class MessageRedisOperateImpl extends DefaultMessageOperateImpl {

	private final static Logger logger = LoggerFactory.getLogger(MessageRedisOperateImpl.class);

	/**
	 * The remote services are looked up from DubboContainer once, when the class loads, and shared
	 * by every instance.
	 */
	private final static UserRemoteService userRemoteService = DubboContainer.getService("userRemoteService");
	private final static StudentRemoteService studentRemoteService = DubboContainer
			.getService("studentRemoteService");
	private final static UnitRemoteService unitRemoteService = DubboContainer.getService("unitRemoteService");

	private final static ClassRemoteService classRemoteService = DubboContainer.getService("classRemoteService");

	/**
	 * Returns the Jedis connection that MessageRedisProxy has put in its thread-local slot; every
	 * method here reaches Redis this way, so they can only run on a thread where that slot holds a
	 * client.
	 */
	@Override
	public Jedis getClient() {
		return MessageRedisProxy.threadLocal.get();
	}

	/**
	 * Lets a teacher take an empty class or one they already hold; if a different teacher is
	 * recorded, the reply carries that teacher's name with status 0 and no state changes.
	 */
	@Override
	public void teacherEnterClass(Message message) {
		Jedis client = getClient();
		// ---------------校验参数
		if (!validatorUserId(message, "老师进入课堂时：用户编号未获取"))
			return;
		if (!validatorClassId(message, "老师进入课堂时：班级编号未获取"))
			return;
		String linedTeacherId = message.getInfos().get("userId").toString();
		String classId = message.getInfos().get("classId").toString();
		String classKey = getClassKey(classId);
		// ---------------存储课堂人员信息信息
		if (message.getInfos().containsKey("class_room"))
			storageClassRoom(message);
		// ---------------classId创建分组
		initGroup(classId, true);
		logger.debug("classKey:" + classKey);
		// ---------------将改消息设置成返回消息
		message.getToUsers().add(message.getFromUser());
		// ---------------补全班级在线学生信息
		fullStudentOfClass(classId);
		String originTeacherId = client.hget(this.getClassKeyByKeyPath(classKey), "teacherId");
		// Example: the class hash has teacherId T1 and T2 enters, so the branch answers status 0
		// with T1's real name; when T1 re-enters or the field is empty, the else branch registers
		// the caller.
		if (!StringUtils.isEmpty(originTeacherId) && !originTeacherId.equals(linedTeacherId)) {
			User user = getUserByIdAndClass(originTeacherId);
			message.getInfos().put("userName", user.getRealName());
			message.getInfos().put("status", 0);
		} else {
			// Order matters here: the teacher-room link and teacherId are written first, then
			// freshStudentClass points every student in the class at this class key so that
			// studentEnterClass can find it.
			updateUserOnLine(linedTeacherId, message.getFromUser());
			client.hset(getTeacherRoomPath(), linedTeacherId, classKey);
			client.hset(this.getClassKeyByKeyPath(classKey), "teacherId", linedTeacherId);
			message.getInfos().put("studentStatus",
					StudentUtil.onLineEcode(client.hgetAll(getClassKeyByKeyPath(classKey))));
			logger.debug("teacherEnterClass classMap" + client.hgetAll(getClassKeyByKeyPath(classKey)));
			message.getInfos().put("status", 1);
			this.freshStudentClass(classKey);
			User user = this.getUserByIdAndClass(linedTeacherId);
			if (null != user)
				logger.debug(user.toString());
			logger.debug("teacherEnterClass freshclassMap" + client.hgetAll(getClassKeyByKeyPath(classKey)));
			// Both notices use scene 0001 and are attached by setNext to whatever Message.getLast
			// returns; getLast is called again for the group notice, so it hangs after the student
			// notice when one was added.
			this.noticeStudent(Message.getLast(message), user.getRealName(), linedTeacherId);
			this.noticeGroup(Message.getLast(message), user.getRealName(), linedTeacherId);
		}

	}

	/**
	 * Takes over the class whatever teacherId it holds: the previous teacher loses their
	 * teacher-room link, is sent a scene-0011 notice, and the class's students are notified with
	 * scene 0001.
	 */
	@Override
	public void teacherForceEnterClass(Message message) {
		Jedis client = getClient();
		// ---------------校验参数
		if (!validatorUserId(message, "老师强制进入课堂时：用户编号未获取"))
			return;
		if (!validatorClassId(message, "老师强制进入课堂时：班级编号未获取"))
			return;
		String classId = message.getInfos().get("classId").toString();
		String linedTeacherId = message.getInfos().get("userId").toString();
		String classKey = getClassKey(classId);
		// The previous teacher id is read before teacherId is overwritten; after the overwrite
		// there would be no way to unlink or notify them.
		String originTeacherId = client.hget(this.getClassKeyByKeyPath(classKey), "teacherId");
		if (!StringUtils.isEmpty(originTeacherId))
			client.hdel(this.getTeacherRoomPath(), originTeacherId);
		client.hset(this.getClassKeyByKeyPath(classKey), "teacherId", linedTeacherId);
		initGroup(classId, true);
		message.getToUsers().add(message.getFromUser());
		message.getInfos().put("studentStatus",
				StudentUtil.onLineEcode(client.hgetAll(getClassKeyByKeyPath(classKey))));
		// Must run before the teacher-room link below is rewritten: it compares the teacher's
		// current link with this class key, and once the link points here it returns without
		// clearing the teacher's other class.
		delTheSameTeacherClass(classKey, message);
		client.hset(this.getTeacherRoomPath(), linedTeacherId, classKey);
		if (!StringUtils.isEmpty(linedTeacherId)) {
			User user = this.getUserByIdAndClass(linedTeacherId);
			this.noticeBeKickedOut(originTeacherId, user.getRealName(), Message.getLast(message));
			this.noticeStudent(Message.getLast(message), user.getRealName(), linedTeacherId);
		}
		updateUserOnLine(linedTeacherId, message.getFromUser());
		this.freshStudentClass(classKey);
	}

	/**
	 * Returns the group-binding hash and the encoded per-student states of one class to the
	 * requester under scene 0018; the group field is left out when the class has no binding key.
	 */
	@Override
	public void teacherCheckStudent(Message message) {
		if (!validatorUserId(message, "老师班级详情：用户编号未获取"))
			return;
		if (!validatorClassId(message, "老师班级详情：班级编号未获取"))
			return;
		Jedis client = getClient();
		String classId = message.getInfos().get("classId").toString();
		logger.debug("teacherCheckStudent classMap:" + client.hgetAll(this.getClassKeyPath(classId)));
		String key = client.hget(this.getClassKeyPath(classId), "class_key_group");
		if (!Validators.isEmpty(key)) {
			message.getInfos().put("group",
					client.hgetAll(this.getClassKeyGroupKeyPath(key)));
		}
		message.getInfos().put("studentStatus",
				StudentUtil.onLineEcode(client.hgetAll(this.getClassKeyPath(classId))));
		message.setScene("0018");
		message.getToUsers().add(message.getFromUser());
	}

	/**
	 * Builds the screen list for a class: one Group per binding entry (screen id to group id),
	 * followed by each connection in the teacher's screen set that has no binding, given an empty
	 * group id.
	 */
	@Override
	public void classCheckGroup(Message message) {

		if (!validatorUserId(message, "获取辅屏信息：用户编号未获取"))
			return;
		if (!validatorClassId(message, "获取辅屏信息：班级编号未获取"))
			return;
		Jedis client = getClient();
		String classId = message.getInfos().get("classId").toString();
		// The teacher's screen set is keyed by the teacherId stored in the class hash, so a class
		// with no teacher yields the set built from a null teacher id.
		String teaId = client.hget(this.getClassKeyPath(classId), "teacherId");
		String key = client.hget(this.getClassKeyPath(classId), "class_key_group");
		Set<String> sets = client.smembers(this.getTeacherScreenKeyPath(teaId));
		List<Group> groups = new ArrayList<Group>();
		logger.debug("classCheckGroup classMap:" + client.hgetAll(this.getClassKeyPath(classId)));
		logger.debug("classCheckGroup sets:" + sets.toString());
		if (!Validators.isEmpty(key)) {
			Map<String, String> maps = client.hgetAll(this.getClassKeyGroupKeyPath(key));
			for (Map.Entry<String, String> entry : maps.entrySet()) {
				Group group = new Group();
				group.setScreenId(entry.getKey());
				group.setGroupId(entry.getValue());
				// Online status comes from DistributedUtil per screen id; offline screens stay in
				// the list with onLine left at its default.
				if (DistributedUtil.getInstance().isUserOnline(entry.getKey())) {
					group.setOnLine(true);
				}
				groups.add(group);
			}
			for (String uuid : sets) {

				if (maps.containsKey(uuid))
					continue;
				Group group = new Group();
				group.setScreenId(uuid);
				group.setGroupId("");
				if (DistributedUtil.getInstance().isUserOnline(uuid)) {
					group.setOnLine(true);
				}
				groups.add(group);

			}
		} else {
			for (String uuid : sets) {
				Group group = new Group();
				group.setScreenId(uuid);
				group.setGroupId("");
				if (DistributedUtil.getInstance().isUserOnline(uuid)) {
					group.setOnLine(true);
				}
				groups.add(group);
			}
		}
		message.getInfos().put("group", groups);
		message.getToUsers().add(message.getFromUser());
	}

	/**
	 * Answers with the raw membership hash of one group (student id to leader flag) read from the
	 * group path.
	 */
	@Override
	public void groupCheckStudent(Message message) {
		if (!validatorUserId(message, "获取分组信息：用户编号未获取"))
			return;
		if (!validatorClassId(message, "获取分组信息：班级编号未获取"))
			return;
		if (!validatorGroupId(message, "获取分组信息：分组编号未获取"))
			return;
		Jedis client = getClient();
		String groupId = message.getInfos().get("groupId").toString();
		// -----------获取与groupId相等的字段信息
		message.getInfos().put("studentMap",
				client.hgetAll(this.getClassKeyGroupPath(groupId)));
		message.getToUsers().add(message.getFromUser());
	}

	/**
	 * Tells a student, without registering them, whether they are in a running class: a
	 * student-room link counts only while that class hash still has a teacherId, else the status
	 * is EXIT.
	 */
	@Override
	public void studentReadyClass(Message message) {
		if (!validatorUserId(message, "老师进入课堂时：用户编号未获取"))
			return;

		Jedis client = getClient();
		String stuId = message.getInfos().get("userId").toString();
		message.getToUsers().add(message.getFromUser());
		String readyClassKey = client.hget(this.getStudentRoomPath(), stuId);
		logger.debug("readyClassKey:" + readyClassKey);
		if (!StringUtils.isEmpty(readyClassKey)) {
			String teacherId = client.hget(this.getClassKeyByKeyPath(readyClassKey),
					"teacherId");
			if (StringUtils.isEmpty(teacherId))
				readyClassKey = null;
		}
		if (StringUtils.isEmpty(readyClassKey)) {
			message.getInfos().put("status", StudentStateEnum.EXIT.getValue());
		} else {
			message.getInfos().put("status", StudentStateEnum.DOING.getValue());
		}
	}

	/**
	 * Registers the student's connection as online, then resolves their class the same way
	 * studentReadyClass does; if the class is running, the student's entry is set to DOING and the
	 * teacher is added as a recipient.
	 */
	@Override
	public void studentEnterClass(Message message) {
		// --------------------------检查UserId合法性
		if (!validatorUserId(message, "学生进入课堂时：用户编号未获取"))
			return;
		Jedis client = getClient();
		// -------------------------登录中心服务器的在线学生信息
		String stuId = message.getInfos().get("userId").toString();
		updateUserOnLine(stuId, message.getFromUser());
		String stClassKey = client.hget(this.getStudentRoomPath(), stuId);
		logger.debug("stClassKey:" + stClassKey);
		if (!StringUtils.isEmpty(stClassKey)) {
			String teacherId = client.hget(this.getClassKeyByKeyPath(stClassKey), "teacherId");
			if (StringUtils.isEmpty(teacherId))
				stClassKey = null;
		}
		message.getToUsers().add(message.getFromUser());
		if (StringUtils.isEmpty(stClassKey)) {
			message.getInfos().put("status", StudentStateEnum.EXIT.getValue());
		} else {
			String teacherId = client.hget(this.getClassKeyByKeyPath(stClassKey), "teacherId");
			logger.debug("stu_teacherId:" + teacherId);
			message.getInfos().put("teacherId", teacherId);
			message.getInfos().put("status", StudentStateEnum.DOING.getValue());
			message.getToUsers().add(roleConversion(teacherId));
			// When the student is missing from the class hash, the full roster from
			// getStudentsIdByClassId is written with EXIT states first; the second colon-separated
			// segment of the class key is used as the class id.
			if (!client.hexists(this.getClassKeyByKeyPath(stClassKey), stuId))
				client.hmset(this.getClassKeyByKeyPath(stClassKey),
						this.getStudentsIdByClassId(stClassKey.split(":")[1]));
			client.hset(this.getClassKeyByKeyPath(stClassKey), stuId,
					String.valueOf(StudentStateEnum.DOING.getValue()));
		}
	}

	/**
	 * Registers a teacher screen: the sign must contain "PC", otherwise a scene-9000 error goes
	 * back to the sender. The sender's connection id is then added to the screen set of the id
	 * given as userId.
	 */
	@Override
	public void groupEnterClass(Message message) {

		if (Validators.isEmpty(message.getSign())
				|| message.getSign().indexOf("PC") == -1) {
			message.setScene("9000");
			message.getToUsers().add(message.getFromUser());
			message.getInfos().put("result", new ResultMsg("用户初始化错误"));
			return;
		}
		if (!validatorUserId(message, "辅屏登录userId为空"))
			return;
		String userId = message.getInfos().get("userId").toString();
		getClient().sadd(this.getTeacherScreenKeyPath(userId), message.getFromUser());

	}

	/**
	 * Resolves the recipients of a teacher's message. An empty recipient set means everyone tied
	 * to the teacher's class (online students, teacher, screens) except the sender.
	 */
	@Override
	public void teacherCommonMessage(String messageId, Message message) {

		if (!validatorUserId(message, "老师发起消息：用户编号未获取"))
			return;
		Jedis client = getClient();
		String teacherId = message.getInfos().get("userId").toString();
		if (CollectionUtils.isEmpty(message.getToUsers())) {
			Set<String> toUsers = getToUsersByTeacherEntry(teacherId, message.getFromUser());
			if (!Validators.isEmpty(toUsers))
				message.setToUsers(toUsers);
		} else {
			Set<String> toUsers = message.getToUsers();
			Set<String> linedUsers = new HashSet<String>();
			// The aliases AllTeacher, AllGroup and AllStudent expand to the teacher, the teacher's
			// screens and the online students. Any other entry resolves every listed id: ids
			// containing "PC" are used as is, others go through roleConversion, and only online
			// ones are kept.
			for (String msgKey : toUsers) {
				if (msgKey.equals("AllTeacher")) {
					linedUsers.add(this.roleConversion(teacherId));
				} else if (msgKey.equals("AllGroup")) {
					linedUsers.addAll(client.smembers(this.getTeacherScreenKeyPath(teacherId)));
				} else if (msgKey.equals("AllStudent")) {
					linedUsers.addAll(this.roleConversion(getStudentIds(teacherId)));
				} else {
					for (String userId : toUsers) {
						String uuid;
						if (userId.indexOf("PC") != -1) {
							uuid = userId;
						} else {
							uuid = this.roleConversion(userId);
						}
						if (DistributedUtil.getInstance().isUserOnline(uuid)) {
							linedUsers.add(uuid);
						}
					}
				}
			}
			// The sender is removed last, so no alias expansion can echo the message back to them.
			linedUsers.remove(message.getFromUser());
			message.setToUsers(linedUsers);
			logger.debug("teacherCommonMessage toUsers:" + toUsers.toString());
			logger.debug("teacherCommonMessage linedUsers:" + message.getToUsers().toString());
		}
	}

	/**
	 * Resolves recipients of a student's message. With no explicit recipients, a sign containing
	 * "PC" makes userId itself the teacher id; otherwise the teacher comes from the student's
	 * class. The class-wide set minus the sender is used.
	 */
	@Override
	public void studentCommonMessage(String messageId, Message message) {

		if (!validatorUserId(message, "学生发起消息：用户编号未获取"))
			return;
		Jedis client = getClient();
		String stuId = message.getInfos().get("userId").toString();
		if (CollectionUtils.isEmpty(message.getToUsers())) {
			String teacherId;
			if (message.getSign().indexOf("PC") != -1) {
				teacherId = message.getInfos().get("userId").toString();
			} else {
				String stClassKey = client.hget(this.getStudentRoomPath(), stuId);
				teacherId = client.hget(this.getClassKeyByKeyPath(stClassKey), "teacherId");
			}
			Set<String> toUsers = getToUsersByTeacherEntry(teacherId, message.getFromUser());
			if (!Validators.isEmpty(toUsers))
				message.setToUsers(toUsers);
		} else {
			// Explicit recipients are filtered to online ones; the sender is not removed here,
			// unlike the teacher path.
			Set<String> toUsers = message.getToUsers();
			Set<String> linedUsers = new HashSet<String>();
			for (String userId : toUsers) {
				String uuid;
				if (userId.indexOf("PC") != -1) {
					uuid = userId;
				} else {
					uuid = this.roleConversion(userId);
				}
				if (DistributedUtil.getInstance().isUserOnline(uuid)) {
					linedUsers.add(uuid);
				}
			}
			message.setToUsers(linedUsers);
		}
	}

	/**
	 * With a class_room roster the groups are rebuilt from it and the existing screen bindings are
	 * kept (isCleanBind false); otherwise the userList moves students between groups, and an
	 * optional groupList rebinds screens.
	 */
	@Override
	public void setStudentGroup(Message message) {
		if(!validatorClassId(message, "调整分组时：班级编号未获取"))return;
		Jedis client = getClient();
		String classId = message.getInfos().get("classId").toString();
		if (message.getInfos().containsKey("class_room")) {
			storageClassRoom(message);
			initGroup(classId, false);
		} else {
			if(!validatorMessageParam(message, "调整分组时：分组信息未获取",
					"userList"))return;
			List<squirrel.wpcf.entity.User> userList = SUtils.dt(
					message.getInfos().get("userList").toString(),
					squirrel.wpcf.entity.User.class);
			updateStudentGroup(userList);
			if (message.getInfos().containsKey("groupList")) {
				List<Group> groupList = SUtils.dt(
						message.getInfos().get("groupList").toString(),
						Group.class);
				updateScreenGroup(classId, groupList);
			}

		}
	}

	/**
	 * Rebinds screens to groups for a class and broadcasts the change to the whole class except
	 * the sender. The class must already have a group-binding key and a teacherId, otherwise a
	 * scene-9000 error with code 400 goes back to the sender.
	 */
	@Override
	public void setScreenGroup(Message message) {
		if (!validatorUserId(message, "设置辅屏和分组时：用户编号未获取"))return;
		if (!validatorClassId(message, "设置辅屏和分组时：班级编号未获取"))return;
		if(!validatorMessageParam(message, "设置辅屏和分组时：调整信息未获取", "groupList"))return;
		Jedis client = getClient();
		String classId = message.getInfos().get("classId").toString();
		List<Group> groupList = SUtils.dt(
				message.getInfos().get("groupList").toString(),
				Group.class);
		if (!client.hexists(this.getClassKeyPath(classId), "class_key_group")) {
			message.getToUsers().add(message.getFromUser());
			message.setScene("9000");
			message.getInfos().put("result", new ResultMsg(400, "设置辅屏和分组时：设置课堂错误"));
			return;
		}
		if (!client.hexists(this.getClassKeyPath(classId), "teacherId")) {
			message.getToUsers().add(message.getFromUser());
			message.setScene("9000");
			message.getInfos().put("result", new ResultMsg(400, "设置辅屏和分组时：设置老师错误"));
			return;
		}
		String teacherId = client.hget(this.getClassKeyPath(classId), "teacherId");
		updateScreenGroup(classId, groupList);

		message.getToUsers().addAll(getToUsersByTeacherEntry(teacherId, message.getFromUser()));

	}

	/**
	 * The class to notify is taken from the teacherId field, not userId; with nobody online the
	 * message keeps its recipients and carries a "msg" note instead.
	 */
	@Override
	public void broadcastIpChange(Message message) {
		if (!validatorTeacherId(message, "老师发起消息：老师编号未获取"))return;
		String userId = message.getInfos().get("teacherId").toString();
		Set<String> toUsers = getToUsersByTeacherEntry(userId, message.getFromUser());
		if (Validators.isEmpty(toUsers)) {
			message.getInfos().put("msg", "没有找到相应的在线用户信息");
		} else {
			message.setToUsers(toUsers);
		}
	}

	/**************************************** 带消息ID的场景 **********************************************/

	@Override
	public void startQuickAnswer(String messageId, Message message) {
		if (!validatorUserId(message, "老师发起抢答时：用户编号未获取"))return;
		String lineTeacherId = message.getInfos().get("userId").toString();
		Jedis client = getClient();
		message.setToUsers(this.roleConversion(getStudentIds(lineTeacherId)));
		String quickAnswerKey = RedisPrefix.getQuickanswerKey(lineTeacherId, messageId);
		client.rpush(quickAnswerKey, lineTeacherId);
		client.expire(quickAnswerKey, 600);
	}

	/**
	 * Records a student's answer and replies only to the first one. rpushx appends only while the
	 * list exists, so after cancelQuickAnswer or the 600-second expiry nothing is recorded. Index
	 * 1 holds the first student, because index 0 is the teacher.
	 */
	@Override
	public void quickAnswer(String messageId, Message message) {
		Jedis client = getClient();
		if (!validatorUserId(message, "学生抢答时候时：用户编号未获取"))return;
		String stuId = message.getInfos().get("userId").toString();
		String stClassKey = client.hget(this.getStudentRoomPath(), stuId);
		String teacherId = client.hget(this.getClassKeyByKeyPath(stClassKey), "teacherId");
		String quickAnswerKey = RedisPrefix.getQuickanswerKey(teacherId, messageId);
		client.rpushx(quickAnswerKey, stuId);
		// Example: the list is [T, S2, S1] after S2 then S1 answer; for S1 lindex 1 gives S2, so
		// S1 returns with no recipients added, while S2's call goes on to notify the class.
		String first = client.lindex(quickAnswerKey, 1);
		if (null == first || !first.equals(stuId))
			return;
		// A null uuid removes nobody, so the teacher, the screens and all online students, the
		// winner included, get scene 0006.
		message.getToUsers().addAll(getToUsersByTeacherEntry(teacherId, null));
		message.setScene("0006");
		User user = this.getUserByIdAndClass(stuId);
		message.getInfos().put("firstStudent", stuId);
		// Class and school names are added only when the user record has those ids;
		// getUserByIdAndClass returns an empty User rather than null, so these checks take the
		// place of a null check.
		if (!Validators.isEmpty(user.getClassId()))
			message.getInfos().put("className",
					SUtils.dc(classRemoteService.findById(user.getClassId()), Clazz.class).getClassNameDynamic());
		if (!Validators.isEmpty(user.getUnitId()))
			message.getInfos().put("schoolName",
					SUtils.dc(unitRemoteService.findById(user.getUnitId()), Unit.class).getUnitName());
	}

	/**
	 * Deleting the list closes the round, because later rpushx calls find no key; the students are
	 * addressed so they learn of the cancellation.
	 */
	@Override
	public void cancelQuickAnswer(String messageId, Message message) {
		if (!validatorUserId(message, "老师发起取消抢答时：用户编号未获取"))return;
		Jedis client = getClient();
		String lineTeacherId = message.getInfos().get("userId").toString();
		String quickAnswerKey = RedisPrefix.getQuickanswerKey(lineTeacherId, messageId);
		client.del(quickAnswerKey);
		message.setToUsers(this.roleConversion(getStudentIds(lineTeacherId)));
	}

	@Override
	public void exitClass(Message message) {
		if(!validatorUserId(message, "用户退出课堂：用户编号未获取"))return;
		userOutClean(message);
	}

	/**
	 * Runs the exit cleanup for the closed connection's own id, marked with isSession so that a
	 * student's online entry is also removed.
	 */
	@Override
	public void onUserSessionClosed(Message message) {
		Set<String> userIds = new HashSet<String>();
		userIds.add(message.getFromUser());
		for (String userId : userIds) {
			message.getInfos().put("userId", userId);
			message.getInfos().put("isSession", "1");
			userOutClean(message);
		}
		if (Validators.isEmpty(userIds) && message.getFromUser().indexOf("PC-#TEACHER") != -1) {
			String uuid = message.getFromUser();
			message.getInfos().put("userId", uuid.replace("PC-#TEACHER", ""));
			message.getInfos().put("isSession", "1");
			userOutClean(message);
		}
	}

	/**
	 * Registers the sender as a client of each listed class (the set forwardCommonMessage reads)
	 * and returns each class's stored version, with 0 when none is stored.
	 */
	@Override
	public void getServerVersion(Message message) {

		List<String> classIds = SUtils.dt(message.getInfos().get("classIds").toString(),
				String.class);

		List<Version> versions = new ArrayList<Version>();
		for (String classId : classIds) {
			getClient().sadd(this.getClientPath(classId), message.getFromUser());
			String v = getClient().hget(this.getClassKeyPath(classId), "version");
			Version version = new Version();
			version.setClassId(classId);
			if (!Validators.isEmpty(v)) {
				version.setS_version(Long.valueOf(v));
			} else
				version.setS_version(0L);
			versions.add(version);
		}
		if (!Validators.isEmpty(versions))
			message.getInfos().put("versions", versions);
		message.getToUsers().add(message.getFromUser());
	}

	/**
	 * Accepts class data uploaded by a client and replaces the stored copy of each listed class
	 * whose entry is present in the data and passes the version checks below. Versions are read as
	 * epoch milliseconds.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(Message message) {
		List<String> classIds = SUtils.dt(message.getInfos().get("classIds").toString(),
				String.class);
		if (message.getInfos().containsKey("data")) {
			Map<String, Object> data = (Map<String, Object>) JSONObject
					.parse(message.getInfos().get("data").toString());
			for (String classId : classIds) {
				if (data.containsKey(getClassKeyPath(classId))) {
					Map<String, String> classMap = (Map<String, String>) data
							.get(getClassKeyPath(classId));
					String sv = getClient().hget(this.getClassKeyPath(classId), "version");
					String lv = classMap.get("version");
					// Replacement happens when the server has no version, when the client version
					// is more than 6 hours after the server's, or when it is simply larger.
					// Example: server 1000 and client 2000 replace through the last branch, while
					// client 900 keeps the server copy.
					if (Validators.isEmpty(sv)) {
						this.removeAllCollectData(classId);
						this.updateAllCollectData(data, classId);
					} else if (DateUtils.addHour(new Date(Long.valueOf(sv)), 6)
							.before(new Date(Long.valueOf(lv)))) {
						this.removeAllCollectData(classId);
						this.updateAllCollectData(data, classId);
					} else if (Long.valueOf(lv) > Long.valueOf(sv)) {
						this.removeAllCollectData(classId);
						this.updateAllCollectData(data, classId);
					}
				}
			}
		}
		message.getToUsers().add(message.getFromUser());
	}

	/**
	 * Exports each class hash, its group-binding hash and every bound group hash, all keyed by
	 * their Redis paths; this is the same shape updateAllCollectData reads back.
	 */
	@Override
	public void downloadData(Message message) {

		List<String> classIds = SUtils.dt(message.getInfos().get("classIds").toString(),
				String.class);
		Map<String, Object> data = new HashMap<String, Object>();

		for (String classId : classIds) {
			Map<String, String> classMap = getClient().hgetAll(getClassKeyPath(classId));
			data.put(getClassKeyPath(classId), classMap);
			if (classMap.containsKey("class_key_group")) {
				String groupKey = classMap.get("class_key_group");
				if (getClient().exists(getClassKeyGroupKeyPath(groupKey))) {
					Map<String, String> groupKeyMap = getClient().hgetAll(getClassKeyGroupKeyPath(groupKey));
					data.put(getClassKeyGroupKeyPath(groupKey), groupKeyMap);
					for (Map.Entry<String, String> entry : groupKeyMap.entrySet()) {
						if (getClient().exists(getClassKeyGroupPath(entry.getValue()))) {
							data.put(getClassKeyGroupPath(entry.getValue()),
									getClient().hgetAll(getClassKeyGroupPath(entry.getValue())));
						}
					}
				}
			}
		}
		message.getInfos().put("data", data);
		message.getToUsers().add(message.getFromUser());
	}

	/**
	 * Relays a message to the clients registered for the class through getServerVersion. Offline
	 * ids are removed both from the Redis set and from the recipient set, and the sender is
	 * excluded.
	 */
	@Override
	public void forwardCommonMessage(Message message) {

		String classId = (String) message.getInfos().get("classId");
		Set<String> toUsers = getClient().smembers(this.getClientPath(classId));
		if (!Validators.isEmpty(toUsers)) {
			toUsers.remove(message.getFromUser());
			// The iterator's remove is used because deleting from the set during a for-each loop
			// would throw ConcurrentModificationException.
			Iterator<String> iterator = toUsers.iterator();
			while (iterator.hasNext()) {
				String userId = iterator.next();
				if (!DistributedUtil.getInstance().isUserOnline(userId)) {
					getClient().srem(this.getClientPath(classId), userId);
					iterator.remove();
				}
			}
			message.setToUsers(toUsers);
		}
	}

	// ——————————————————————————————————辅助方法——————————————————————————————————————————

	/**
	 * 初始化分组信息
	 */
	@Override
	protected void initGroup(String classId, boolean isCleanBind) {
		Jedis client = getClient();
		List<squirrel.wpcf.entity.User> userList = SUtils.dt(getClient().get(this.getClassRoomPath(classId)),
				squirrel.wpcf.entity.User.class);
		if (Validators.isEmpty(userList))
			return;
		String key = updateGroupKey(classId);
		Map<String, String> groupKeyMap = client.hgetAll(this.getClassKeyGroupKeyPath(key));
		// ------------------------------删除原分组的Key-------------------------------------
		for (Map.Entry<String, String> entry : groupKeyMap.entrySet()) {
			client.del(this.getClassKeyGroupPath(entry.getValue()));
		}
		// ------------------------------删除原分组的绑定关系-------------------------------------
		if (isCleanBind)
			client.del(this.getClassKeyGroupKeyPath(key));
		// ------------------------------重新设置分组-------------------------------------

		for (squirrel.wpcf.entity.User user : userList) {
			if (!Validators.isEmpty(user.getGroupId())
					&& UserTypeEnum.TEACHER.getValue() != user.getType()) {
				// A cleared binding is refilled with groupId to groupId entries, meaning the group
				// has no screen yet; updateScreenGroup later swaps these for screen to group
				// entries.
				if (isCleanBind)
					client.hset(this.getClassKeyGroupKeyPath(key), user.getGroupId(), user.getGroupId());
				client.hset(this.getClassKeyGroupPath(user.getGroupId()), user.getId(),
						String.valueOf(user.getIsLeader()));
				client.hset(this.getStudentGroupPath(), user.getId(), user.getGroupId());
			}
		}
	}

	/**
	 * 此实现不做转换，直接返回原集合
	 * 
	 * @param set
	 * @return 原集合
	 */
	@Override
	protected Set<String> roleConversion(Set set) {
		return set;
	}

	/**
	 * 维护在线人信息
	 * 
	 * @param userId
	 * @param uuid
	 */
	@Override
	protected void updateUserOnLine(String userId, String uuid) {
		Jedis client = getClient();
		client.hset(this.getUserOnLinePath(), userId, uuid);
	}

	/**
	 * 删除在线人信息
	 * 
	 * @param userId
	 */
	@Override
	protected void removeUserOnLine(String userId) {
		Jedis client = getClient();
		client.hdel(this.getUserOnLinePath(), userId);
	}

	/**
	 * 初始化分组关系
	 * 
	 * @param classId
	 */
	@Override
	protected String updateGroupKey(String classId) {
		Jedis client = getClient();
		String groupKey = UUIDUtils.newId();
		String key = client.hget(this.getClassKeyPath(classId), "class_key_group");
		if (!Validators.isEmpty(key)) {
			groupKey = key;
		} else {
			client.hset(this.getClassKeyPath(classId), "class_key_group", groupKey);
		}
		logger.debug("updateGroupKey classMap:" + client.hgetAll(this.getClassKeyPath(classId)));
		return groupKey;
	}

	/**
	 * 清理老师缓存下线处理 0003 用户 NULL 退出/下线的用户Id
	 * 
	 * @param message
	 *            消息
	 */
	@Override
	protected void teacherOutClean(Message message) {
		Jedis client = getClient();
		String userId = message.getInfos().get("userId").toString();
		String classKey = client.hget(this.getTeacherRoomPath(), userId);
		if (Validators.isEmpty(classKey)) {
			return;
		} else {
			Set<String> toUsers = new HashSet<String>();
			Map<String, String> classMap = client.hgetAll(this.getClassKeyByKeyPath(classKey));
			if (client.exists(this.getTeacherScreenKeyPath(userId))) {
				Set<String> screenList = client.smembers(this.getTeacherScreenKeyPath(userId));
				toUsers.addAll(screenList);
			}
			// Students not in the DOING state lose their student-room link at once. DOING students
			// keep it and are notified; the class hash they link to is deleted just below.
			for (Map.Entry<String, String> entry : classMap.entrySet()) {
				if (entry.getValue().equals(String.valueOf(StudentStateEnum.DOING.getValue()))) {
					String uuid = this.roleConversion(entry.getKey());
					toUsers.add(uuid);
				} else {
					client.hdel(this.getStudentRoomPath(), entry.getKey());
				}
			}
			message.setScene("0003");
			message.setToUsers(toUsers);
			client.hdel(this.getTeacherRoomPath(), userId);
			client.del(this.getClassKeyByKeyPath(classKey));
			client.del(this.getClassRoomPath(classKey.split(":")[1]));
			this.removeUserOnLine(userId);
		}
	}

	/**
	 * 学生下线离屏处理 0003 用户 NULL 退出/下线的用户Id
	 * 
	 * @param message
	 *            消息
	 */
	@Override
	protected void studentOutClean(Message message) {
		Jedis client = getClient();
		String userId = message.getInfos().get("userId").toString();
		Set<String> toUsers = new HashSet<String>();
		if (client.exists(this.getStudentRoomPath())) {
			String classKey = client.hget(this.getStudentRoomPath(), userId);
			// The class hash is checked first, so a student linked to a class whose teacher
			// already left is only given the screen recipients, if any.
			if (client.exists(this.getClassKeyByKeyPath(classKey))) {
				client.hset(this.getClassKeyByKeyPath(classKey), userId, String.valueOf(StudentStateEnum.EXIT.getValue()));
				String teacherId = client.hget(this.getClassKeyByKeyPath(classKey),
						"teacherId");
				toUsers.add(teacherId);
			}
		}
		Set<String> screenList = client.smembers(this.getTeacherScreenKeyPath(userId));
		if (!Validators.isEmpty(screenList)) {
			toUsers.addAll(screenList);
		}
		if (message.getInfos().containsKey("isSession")) {
			this.removeUserOnLine(userId);
		}
		message.setScene("0003");
		message.setToUsers(toUsers);
	}

	/**
	 * 老师辅屏下线处理 0003 用户 NULL 退出/下线的用户Id
	 * 
	 * @param message
	 *            消息
	 */
	@Override
	protected void groupOutClean(Message message) {
		Jedis client = getClient();
		String userId = message.getInfos().get("userId").toString();
		Set<String> toUsers = new HashSet<String>();
		toUsers.add(this.roleConversion(userId));
		client.srem(this.getTeacherScreenKeyPath(userId), message.getFromUser());
		message.setScene("0003");
		message.setToUsers(toUsers);
	}

	/**
	 * Routes cleanup by role: a connection containing "PC-#TEACHER" is a screen and gets screen
	 * cleanup first. Then the student-room hash is checked before the teacher-room hash, so an id
	 * found in both is cleaned only as a student.
	 */
	private void userOutClean(Message message) {
		Jedis client = getClient();
		String userId = message.getInfos().get("userId").toString();
		if (message.getFromUser().indexOf("PC-#TEACHER") != -1) {
			this.groupOutClean(message);
		}
		if (!Validators.isEmpty(client.hget(this.getStudentRoomPath(), userId))) {
			this.studentOutClean(message);
		} else if (!Validators.isEmpty(client.hget(this.getTeacherRoomPath(), userId))) {
			this.teacherOutClean(message);
		}
	}

	/**
	 * Chains a scene-0001 notice with the teacher's name to the teacher's online students; nothing
	 * is chained when none are online.
	 */
	@Override
	protected void noticeStudent(Message message, String teacherName, String teacherId) {

		Message msg = new Message();
		msg.setFromUser(message.getFromUser());
		msg.getInfos().put("teacherName", teacherName);
		msg.setScene("0001");
		Set<String> toUsers = this.getStudentIds(teacherId);
		if (!Validators.isEmpty(toUsers)) {
			msg.setToUsers(this.roleConversion(toUsers));
			message.setNext(msg);
		}

	}

	/**
	 * Same notice as noticeStudent, addressed to the teacher's screen set.
	 */
	@Override
	protected void noticeGroup(Message message, String teacherName, String teacherId) {
		Jedis client = getClient();
		Message msg = new Message();
		msg.setFromUser(message.getFromUser());
		msg.getInfos().put("teacherName", teacherName);
		msg.setScene("0001");
		Set<String> toUsers = client.smembers(this.getTeacherScreenKeyPath(teacherId));
		if (!Validators.isEmpty(toUsers)) {
			msg.setToUsers(toUsers);
			message.setNext(msg);
		}
	}

	/**
	 * Chains a scene-0011 notice to the replaced teacher; with no previous teacher,
	 * roleConversion's result decides whether anything is chained.
	 */
	private void noticeBeKickedOut(String teacherId, String teacherName, Message message) {

		String uuid = this.roleConversion(teacherId);
		Message msg = new Message();
		msg.setScene("0011");
		msg.getInfos().put("teacherName", teacherName);
		if (!Validators.isEmpty(uuid)) {
			msg.getToUsers().add(uuid);
			message.setNext(msg);
		}

	}

	/**
	 * Class-wide recipients for a teacher: online students, the teacher and the teacher's screens,
	 * minus the given connection id; a null uuid removes nothing.
	 */
	@Override
	protected Set<String> getToUsersByTeacherEntry(String teacherId, String uuid) {
		Set<String> toUsers = new HashSet<String>();
		toUsers.addAll(this.roleConversion(this.getStudentIds(teacherId)));
		toUsers.add(this.roleConversion(teacherId));
		toUsers.addAll(getClient().smembers(this.getTeacherScreenKeyPath(teacherId)));
		toUsers.remove(uuid);
		return toUsers;
	}

	/**
	 * Builds a class's roster as student id to EXIT. Students come from the remote student service
	 * and are mapped to their user records by owner id. Only when the remote list is empty is the
	 * stored class_room roster used instead.
	 */
	@Override
	protected Map<String, String> getStudentsIdByClassId(String classId) {

		List<Student> studentList = SUtils.dt(
				studentRemoteService.findByClassIds(new String[] { classId }), Student.class);

		List<User> userList = new ArrayList<User>();
		Map<String, String> classMap = new HashMap<String, String>();

		if (!CollectionUtils.isEmpty(studentList)) {
			String[] arr = new String[studentList.size()];
			int i = 0;
			for (Student student : studentList) {
				arr[i++] = student.getId();
			}
			userList = SUtils.dt(userRemoteService.findByOwnerIds(arr), User.class);
		} else {
			List<squirrel.wpcf.entity.User> localUserList = SUtils.dt(
					getClient().get(this.getClassRoomPath(classId)),
					squirrel.wpcf.entity.User.class);
			for (squirrel.wpcf.entity.User user : localUserList) {
				User baseUser = new User();
				baseUser.setId(user.getId());
				// Only entries of the student type are kept from the local roster, so the teacher
				// in the class_room list never becomes a state entry.
				if (UserTypeEnum.STUDENT.getValue() == user.getType())
					userList.add(baseUser);
			}
		}

		if (!CollectionUtils.isEmpty(userList)) {
			for (User user : userList) {
				classMap.put(user.getId(), String.valueOf(StudentStateEnum.EXIT.getValue()));
			}
		}
		return classMap;
	}

	/**
	 * Returns the online students of the teacher's current class. The class hash fields teacherId,
	 * class_key_group and class_key_guest are removed first, and then any entry whose key is not
	 * online. An empty set comes back for a missing teacher, link or class.
	 */
	@Override
	protected Set<String> getStudentIds(String teacherId) {

		Jedis client = getClient();
		if (Validators.isEmpty(teacherId))
			return new HashSet<String>();
		String classKey = client.hget(this.getTeacherRoomPath(), teacherId);
		if (Validators.isEmpty(classKey))
			return new HashSet<String>();
		Map<String, String> classMap = client.hgetAll(this.getClassKeyByKeyPath(classKey));
		if (!MapUtils.isEmpty(classMap)) {
			classMap.remove("teacherId");
			classMap.remove("class_key_group");
			classMap.remove("class_key_guest");
			Iterator<Map.Entry<String, String>> iterator = classMap.entrySet().iterator();
			for(;iterator.hasNext();){
				Map.Entry<String, String> entry = iterator.next();
				if(!DistributedUtil.getInstance().isUserOnline(entry.getKey()))
					iterator.remove();

			}
			// The returned key set is a view of a map built from hgetAll, so removing elements
			// from it changes only that map, not Redis.
			return classMap.keySet();
		}
		return new HashSet<String>();
	}

	/**
	 * Points every student entry of the class hash at this class key in the student-room hash,
	 * which is how student-side calls find their class; the metadata fields are removed first so
	 * they are not linked.
	 */
	@Override
	protected void freshStudentClass(String classKey) {
		Jedis client = getClient();
		Map<String, String> classMap = client.hgetAll(this.getClassKeyByKeyPath(classKey));
		if (!MapUtils.isEmpty(classMap)) {
			classMap.remove("teacherId");
			classMap.remove("class_key_group");
			classMap.remove("class_key_guest");
			for (Map.Entry<String, String> entry : classMap.entrySet()) {
				entry.setValue(classKey);
			}
		}
		if (!MapUtils.isEmpty(classMap))
			client.hmset(this.getStudentRoomPath(), classMap);
		logger.debug("freshStudentClass studentMap:" + client.hgetAll(this.getStudentRoomPath()));
	}

	/**
	 * Merges the roster into the class hash without touching existing entries. Example: the hash
	 * has s1=DOING and the roster is s1,s2; after removing s1 from the roster map only s2=EXIT is
	 * added, and s1 keeps DOING.
	 */
	@Override
	protected void fullStudentOfClass(String classId) {
		Jedis client = getClient();
		Map<String, String> classMap = client.hgetAll(this.getClassKeyPath(classId));
		Map<String, String> map = this.getStudentsIdByClassId(classId);
		logger.debug("fullStudentOfClass classMap:" + classMap.toString());
		logger.debug("fullStudentOfClass map:" + map.toString());
		if (!MapUtils.isEmpty(classMap)) {
			for (Map.Entry<String, String> entry : classMap.entrySet()) {
				map.remove(entry.getKey());
			}
		}
		if (!MapUtils.isEmpty(map)) {
			classMap.putAll(map);
			client.hmset(this.getClassKeyPath(classId), classMap);
		}
	}

	/**
	 * When the teacher is linked to a class other than classKey, that class's online students are
	 * added as recipients, the scene becomes 0003 and the old teacher link is removed; a missing
	 * or identical link returns with no change.
	 */
	@Override
	protected void delTheSameTeacherClass(String classKey, Message message) {
		// -----------------------------如果课堂的老师在其他的班级已经上课--需要清理班级关系和学生与老师关系-----------------------------
		Jedis client = getClient();
		String teaId = message.getInfos().get("userId").toString();
		String key = client.hget(this.getTeacherRoomPath(), teaId);
		if (Validators.isEmpty(key) || key.equals(classKey))
			return;
		Set<String> studentIds = this.getStudentIds(teaId);
		message.getToUsers().addAll(this.roleConversion(studentIds));
		message.setScene("0003");
		client.hdel(this.getTeacherRoomPath(), teaId);
	}

	/**
	 * Parses the class_room JSON into users and stores it again as JSON under the class-room path
	 * of classId; initGroup and the roster fallbacks read this value.
	 */
	@Override
	protected void storageClassRoom(Message message) {
		List<squirrel.wpcf.entity.User> list = SUtils.dt(
				message.getInfos().get("class_room").toString(),
				squirrel.wpcf.entity.User.class);
		getClient().set(this.getClassRoomPath(message.getInfos().get("classId").toString()),
				JSON.toJSONString(list));
	}

	/**
	 * Never returns null: an empty User comes back when the service finds nobody, so callers can
	 * read names, which are then empty.
	 */
	private User getUserByIdAndClass(String userId) {
		User user = SUtils.dc(userRemoteService.findById(userId), User.class);
		return null == user ? new User() : user;
	}

	// ——————————————————————辅助数据————————————————————————————————————————————————————
	private void removeAllCollectData(String classId) {
		Jedis client = getClient();
		Map<String, String> classMap = client.hgetAll(this.getClassKeyPath(classId));
		client.del(this.getClassKeyGroupPath(this.getClassKeyPath(classId)));
		if (classMap.containsKey("class_key_group")) {
			String groupKey = classMap.get("class_key_group");
			if (client.exists(this.getClassKeyGroupKeyPath(groupKey))) {
				Map<String, String> groupKeyMap = getClient().hgetAll(this.getClassKeyGroupKeyPath(groupKey));
				client.del(this.getClassKeyGroupKeyPath(groupKey));
				for (Map.Entry<String, String> entry : groupKeyMap.entrySet()) {
					client.del(this.getClassKeyGroupPath(entry.getValue()));
				}
			}
		}
	}

	/**
	 * Writes uploaded data back: the class hash, then the binding hash and the group hashes
	 * present in the data. An empty binding map stops here, and no group hashes are written.
	 */
	@SuppressWarnings("unchecked")
	private void updateAllCollectData(Map<String, Object> data, String classId) {
		Jedis client = getClient();
		Map<String, String> classMap = (Map<String, String>) data.get(getClassKeyPath(classId));
		client.hmset(getClassKeyPath(classId), classMap);
		if (classMap.containsKey("class_key_group")) {
			String groupKey = classMap.get("class_key_group");
			if (data.containsKey(this.getClassKeyGroupKeyPath(groupKey))) {
				Map<String, String> groupKeyMap = (Map<String, String>) data
						.get(this.getClassKeyGroupKeyPath(groupKey));
				if (MapUtils.isEmpty(groupKeyMap))
					return;
				client.hmset(this.getClassKeyGroupKeyPath(groupKey), groupKeyMap);
				for (Map.Entry<String, String> entry : groupKeyMap.entrySet()) {
					if (data.containsKey(this.getClassKeyGroupPath(entry.getValue()))) {
						Map<String, String> groupMap = (Map<String, String>) data
								.get(this.getClassKeyGroupPath(entry.getValue()));
						client.hmset(this.getClassKeyGroupPath(entry.getValue()), groupMap);
					}
				}
			}
		}
	}

	/**
	 * Moves each student to their new group and records it in the student-to-group hash. Their
	 * field is first removed from the binding-path hash named by the old group id.
	 */
	private void updateStudentGroup(List<squirrel.wpcf.entity.User> userList) {
		Jedis client = getClient();
		for (squirrel.wpcf.entity.User user : userList) {
			String groupKey = client.hget(this.getStudentGroupPath(), user.getId());
			if (!Validators.isEmpty(groupKey)) {
				client.hdel(this.getClassKeyGroupKeyPath(groupKey), user.getId());
			}
			client.hset(this.getStudentGroupPath(), user.getId(), user.getGroupId());
			logger.debug("setStudentGroup stuGroupMap:" + client.hgetAll(this.getStudentGroupPath()));
			Map<String, String> groupStuMap = client
					.hgetAll(this.getClassKeyGroupPath(user.getGroupId()));
			// The snapshot gains the moved student so the loop always writes their flag. When the
			// student is leader (1), every other member is written as "0", so the group keeps one
			// leader. Example: members a=1 and b=0, and b is set as leader, so a becomes "0" and b
			// becomes "1".
			groupStuMap.put(user.getId(), String.valueOf(user.getIsLeader()));
			Set<String> keys = groupStuMap.keySet();
			for (String key : keys) {
				if (key.equals(user.getId())) {
					client.hset(this.getClassKeyGroupKeyPath(user.getGroupId()), key,
							String.valueOf(user.getIsLeader()));
				} else if (1 == user.getIsLeader()) {
					client.hset(this.getClassKeyGroupKeyPath(user.getGroupId()), key, "0");
				}
			}
			logger.debug("setStudentGroup groupStuMap:" + groupStuMap.toString());
		}
	}

	/**
	 * Applies screen-to-group changes to the class binding hash. An entry with no screen unbinds
	 * the group (stored as groupId to groupId), one with no group unbinds the screen, and one with
	 * both binds the screen after removing the group's old keys.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateScreenGroup(String classId, List<Group> groupList) {
		Jedis client = getClient();
		String groupKey = client.hget(this.getClassKeyPath(classId), "class_key_group");
		// The binding is read once before the loop, so getKeysByMap sees the state from before
		// this call's own changes, not the result of earlier entries in the list.
		Map<String, String> groupMap = client.hgetAll(this.getClassKeyGroupKeyPath(groupKey));
		for (Group group : groupList) {
			if (Validators.isEmpty(group.screenId)) {
				if (Validators.isEmpty(group.groupId))
					continue;
				Set<String> keys = getKeysByMap((Map<String, Object>) (Map) groupMap, group.getGroupId());
				for (String key : keys)
					client.hdel(this.getClassKeyGroupKeyPath(groupKey), key);
				client.hset(this.getClassKeyGroupKeyPath(groupKey), group.getGroupId(), group.getGroupId());
			} else {
				if (Validators.isEmpty(group.groupId)) {
					client.hdel(this.getClassKeyGroupKeyPath(groupKey), group.screenId);
				} else {
					Set<String> keys = getKeysByMap((Map<String, Object>) (Map) groupMap, group.getGroupId());
					for (String key : keys)
						client.hdel(this.getClassKeyGroupKeyPath(groupKey), key);
					client.hset(this.getClassKeyGroupKeyPath(groupKey), group.getScreenId(), group.getGroupId());
				}
			}
		}
	}
}
