/*
 * Handles classroom messaging events for teachers, students and auxiliary screens by keeping room,
 * class, group and online-user state in a SimpleCache reached through SimpleCacheWrapper, and by
 * filling in each Message's scene code, infos and recipient set. The state is held in several
 * maps. The teacher-room map goes from teacher id to class key, and the student-room map from
 * student id to class key. Each class key has a map holding "teacherId", "class_key_group" and
 * per-student state strings, and the online map goes from user id to connection uuid. Teacher
 * terminal uuids and quick-answer queues live in the map from AtomClass. Handlers validate ids,
 * update these maps and set toUsers, and they chain follow-up notices onto Message.getLast.
 * Because getClient rebinds the wrapper to MessageSimpleCacheProxy.threadLocal, calls depend on
 * which thread's client is set.
 */
package squirrel.wpcf.simplecache;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zdsoft.framework.utils.SUtils;
import net.zdsoft.keel.cache.provider.SimpleCache;
import net.zdsoft.keel.util.UUIDUtils;
import net.zdsoft.keel.util.Validators;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.constant.RedisPrefix;
import squirrel.wpcf.entity.Group;
import squirrel.wpcf.entity.Message;
import squirrel.wpcf.entity.ResultMsg;
import squirrel.wpcf.entity.User;
import squirrel.wpcf.entity.enums.StudentStateEnum;
import squirrel.wpcf.entity.enums.UserTypeEnum;
import squirrel.wpcf.operate.DefaultMessageOperateImpl;
import squirrel.wpcf.thread.ServerManager;
import squirrel.wpcf.util.IpCodesUtil;
import squirrel.wpcf.utils.AtomClass;
import squirrel.wpcf.utils.CloneUtil;
import squirrel.wpcf.utils.DistributedUtil;

/**
 * Overrides the storage-specific hooks of DefaultMessageOperateImpl and implements every message
 * handler on top of SimpleCacheWrapper plus the AtomClass queue map.
 */
public class MessageSimpleCacheOperateImpl extends DefaultMessageOperateImpl {
    private static final Logger logger = LoggerFactory.getLogger(MessageSimpleCacheOperateImpl.class);

    /**
     * Binds the wrapper to the constructing thread's client at once, so the cache is reachable
     * before any handler runs.
     */
    public MessageSimpleCacheOperateImpl() {
        getClient();
    }

    @Override
    protected void initGroup(String classId, boolean isCleanBind) {
        // The roster is the User list stored by storageClassRoom. Without one there is nothing to
        // group, so existing group state is left untouched.
        List<User> userList = (List<User>) getClient().get(getClassRoomPath(classId));
        if (Validators.isEmpty(userList))
            return;
        // Gets the class's existing group key or creates one, so the binding map below is always
        // addressed by the same key for a class.
        String groupKey = updateGroupKey(classId);
        // Keys of this binding map are screen uuids or bare group ids, and its values are group
        // ids, as written by updateScreenGroup and the loop below.
        Map<String, String> groupKeyMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupKeyPath(groupKey));
        // Empties every bound group's student map before refilling it, so students who left a
        // group do not linger in its old membership.
        for (Map.Entry<String, String> entry : groupKeyMap.entrySet()) {
            Map<String, String> groupStuMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupPath(entry.getValue()));
            groupStuMap.clear();
        }
        // With isCleanBind the screen bindings are also dropped, and each roster group is
        // re-registered below as a screen-less group mapped to itself.
        if (isCleanBind)
            groupKeyMap.clear();
        for (User user : userList) {
            if (Validators.isEmpty(user.getGroupId()))
                continue;
            // Teachers are skipped, so only non-teacher users end up in group and student-group
            // maps. For example, student s1 in group g1 with isLeader 1 gives g1 → {s1: "1"}, s1 →
            // g1, and with isCleanBind g1 → g1 in the binding map.
            if (UserTypeEnum.TEACHER.getValue() != user.getType()) {
                Map<String, String> groupStuMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupPath(user.getGroupId()));
                if (isCleanBind) {
                    groupKeyMap.put(user.getGroupId(), user.getGroupId());
                }
                groupStuMap.put(user.getId(), String.valueOf(user.getIsLeader()));
                Map<String, String> stuGroupMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentGroupPath());
                stuGroupMap.put(user.getId(), user.getGroupId());
            }
        }
    }

    @Override
    protected Set<String> roleConversion(Set set) {
        Set<String> result = new HashSet<>();
        if (!Validators.isEmpty(set)) {
            Set<String> userIdset = (Set<String>) set;
            for (String userId : userIdset) {
                // The online map is fetched again for every id.
                Map<String, String> map = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getUserOnLinePath());
                if (map.containsKey(userId))
                    result.add(map.get(userId));
            }
        }
        return result;
    }


    @Override
    protected void updateUserOnLine(String userId, String uuid) {
        // Keeps a single uuid per user, so a later login from another connection replaces the
        // earlier uuid.
        Map<String, String> map = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getUserOnLinePath());
        map.put(userId, uuid);
    }

    @Override
    protected void removeUserOnLine(String userId) {
        Map<String, String> map = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getUserOnLinePath());
        map.remove(userId);
    }


    @Override
    protected synchronized String updateGroupKey(String classId) {
        // A new id is generated on every call but is only kept when the class has no group key
        // yet.
        String groupKey = UUIDUtils.newId();
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId));
        if (classMap.containsKey("class_key_group")) {
            groupKey = classMap.get("class_key_group");
        } else {
            classMap.put("class_key_group", groupKey);
        }
        logger.debug("updateGroupKey classMap:" + SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId)));
        return groupKey;
    }

    @Override
    protected void teacherOutClean(Message message) {
        // Requires "userId" in infos, because toString is called on it directly.
        String userId = message.getInfos().get("userId").toString();
        // When triggered by a closed session, only a connection whose uuid contains "PC-#" tears
        // down the class. Any other dropped teacher connection is logged and all class state is
        // kept.
        if (message.getInfos().containsKey("isSession")) {
            if (message.getFromUser().indexOf("PC-#") == -1) {
                logger.debug(message.getFromUser() + "异常断线");
                return;
            }
        }
        // Only a teacher currently holding a class in the teacher-room map is cleaned up.
        // Otherwise the message is left unchanged.
        if (SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath()).containsKey(userId)) {
            // Takes this connection out of the teacher's terminal queue and collects the teacher's
            // other terminals that are still online, so they learn of the exit.
            Set<String> teaSets = removeWpcfOfTeacherId(userId, message.getFromUser());
            Set<String> toUsers = new HashSet<>();
            String classKey = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath()).get(userId);
            Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey));
            if (!Validators.isEmpty(teaSets))
                toUsers.addAll(teaSets);
            // Adds the screens registered under the teacher's id by groupEnterClass.
            if (!Validators.isEmpty(SimpleCacheWrapper.getInstance().getByHashSet(userId)))
                toUsers.addAll(SimpleCacheWrapper.getInstance().getByHashSet(userId));
            if (SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath()).containsKey(userId)) {
                // Students in the DOING state get the exit notice at their online uuid. Every
                // other entry is dropped from the student-room map, so those students no longer
                // resolve to this class.
                for (Map.Entry<String, String> entry : classMap.entrySet()) {
                    if (entry.getValue().equals(String.valueOf(StudentStateEnum.DOING.getValue()))) {
                        String uuid = roleConversion(entry.getKey());
                        toUsers.add(uuid);
                    } else {
                        SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath()).remove(entry.getKey());
                    }
                }
            }
            message.setScene("0003");
            message.setToUsers(toUsers);
            // Teardown happens only after the recipients are collected: the teacher-room entry is
            // removed, the class map is cleared and the terminal queue is emptied. Reversing this
            // order would lose the class key and the student states needed above.
            SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath()).remove(userId);
            classMap.clear();
            removeAllWpcfOfTeacherId(userId);
        }
    }

    @Override
    protected void studentOutClean(Message message) {
        String userId = message.getInfos().get("userId").toString();
        Set<String> toUsers = new HashSet<>();
        // Only a student still mapped to a class notifies anyone. Otherwise scene 0003 goes out
        // with an empty recipient set.
        if (SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath()).containsKey(userId)) {
            String classKey = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath()).get(userId);
            Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey));
            // Notifies the class teacher's online terminals, looked up through the teacherId
            // stored in the class map.
            if (!classMap.isEmpty() && classMap.containsKey("teacherId")) {
                Set<String> teaSets = getAllWpcfOfTeacherId(classMap.get("teacherId"), null);
                if (!Validators.isEmpty(teaSets))
                    toUsers.addAll(teaSets);
            }
            // Also adds whatever uuids addByHashSet stored under this student's id.
            Set<String> groupSets = SimpleCacheWrapper.getInstance().getByHashSet(userId);
            if (!Validators.isEmpty(groupSets))
                toUsers.addAll(groupSets);
        }
        // The online entry is removed only when the session closed. An explicit exit keeps the
        // student's uuid so later lookups still resolve.
        if (message.getInfos().containsKey("isSession")) {
            removeUserOnLine(userId);
        }
        message.setScene("0003");
        message.setToUsers(toUsers);
    }

    @Override
    protected void groupOutClean(Message message) {
        String userId = message.getInfos().get("userId").toString();
        Set<String> toUsers = new HashSet<>();
        // Reached for connections whose uuid contains "PC-#TEACHER". The teacher's terminals are
        // notified only when the user id resolves to a class in the student-room map.
        if (SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath()).containsKey(userId)) {
            String classKey = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath()).get(userId);
            Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey));
            if (classMap.containsKey("teacherId")) {
                Set<String> teaSets = getAllWpcfOfTeacherId(classMap.get("teacherId"), null);
                if (!Validators.isEmpty(teaSets))
                    toUsers.addAll(teaSets);
            }
        }
        // Unregisters this screen connection from the set kept under the user id, the same set
        // that groupEnterClass adds to.
        SimpleCacheWrapper.getInstance().removeValue(userId, message.getFromUser());
        message.setScene("0003");
        message.setToUsers(toUsers);
    }

    /**
     * Dispatches an exit by connection kind, checked in this order. A "PC-#TEACHER" uuid goes to
     * the group cleanup, then student-room membership, then teacher-room membership. An id present
     * in both room maps is treated as a student.
     */
    private void userOutClean(Message message) {
        String userId = message.getInfos().get("userId").toString();
        if (message.getFromUser().indexOf("PC-#TEACHER") != -1) {
            groupOutClean(message);
        } else if (SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath()).containsKey(userId)) {
            studentOutClean(message);
        } else if (SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath()).containsKey(userId)) {
            teacherOutClean(message);
            // The teacher's online entry is dropped only after teacherOutClean has used it to
            // route the notices.
            removeUserOnLine(userId);
        }
    }

    @Override
    public SimpleCache getClient() {
        // Rebinds the singleton wrapper to the calling thread's client on every call, so any
        // handler that fetches maps after this uses that thread's cache.
        SimpleCacheWrapper.getInstance().setClient(MessageSimpleCacheProxy.threadLocal.get());
        return SimpleCacheWrapper.getInstance().getClient();
    }

    @Override
    public void buildRoom(Message message) {
        SimpleCache client = getClient();
        // Generates a new room code each time, even for a sender who already has one.
        String room = IpCodesUtil.enCodeBy52(true);
        // The sender key maps to its current room. Removing the old room key means a previous room
        // code stops validating in validatorRoom.
        if (client.containsKey(message.getFromUser())) {
            String oldRoom = (String) client.get(message.getFromUser());
            client.remove(oldRoom);
        }
        // Both entries expire after 1800 minutes, which is 30 hours. The two-way mapping lets a
        // room code resolve to its owner and the owner resolve to its room.
        long timeout = 1800L;
        client.put(room, message.getFromUser(), timeout, TimeUnit.MINUTES);
        client.put(message.getFromUser(), room, timeout, TimeUnit.MINUTES);
        // Replies only to the sender, with the new code in infos under "room".
        message.getToUsers().add(message.getFromUser());
        message.getInfos().put("room", room);
    }

    @Override
    public void teacherEnterClass(Message message) {
        if (!validatorUserId(message, "老师进入课堂时：用户编号未获取"))
            return;
        if (!validatorClassId(message, "老师进入课堂时：班级编号未获取"))
            return;
        String lineTeacherId = message.getInfos().get("userId").toString();
        String classId = message.getInfos().get("classId").toString();
        String classKey = getClassKey(classId);
        // A roster in the message replaces the stored roster before groups and student states are
        // rebuilt from it.
        if (message.getInfos().containsKey("class_room")) {
            storageClassRoom(message);
        }
        // Group membership and screen bindings are rebuilt from the roster on every teacher entry.
        initGroup(classId, true);
        logger.debug("classKey:" + classKey);
        message.getToUsers().add(message.getFromUser());
        // Ensures every roster student has a state entry in the class map before the map is sent
        // back as "studentMap".
        fullStudentOfClass(classId);
        String teacherId = getTeacherIdByClassKey(classKey);
        // When another teacher already holds the class, the reply carries that teacher's name and
        // status 0, and no state changes. The same teacher re-entering takes the normal path.
        if (!StringUtils.isEmpty(teacherId) && !teacherId.equals(lineTeacherId)) {
            User user = getUserByIdAndClass(teacherId, classId);
            message.getInfos().put("userName", user.getRealName());
            message.getInfos().put("status", 0);
        } else {
            // Connections whose uuid contains "PC-#" are not put in the online map. They are only
            // bound as teacher terminals below.
            if (message.getFromUser().indexOf("PC-#") == -1) {
                updateUserOnLine(lineTeacherId, message.getFromUser());
            }
            Map<String, String> teacherMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath());
            // Links the teacher to this class key, which studentEnterClass, getStudentIds and
            // teacherOutClean rely on to find the class.
            teacherMap.put(lineTeacherId, classKey);
            bindTeacher(lineTeacherId, message.getFromUser());
            Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey));
            classMap.put("teacherId", lineTeacherId);
            message.getInfos().put("studentMap", classMap);
            logger.debug("teacherEnterClass classMap" + classMap);
            message.getInfos().put("status", 1);
            // Maps every student in the class to this class key in the student-room map, so later
            // student actions resolve to the class.
            freshStudentClass(classKey);
            // getUserByIdAndClass never returns null, so the getRealName calls below work even
            // when the roster lacks the teacher. The name is then whatever an empty User holds.
            User user = getUserByIdAndClass(lineTeacherId, classId);
            if (null != user)
                logger.debug(user.toString());
            logger.debug("teacherEnterClass freshclassMap" + classMap);
            // Each notice is attached to the current end of the message chain, so the student,
            // screen and other-terminal notices follow one another after the reply.
            noticeStudent(Message.getLast(message), user.getRealName(), lineTeacherId);
            noticeGroup(Message.getLast(message), user.getRealName(), lineTeacherId);
            noticeTeacherLoginInOtherTerminals(Message.getLast(message), lineTeacherId);
            // Records the current time as the class's version through ServerManager.
            ServerManager.setL_version(classId, System.currentTimeMillis());
        }
    }


    private boolean validatorRoom(Message message, boolean isTeacher) {
        // A message without a room, or with an empty one, passes with no check.
        if (!message.getInfos().containsKey("room") || Validators.isEmpty(message.getInfos().get("room").toString()))
            return true;
        SimpleCache client = getClient();
        // An unknown or expired room code gets scene 0015 back to the sender only, and the caller
        // must stop processing.
        if (!client.containsKey(message.getInfos().get("room").toString())) {
            message.setScene("0015");
            message.getInfos().put("msg", "房间号失效");
            message.getToUsers().add(message.getFromUser());
            return false;
        }
        // For teacher connections without a sign, the room must either hold an IP value or belong
        // to this sender. Otherwise it is reported as in use.
        if (isTeacher && Validators.isEmpty(message.getSign())) {
            String val = (String) client.get(message.getInfos().get("room").toString());
            if (!IpCodesUtil.isIp(val) && !val.equals(message.getFromUser())) {
                message.setScene("0015");
                message.getInfos().put("msg", "房间号已被使用");
                message.getToUsers().add(message.getFromUser());
                return false;
            }
        }
        return true;
    }

    @Override
    public void teacherForceEnterClass(Message message) {
        if (!validatorUserId(message, "老师强制进入课堂时：用户编号未获取"))
            return;
        if (!validatorClassId(message, "老师强制进入课堂时：班级编号未获取"))
            return;
        String classId = message.getInfos().get("classId").toString();
        String lineTeacherId = message.getInfos().get("userId").toString();
        String classKey = getClassKey(classId);
        // Read before the overwrite below, so it is the teacher who held the class before this
        // forced entry, or empty if none did.
        String teacherId = getTeacherIdByClassKey(classKey);
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey));
        // The new teacher takes over the class map before groups are rebuilt and the old holder is
        // notified.
        classMap.put("teacherId", lineTeacherId);
        initGroup(classId, true);
        bindTeacher(lineTeacherId, message.getFromUser());
        message.getToUsers().add(message.getFromUser());
        message.getInfos().put("studentMap", classMap);
        // If this teacher was recorded under a different class, that class's students are added as
        // recipients with scene 0003, and the old link is dropped before the new one is stored.
        delTheSameTeacherClass(classKey, message);
        Map<String, String> teacherMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getTeacherRoomPath());
        teacherMap.put(lineTeacherId, classKey);
        // The kick notice goes to the previous holder's online terminals, and students get an
        // entry notice. Both are appended to the end of the chain.
        if (!StringUtils.isEmpty(teacherId)) {
            User user = getUserByIdAndClass(lineTeacherId, classId);
            noticeBeKickedOut(teacherId, user.getRealName(), Message.getLast(message));
            noticeStudent(Message.getLast(message), user.getRealName(), lineTeacherId);
        }
        freshStudentClass(classKey);
    }

    @Override
    public void teacherCheckStudent(Message message) {
        if (!validatorUserId(message, "老师班级详情：用户编号未获取"))
            return;
        if (!validatorClassId(message, "老师班级详情：班级编号未获取"))
            return;
        String classId = message.getInfos().get("classId").toString();
        String lineTeacherId = message.getInfos().get("userId").toString();
        // Reads the class map by class id, marks the requester as its teacher, and returns it
        // together with the group binding map when the class has one.
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId));
        logger.debug("teacherCheckStudent classMap:" + classMap);
        classMap.put("teacherId", lineTeacherId);
        if (classMap.containsKey("class_key_group")) {
            message.getInfos().put("group", SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupKeyPath(classMap.get("class_key_group"))));
        }
        message.getInfos().put("studentMap", classMap);
        // Scene 0018 reply goes only to the requester.
        message.setScene("0018");
        message.getToUsers().add(message.getFromUser());
    }


    @Override
    public void classCheckGroup(Message message) {
        if (!validatorUserId(message, "获取辅屏信息：用户编号未获取"))
            return;
        if (!validatorClassId(message, "获取辅屏信息：班级编号未获取"))
            return;
        String classId = message.getInfos().get("classId").toString();
        Set<String> sets = new HashSet<>();
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId));
        // Without a teacher in the class, no unbound screens are listed.
        if (classMap.containsKey("teacherId")) {
            sets = SimpleCacheWrapper.getInstance().getByHashSet(classMap.get("teacherId"));
        }
        List<Group> groups = new ArrayList<>();
        logger.debug("classCheckGroup classMap:" + classMap);
        logger.debug("classCheckGroup sets:" + sets);
        if (classMap.containsKey("class_key_group")) {
            String groupKey = classMap.get("class_key_group");
            Map<String, String> groupMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupKeyPath(groupKey));
            // Each binding becomes a Group of screenId = key and groupId = value. For a
            // screen-less group the key is the group id itself, so screenId equals groupId.
            for (Map.Entry<String, String> entry : groupMap.entrySet()) {
                Group group = new Group();
                group.setScreenId(entry.getKey());
                group.setGroupId(entry.getValue());
                if (DistributedUtil.getInstance().isUserOnline(entry.getKey())) {
                    group.setOnLine(true);
                }
                groups.add(group);
            }
            // Adds the teacher's registered screens that have no binding, with an empty group id.
            // For example, bindings {u1: g1, g2: g2} and screens {u1, u2} give (u1, g1), (g2, g2)
            // and (u2, "").
            for (String uuid : sets) {
                if (!groupMap.containsKey(uuid)) {
                    Group group = new Group();
                    group.setScreenId(uuid);
                    group.setGroupId("");
                    if (DistributedUtil.getInstance().isUserOnline(uuid)) {
                        group.setOnLine(true);
                    }
                    groups.add(group);
                }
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

    @Override
    public void groupCheckStudent(Message message) {
        if (!validatorUserId(message, "获取分组信息：用户编号未获取"))
            return;
        if (!validatorClassId(message, "获取分组信息：班级编号未获取"))
            return;
        if (!validatorGroupId(message, "获取分组信息：分组编号未获取"))
            return;
        String groupId = message.getInfos().get("groupId").toString();
        // Returns the group's map of student id to leader flag ("1" or "0"), as filled by
        // initGroup and updateStudentGroup.
        message.getInfos().put("studentMap", SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupPath(groupId)));
        message.getToUsers().add(message.getFromUser());
    }

    @Override
    public void studentEnterClass(Message message) {
        if (!validatorUserId(message, "学生进入课堂时：用户编号未获取"))
            return;
        String classKey = null;
        String stuId = message.getInfos().get("userId").toString();
        // The online uuid is recorded before any checks, so a student whose entry is rejected is
        // still reachable by roleConversion.
        updateUserOnLine(stuId, message.getFromUser());
        Map<String, String> studentMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath());
        logger.debug("studentEnterClass studentMap:" + studentMap);
        if (studentMap.containsKey(stuId)) {
            classKey = studentMap.get(stuId);
        }
        logger.debug("stClassKey:" + classKey);
        if (!StringUtils.isEmpty(classKey)) {
            String teacherId = null;
            Map<String, String> classMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getClassKeyByKeyPath(classKey));
            if (classMap.containsKey("teacherId")) {
                teacherId = classMap.get("teacherId");
                // The room is checked only when the class has a teacher. On failure validatorRoom
                // has already set scene 0015 and the reply, so the method returns at once.
                if(!validatorRoom(message, false)){
                    return;
                }
            }
            // A class with no teacher counts as no class, so the student gets status EXIT.
            if (StringUtils.isEmpty(teacherId)) {
                classKey = null;
            }
        }
        message.getToUsers().add(message.getFromUser());
        if (StringUtils.isEmpty(classKey)) {
            message.getInfos().put("status", StudentStateEnum.EXIT.getValue());
        } else {
            String teacherId = getTeacherIdByClassKey(classKey);
            logger.debug("stu_teacherId:" + teacherId);
            message.getInfos().put("teacherId", teacherId);
            message.getInfos().put("status", StudentStateEnum.DOING.getValue());
            Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey));
            // The class teacher's online terminals are told that the student is in class.
            message.getToUsers().addAll(getAllWpcfOfTeacherId(teacherId, null));
            // A student missing from the class map causes the class map to be filled with roster
            // students in state EXIT. The class id is taken as the part after the first ":" of the
            // class key, so the key must contain a colon.
            if (!classMap.containsKey(stuId)) {
                classMap.putAll(getStudentsIdByClassId(classKey.split(":")[1]));
            }
            // Marks the entering student DOING. teacherOutClean later uses this state to decide
            // who gets the exit notice.
            classMap.put(stuId, String.valueOf(StudentStateEnum.DOING.getValue()));
        }
    }


    @Override
    public void groupEnterClass(Message message) {
        // Only connections whose sign contains "PC" can register as screens. Anything else gets
        // scene 9000 with an error result.
        if (!Validators.isEmpty(message.getSign()) && message.getSign().indexOf("PC") != -1) {
            if (!validatorUserId(message, "辅屏登录userId为空"))
                return;
            String userId = message.getInfos().get("userId").toString();
            // Registers the screen connection under the given user id, which is the set that
            // AllGroup, noticeGroup and getToUsersByTeacherEntry read.
            SimpleCacheWrapper.getInstance().addByHashSet(userId, message.getFromUser());
        } else {
            message.setScene("9000");
            message.getToUsers().add(message.getFromUser());
            message.getInfos().put("result", new ResultMsg("用户初始化错误"));
        }
    }

    @Override
    public void exitClass(Message message) {
        if (!validatorUserId(message, "用户退出课堂：用户编号未获取"))
            return;
        userOutClean(message);
    }

    @Override
    public void onUserSessionClosed(Message message) {
        if (Validators.isEmpty(message.getFromUser()))
            return;
        // Finds every user id that getKeysByMap returns for this connection uuid from the online
        // map. Each one then goes through the exit cleanup as a closed session.
        Set<String> userIds = getKeysByMap((Map<String, Object>) (Map) SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getUserOnLinePath()), message.getFromUser());
        for (String userId : userIds) {
            message.getInfos().put("userId", userId);
            // The "isSession" flag lets teacherOutClean and studentOutClean treat this as a
            // dropped connection rather than an explicit exit.
            message.getInfos().put("isSession", "1");
            userOutClean(message);
        }
        // A teacher screen that was never in the online map is still cleaned up. The user id is
        // the uuid with "PC-#TEACHER" removed, so "t1PC-#TEACHER" becomes "t1".
        if (Validators.isEmpty(userIds) && message.getFromUser().indexOf("PC-#TEACHER") != -1) {
            String uuid = message.getFromUser();
            message.getInfos().put("userId", uuid.replace("PC-#TEACHER", ""));
            message.getInfos().put("isSession", "1");
            userOutClean(message);
        }
    }

    @Override
    public void startQuickAnswer(String messageId, Message message) {
        if (!validatorUserId(message, "老师发起抢答时：用户编号未获取"))
            return;
        String lineTeacherId = message.getInfos().get("userId").toString();
        // Everyone in the teacher's class, screens and other terminals is notified, except the
        // sender.
        message.setToUsers(getToUsersByTeacherEntry(lineTeacherId, message.getFromUser()));
        // One answer queue exists per teacher and message id, and the same key is rebuilt in
        // quickAnswer and cancelQuickAnswer.
        String quickAnswerKey = RedisPrefix.getQuickanswerKey(lineTeacherId, messageId);

        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> quickAnswerKeyMap = atomClass.getMap();
        LinkedBlockingQueue<String> userQueue = new LinkedBlockingQueue<>();
        // Restarting the same question discards earlier answers by installing a fresh empty queue.
        if (quickAnswerKeyMap.containsKey(quickAnswerKey)) {
            quickAnswerKeyMap.remove(quickAnswerKey);
        }
        quickAnswerKeyMap.put(quickAnswerKey, userQueue);
    }

    @Override
    public void quickAnswer(String messageId, Message message) {
        if (!validatorUserId(message, "学生抢答时候时：用户编号未获取"))
            return;
        String stuId = message.getInfos().get("userId").toString();
        String classKey = null;
        Map<String, String> studentMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getStudentRoomPath());
        if (studentMap.containsKey(stuId)) {
            classKey = studentMap.get(stuId);
        }
        // The teacher is found through the student's class key. A student with no class will not
        // match a started question unless the empty teacher key does.
        String teacherId = getTeacherIdByClassKey(classKey);
        String quickAnswerKey = RedisPrefix.getQuickanswerKey(teacherId, messageId);

        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> quickAnswerKeyMap = atomClass.getMap();
        // Answers to a question that was never started, or was cancelled, are ignored, and the
        // message gets no recipients.
        if (!quickAnswerKeyMap.containsKey(quickAnswerKey))
            return;
        // Answers are queued in arrival order, and only the student at the head wins. Later
        // answers leave the message unchanged. A repeat answer from the winner matches the head
        // again and is broadcast again.
        quickAnswerKeyMap.get(quickAnswerKey).offer(stuId);
        String first = quickAnswerKeyMap.get(quickAnswerKey).element();
        if (null != first && first.equals(stuId)) {
            // The winner is announced to the whole teacher entry with scene 0006, and no sender is
            // excluded.
            message.getToUsers().addAll(getToUsersByTeacherEntry(teacherId, null));
            message.setScene("0006");
            message.getInfos().put("firstStudent", stuId);
        }
    }

    @Override
    public void cancelQuickAnswer(String messageId, Message message) {
        if (!validatorUserId(message, "老师发起取消抢答时：用户编号未获取"))
            return;
        String lineTeacherId = message.getInfos().get("userId").toString();
        String quickAnswerKey = RedisPrefix.getQuickanswerKey(lineTeacherId, messageId);

        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> quickAnswerKeyMap = atomClass.getMap();
        // Removing the queue makes every later quickAnswer for this question return early.
        if (quickAnswerKeyMap.containsKey(quickAnswerKey)) {
            quickAnswerKeyMap.remove(quickAnswerKey);
        }

        message.setToUsers(getToUsersByTeacherEntry(lineTeacherId, message.getFromUser()));
    }

    @Override
    public void teacherCommonMessage(String messageId, Message message) {
        if (!validatorUserId(message, "老师发起消息：用户编号未获取"))
            return;
        if (!validatorClassId(message, "老师发起消息：班级编号未获取"))
            return;

        String teacherId = message.getInfos().get("userId").toString();
        // The original message is forwarded to the connected server before recipients are
        // resolved.
        noticeServer(message);
        // With no explicit recipients, the message goes to the teacher's full entry minus the
        // sender.
        if (CollectionUtils.isEmpty(message.getToUsers())) {
            Set<String> toUsers = getToUsersByTeacherEntry(teacherId, message.getFromUser());
            if (!Validators.isEmpty(toUsers))
                message.setToUsers(toUsers);
        } else {
            Set<String> toUsers = message.getToUsers();
            Set<String> linedUsers = new HashSet<>();
            logger.debug("teacherCommonMessage userOnline:" + SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getUserOnLinePath()));
            for (String msgKey : toUsers) {
                // "AllTeacher", "AllGroup" and "AllStudent" expand to online terminals, registered
                // screens and online students' uuids. Other entries are user ids or uuids.
                if (msgKey.equals("AllTeacher")) {
                    linedUsers.addAll(getAllWpcfOfTeacherId(teacherId, null));
                } else if (msgKey.equals("AllGroup")) {
                    linedUsers.addAll(SimpleCacheWrapper.getInstance().getByHashSet(teacherId));
                } else if (msgKey.equals("AllStudent")) {
                    linedUsers.addAll(roleConversion(getStudentIds(teacherId)));
                } else {
                    // Any non-keyword entry resolves the whole recipient set again, keywords
                    // included. Entries containing "PC" are kept as uuids, and others go through
                    // roleConversion. Only online uuids are kept, so the result is the same
                    // however many plain entries there are.
                    for (String userId : toUsers) {
                        String uuid;
                        if (userId.indexOf("PC") != -1) {
                            uuid = userId;
                        } else {
                            uuid = roleConversion(userId);
                        }
                        if (DistributedUtil.getInstance().isUserOnline(uuid)) {
                            linedUsers.add(uuid);
                        }
                    }
                }

            }
            // The sender is removed so a teacher does not receive its own message.
            linedUsers.remove(message.getFromUser());
            message.setToUsers(linedUsers);
            logger.debug("teacherCommonMessage toUsers:" + toUsers);
            logger.debug("teacherCommonMessage linedUsers:" + message.getToUsers().toString());
        }
        message.getToUsers().remove(message.getFromUser());
    }

    @Override
    public void studentCommonMessage(String messageId, Message message) {
        if (!validatorUserId(message, "学生或辅屏发起消息：用户编号未获取"))
            return;
        if (message.getInfos().containsKey("classId")) {
            noticeServer(message);
        }
        if (CollectionUtils.isEmpty(message.getToUsers())) {
            String teacherId;
            // Screens, whose sign contains "PC", carry the teacher's id as userId. Other senders
            // must include "classId" so the teacher can be found through the class key. The sign
            // must be non-null here.
            if (message.getSign().indexOf("PC") != -1) {
                teacherId = message.getInfos().get("userId").toString();
            } else {
                String classId = message.getInfos().get("classId").toString();
                teacherId = getTeacherIdByClassKey(getClassKey(classId));
            }
            Set<String> toUsers = getToUsersByTeacherEntry(teacherId, message.getFromUser());
            if (!Validators.isEmpty(toUsers))
                message.setToUsers(toUsers);
        } else {
            Set<String> toUsers = message.getToUsers();
            Set<String> linedUsers = new HashSet<>();
            // Explicit recipients are filtered to online uuids. Entries containing "PC" are used
            // as-is, and others are converted from user id to uuid.
            for (String userId : toUsers) {
                String uuid;
                if (userId.indexOf("PC") != -1) {
                    uuid = userId;
                } else {
                    uuid = roleConversion(userId);
                }
                if (DistributedUtil.getInstance().isUserOnline(uuid)) {
                    linedUsers.add(uuid);
                }
            }
            message.setToUsers(linedUsers);
        }
    }

    @Override
    public void setStudentGroup(Message message) {
        if (!validatorClassId(message, "调整分组时：班级编号未获取"))
            return;
        String classId = message.getInfos().get("classId").toString();
        // With a roster in the message, groups are rebuilt from it while existing screen bindings
        // are kept (isCleanBind false).
        if (message.getInfos().containsKey("class_room")) {
            storageClassRoom(message);
            initGroup(classId, false);
        } else {
            if (!validatorMessageParam(message, "调整分组时：分组信息未获取", "userList"))
                return;
            // Without a roster, the "userList" JSON gives individual moves. "groupList", when
            // present, also updates screen bindings.
            List<User> userList = SUtils.dt(message.getInfos().get("userList").toString(), User.class);
            updateStudentGroup(userList);
            if (message.getInfos().containsKey("groupList")) {
                List<Group> groupList = SUtils.dt(message.getInfos().get("groupList").toString(), Group.class);
                updateScreenGroup(classId, groupList);
            }
        }
    }

    @Override
    public void setScreenGroup(Message message) {
        if (!validatorUserId(message, "设置辅屏和分组时：用户编号未获取"))
            return;
        if (!validatorClassId(message, "设置辅屏和分组时：班级编号未获取"))
            return;
        if (!validatorMessageParam(message, "设置辅屏和分组时：调整信息未获取", "groupList"))
            return;
        String classId = message.getInfos().get("classId").toString();
        List<Group> groupList = SUtils.dt(message.getInfos().get("groupList").toString(), Group.class);
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId));
        // Both a group key and a teacher must exist in the class map. Otherwise the sender gets
        // scene 9000 with code 400, and nothing is changed.
        if (!classMap.containsKey("class_key_group")) {
            message.getToUsers().add(message.getFromUser());
            message.setScene("9000");
            message.getInfos().put("result", new ResultMsg(400, "设置辅屏和分组时：设置课堂错误"));
            return;
        }
        if (!classMap.containsKey("teacherId")) {
            message.getToUsers().add(message.getFromUser());
            message.setScene("9000");
            message.getInfos().put("result", new ResultMsg(400, "设置辅屏和分组时：设置老师错误"));
            return;
        }
        String teacherId = classMap.get("teacherId");
        updateScreenGroup(classId, groupList);
        // Recipients are added to any already in the message, and the sender is excluded.
        message.getToUsers().addAll(getToUsersByTeacherEntry(teacherId, message.getFromUser()));
    }

    @Override
    public void studentReadyClass(Message message) {
        if (!validatorUserId(message, "学生准备课堂时：用户编号未获取"))
            return;
        String classKey = null;
        String stuId = message.getInfos().get("userId").toString();
        // Like studentEnterClass, this records the online uuid, but it only reports whether the
        // student is mapped to a class and changes no class state.
        updateUserOnLine(stuId, message.getFromUser());
        Map<String, String> studentMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getStudentRoomPath());
        if (studentMap.containsKey(stuId)) {
            classKey = studentMap.get(stuId);
        }
        logger.debug("stClassKey:" + classKey);
        message.getToUsers().add(message.getFromUser());
        if (StringUtils.isEmpty(classKey)) {
            message.getInfos().put("status", StudentStateEnum.EXIT.getValue());
        } else {
            message.getInfos().put("status", StudentStateEnum.DOING.getValue());
        }
        // Adds the student id to the set kept under the key "client".
        SimpleCacheWrapper.getInstance().addByHashSet("client", stuId);
    }

    @Override
    protected Map<String, String> getStudentsIdByClassId(String classId) {
        // Builds a fresh map of every student-type roster user in state EXIT. A missing or empty
        // roster gives an empty map.
        List<User> userList = getUserListByClass(classId);
        Map<String, String> classMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(userList)) {
            for (User user : userList) {
                if (UserTypeEnum.STUDENT.getValue() == user.getType()) {
                    classMap.put(user.getId(), String.valueOf(StudentStateEnum.EXIT.getValue()));
                }
            }
        }
        return classMap;
    }

    @Override
    protected Set<String> getStudentIds(String teacherId) {
        // Works on maps from getDeepMapDefaultNotNull, so the removals below are made on that map
        // before the online students are read from it.
        Map<String, String> teacherMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getTeacherRoomPath());
        String classKey = null;
        if (teacherMap.containsKey(teacherId)) {
            classKey = teacherMap.get(teacherId);
        }
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getClassKeyByKeyPath(classKey));
        // Strips the three non-student keys so that only student ids remain.
        if (!MapUtils.isEmpty(classMap)) {
            classMap.remove("teacherId");
            classMap.remove("class_key_group");
            classMap.remove("class_key_guest");
            Iterator<Map.Entry<String, String>> iterator = classMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // A student with no online uuid is dropped from the result and marked EXIT in the
                // class map. For example, {s1: DOING, s2: DOING} with only s1 online returns {s1}
                // and stores s2 as EXIT.
                if (!DistributedUtil.getInstance().isUserOnline(roleConversion(entry.getKey()))) {
                    iterator.remove();
                    SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyByKeyPath(classKey)).put(entry.getKey(), String.valueOf(StudentStateEnum.EXIT.getValue()));
                }
            }
            return classMap.keySet();
        }
        // A teacher with no class, or an empty class map, yields null, not an empty set.
        return null;
    }

    @Override
    protected void freshStudentClass(String classKey) {
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getClassKeyByKeyPath(classKey));
        Map<String, String> studentMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentRoomPath());
        if (!MapUtils.isEmpty(classMap)) {
            // Removes the non-student keys and rewrites each remaining value to the class key.
            // Every student id is then merged into the student-room map pointing at this class.
            classMap.remove("teacherId");
            classMap.remove("class_key_group");
            classMap.remove("class_key_guest");
            for (Map.Entry<String, String> entry : classMap.entrySet()) {
                entry.setValue(classKey);
            }
        }
        if (!MapUtils.isEmpty(classMap)) {
            studentMap.putAll(classMap);
        }
        logger.debug("freshStudentClass studentMap:" + studentMap);
    }


    @Override
    protected void fullStudentOfClass(String classId) {
        SimpleCache client = getClient();
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getClassKeyPath(classId));
        Map<String, String> map = getStudentsIdByClassId(classId);
        logger.debug("fullStudentOfClass classMap:" + classMap.toString());
        logger.debug("fullStudentOfClass map:" + map.toString());
        // Keeps the states already in the class map and only adds roster students who are missing,
        // each in state EXIT.
        if (!MapUtils.isEmpty(classMap)) {
            for (Map.Entry<String, String> entry : classMap.entrySet()) {
                map.remove(entry.getKey());
            }
        }
        // The class map is written back only when at least one student was added.
        if (!MapUtils.isEmpty(map)) {
            classMap.putAll(map);
            client.put(getClassKeyPath(classId), classMap);
        }
    }


    @Override
    protected void delTheSameTeacherClass(String classKey, Message message) {
        Map<String, String> teacherMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getTeacherRoomPath());
        String teaId = message.getInfos().get("userId").toString();
        if (teacherMap.containsKey(teaId)) {
            String lineClassKey = teacherMap.get(teaId);
            // Only a teacher recorded under a different class key is moved. Re-entering the same
            // class leaves the message and map as they are.
            if (!lineClassKey.equals(classKey)) {
                Set<String> studentIds = getStudentIds(teaId);
                message.getToUsers().addAll(roleConversion(studentIds));
                message.setScene("0003");
                teacherMap.remove(teaId);
            }
        }
    }

    private String getTeacherIdByClassKey(String classKey) {
        // Returns an empty string, never null, when the class map has no teacher. Callers test
        // this with StringUtils.isEmpty.
        String teacherId = new String();
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getDeepMapDefaultNotNull(getClassKeyByKeyPath(classKey));
        if (!MapUtils.isEmpty(classMap)) {
            if (classMap.containsKey("teacherId")) {
                teacherId = classMap.get("teacherId");
            }
        }
        return teacherId;
    }

    private void bindTeacher(String lineTeacherId, String uuid) {
        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> teacherBindMap = atomClass.getMap();
        LinkedBlockingQueue<String> teacherBind = null;
        // Each teacher has one queue of terminal uuids. A uuid already in the queue is not added
        // again, so re-entry from the same connection is idempotent.
        if (!teacherBindMap.containsKey(lineTeacherId)) {
            teacherBind = new LinkedBlockingQueue<>();
            teacherBind.offer(uuid);
            teacherBindMap.put(lineTeacherId, teacherBind);
        } else {
            teacherBind = teacherBindMap.get(lineTeacherId);
            if (!teacherBind.contains(uuid))
                teacherBind.offer(uuid);
        }
    }

    private Set<String> getAllWpcfOfTeacherId(String lineTeacherId, String uuid) {
        // A null or empty uuid excludes nothing, so all online terminals are returned.
        if (Validators.isEmpty(uuid)) {
            uuid = new String();
        }
        Set<String> toUsers = new HashSet<>();
        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> teacherBindMap = atomClass.getMap();
        // A teacher with no queue gets a temporary empty one that is not stored, so the result is
        // empty.
        LinkedBlockingQueue<String> teacherList = teacherBindMap.getOrDefault(lineTeacherId, new LinkedBlockingQueue<>());
        Iterator<String> it = teacherList.iterator();
        while (it.hasNext()) {
            String teaUuid = it.next();
            // Terminals that are no longer online are pruned from the stored queue as a side
            // effect of every lookup.
            if (!DistributedUtil.getInstance().isUserOnline(teaUuid)) {
                it.remove();
                continue;
            } else {
                if (!uuid.equals(teaUuid)) {
                    toUsers.add(teaUuid);
                }
            }
        }
        return toUsers;
    }

    private Set<String> removeWpcfOfTeacherId(String lineTeacherId, String uuid) {
        Set<String> toUsers = new HashSet<>();
        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> teacherBindMap = atomClass.getMap();
        // Requires that bindTeacher has already created a queue for this teacher.
        LinkedBlockingQueue<String> teacherList = teacherBindMap.get(lineTeacherId);
        // Drops the leaving connection, prunes offline terminals and returns those still online.
        teacherList.remove(uuid);
        Iterator<String> it = teacherList.iterator();
        while (it.hasNext()) {
            String teaUuid = it.next();
            if (!DistributedUtil.getInstance().isUserOnline(teaUuid)) {
                it.remove();
                continue;
            } else {
                toUsers.add(teaUuid);
            }
        }
        return toUsers;
    }

    private void removeAllWpcfOfTeacherId(String lineTeacherId) {
        AtomClass atomClass = AtomClass.newInstance();
        Map<String, LinkedBlockingQueue<String>> teacherBindMap = atomClass.getMap();
        LinkedBlockingQueue<String> teacherList = teacherBindMap.get(lineTeacherId);
        // Empties the teacher's queue but keeps its map entry, so a later bindTeacher reuses it.
        teacherList.clear();
    }

    @Override
    protected Set<String> getToUsersByTeacherEntry(String lineTeacherId, String uuid) {
        Set<String> toUsers = new HashSet<>();
        // Gathers online students' uuids, the teacher's online terminals except uuid, and the
        // teacher's registered screens. uuid is removed at the end because the screen set may also
        // contain it.
        toUsers.addAll(roleConversion(getStudentIds(lineTeacherId)));
        toUsers.addAll(getAllWpcfOfTeacherId(lineTeacherId, uuid));
        toUsers.addAll(SimpleCacheWrapper.getInstance().getByHashSet(lineTeacherId));
        toUsers.remove(uuid);
        return toUsers;
    }


    @Override
    protected void storageClassRoom(Message message) {
        // The "class_room" JSON is parsed into Users and stored without a timeout under the class
        // room path. initGroup and getUserByIdAndClass read it from there.
        List<User> list = SUtils.dt(message.getInfos().get("class_room").toString(), User.class);
        getClient().put(getClassRoomPath(message.getInfos().get("classId").toString()), list);
    }


    private User getUserByIdAndClass(String userId, String classId) {
        SimpleCache client = getClient();
        User user = new User();
        List<User> list = (List<User>) client.get(getClassRoomPath(classId));
        if (!Validators.isEmpty(list)) {
            // When several roster entries share an id, the last one wins. With no match an empty
            // User is returned.
            for (User _user : list) {
                if (_user.getId().equals(userId))
                    user = _user;
            }
        }
        return user;
    }

    private List<User> getUserListByClass(String classId) {
        SimpleCache client = getClient();
        // Returns null when no roster was stored for the class.
        List<User> list = (List<User>) client.get(getClassRoomPath(classId));
        return list;
    }

    /**
     * 被踢出通知，发给该老师已绑定的在线终端
     */
    private void noticeBeKickedOut(String teacherId, String teacherName, Message message) {
        // Recipients are the previous teacher's online terminals. The notice is chained only when
        // at least one exists, and it carries no sender.
        Set<String> toUsers = getAllWpcfOfTeacherId(teacherId, null);
        Message msg = new Message();
        msg.setScene("0011");
        msg.getInfos().put("teacherName", teacherName);
        if (!Validators.isEmpty(toUsers)) {
            msg.setToUsers(toUsers);
            message.setNext(msg);
        }
    }

    /**
     * 通知学生
     */
    @Override
    protected void noticeStudent(Message message, String teacherName, String teacherId) {
        Message msg = new Message();
        // The notice is attached to the message passed in. Callers pass Message.getLast, so it
        // extends the chain.
        msg.setFromUser(message.getFromUser());
        msg.getInfos().put("teacherName", teacherName);
        msg.setScene("0001");
        // Only online students are targeted, because getStudentIds drops and marks offline ones.
        Set<String> toUsers = getStudentIds(teacherId);
        if (!Validators.isEmpty(toUsers)) {
            msg.setToUsers(roleConversion(toUsers));
            message.setNext(msg);
        }
    }

    /**
     * 通知辅屏
     */
    @Override
    protected void noticeGroup(Message message, String teacherName, String teacherId) {
        Message msg = new Message();
        msg.setFromUser(message.getFromUser());
        msg.getInfos().put("teacherName", teacherName);
        msg.setScene("0001");
        // Targets every screen registered under the teacher, with no online filter.
        Set<String> toUsers = SimpleCacheWrapper.getInstance().getByHashSet(teacherId);
        if (!Validators.isEmpty(toUsers)) {
            msg.setToUsers(toUsers);
            message.setNext(msg);
        }
    }

    /**
     * 通知该老师已绑定的其他在线终端
     */
    private void noticeTeacherLoginInOtherTerminals(Message message, String teacherId) {
        Message msg = new Message();
        msg.setFromUser(message.getFromUser());
        // The "ids" list includes the sending terminal, while the recipients below exclude it.
        msg.getInfos().put("ids", getAllWpcfOfTeacherId(teacherId, null));
        msg.setScene("0014");
        Set<String> toUsers = getAllWpcfOfTeacherId(teacherId, message.getFromUser());
        if (!Validators.isEmpty(toUsers)) {
            msg.setToUsers(toUsers);
            message.setNext(msg);
        }
    }


    private void noticeServer(Message message) {
        // Forwards only when a server link exists, a client is set and the message has no self
        // scene.
        if (ServerManager.is_connection_server && null != ServerManager.client && Validators.isEmpty(message.getSelfScene())) {
            try {
                // A deep clone is forwarded, so later changes to toUsers and the scene here do not
                // affect the forwarded copy.
                Message msg = (Message) CloneUtil.deepClone(message);
                ServerManager.client.forwardMessage(msg);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateStudentGroup(List<User> userList) {
        for (User user : userList) {
            Map<String, String> stuGroupMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getStudentGroupPath());
            // A student is removed from the previous group's map before being recorded in the new
            // one, so they belong to one group at a time.
            if (stuGroupMap.containsKey(user.getId())) {
                String groupId = stuGroupMap.get(user.getId());
                Map<String, String> groupStuMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupPath(groupId));
                groupStuMap.remove(user.getId());
            }
            stuGroupMap.put(user.getId(), user.getGroupId());
            logger.debug("setStudentGroup stuGroupMap:" + stuGroupMap);
            Map<String, String> groupStuMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupPath(user.getGroupId()));
            groupStuMap.put(user.getId(), String.valueOf(user.getIsLeader()));
            Set<String> keys = groupStuMap.keySet();
            for (String key : keys) {
                if (key.equals(user.getId())) {
                    groupStuMap.put(user.getId(), String.valueOf(user.getIsLeader()));
                } else if (1 == user.getIsLeader()) {
                    groupStuMap.put(key, "0");
                }
            }
            logger.debug("setStudentGroup groupStuMap:" + groupStuMap);
        }
    }

    private void updateScreenGroup(String classId, List<Group> groupList) {
        // Expects the class to have a group key. setScreenGroup checks this first, but the
        // setStudentGroup path does not.
        Map<String, String> classMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyPath(classId));
        String groupKey = classMap.get("class_key_group");
        Map<String, String> groupMap = SimpleCacheWrapper.getInstance().getCloneMapDefaultNotNull(getClassKeyGroupKeyPath(groupKey));
        for (Group group : groupList) {
            // A group with no screen is registered as itself, after any screen previously bound to
            // that group is removed. An entry with neither screen nor group is skipped.
            if (Validators.isEmpty(group.screenId)) {//无辅屏，只登记分组
                if (Validators.isEmpty(group.groupId)) {
                    continue;
                }
                Set<String> keys = getKeysByMap((Map<String, Object>) (Map) groupMap, group.groupId);
                for (String key : keys) {
                    groupMap.remove(key);
                }
                groupMap.put(group.groupId, group.groupId);

            } else {
                // A screen with an empty group id is unbound.
                if (Validators.isEmpty(group.groupId)) {//解除辅屏绑定
                    groupMap.remove(group.screenId);
                } else {//辅屏绑定到分组
                    // Binding a screen first removes every key mapped to this group, so each group
                    // has at most one binding. For example, {u1: g1} with (u2, g1) becomes {u2:
                    // g1}.
                    Set<String> keys = getKeysByMap((Map<String, Object>) (Map) groupMap, group.groupId);
                    for (String key : keys) {
                        groupMap.remove(key);
                    }
                    groupMap.put(group.screenId, group.groupId);
                }
            }
        }
    }
}
