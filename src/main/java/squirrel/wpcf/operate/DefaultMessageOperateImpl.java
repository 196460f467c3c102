/*
 * Provides a partial MessageOperate base in which most classroom operations are abstract, a few
 * have empty or fixed default bodies, and subclasses get shared helpers. Handlers answer by
 * changing the given Message in place. They put a "result" entry into its infos map and name the
 * recipients in its toUsers set. The helpers build colon-separated storage keys under the
 * "wpcf:future:" prefix and map a user id through the set-based roleConversion. They also check
 * required info keys and look up map keys by value.
 */
package squirrel.wpcf.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zdsoft.keel.util.Validators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.entity.Message;
import squirrel.wpcf.entity.ResultMsg;

public abstract class DefaultMessageOperateImpl<T> implements MessageOperate<T> {

    private final static Logger logger = LoggerFactory.getLogger(DefaultMessageOperateImpl.class);

    @Override
    public abstract T getClient();

    @Override
    public void buildRoom(Message message) {
        // Room numbers are not generated by default, so the sender gets a 400 result instead.
        message.getInfos().put("result", new ResultMsg(400, "默认不生成房间号"));
        // Adds the sender as a recipient so that the refusal goes back to the user who asked.
        message.getToUsers().add(message.getFromUser());
    }

    /**
     * Left empty here, so this message gets no reply unless a subclass overrides it; the same
     * holds for the other empty bodies below.
     */
    @Override
    public void broadcastForceEnterClass(Message message) {
        
    }

    @Override
    public abstract void teacherEnterClass(Message message);

    @Override
    public abstract void teacherForceEnterClass(Message message);

    @Override
    public abstract void teacherCheckStudent(Message message);

    @Override
    public abstract void studentReadyClass(Message message);

    @Override
    public abstract void studentEnterClass(Message message);

    @Override
    public abstract void groupEnterClass(Message message);

    @Override
    public abstract void teacherCommonMessage(String messageId, Message message);

    @Override
    public abstract void studentCommonMessage(String messageId, Message message);

    @Override
    public abstract void setStudentGroup(Message message);

    @Override
    public abstract void setScreenGroup(Message message);

    @Override
    public void broadcastIpChange(Message message) {
        
    }

    @Override
    public abstract void startQuickAnswer(String messageId, Message message);

    @Override
    public abstract void quickAnswer(String messageId, Message message);

    @Override
    public abstract void cancelQuickAnswer(String messageId, Message message);

    @Override
    public abstract void exitClass(Message message);

    @Override
    public abstract void onUserSessionClosed(Message message);

    @Override
    public void getServerVersion(Message message) {
        
    }

    @Override
    public void updateData(Message message) {
        
    }

    @Override
    public void downloadData(Message message) {
        
    }

    @Override
    public void forwardCommonMessage(Message message) {
        
    }

    /**
     * 在线用户相关
     * 
     * @return
     */
    protected String getUserOnLinePath() {
        return "wpcf:future:user_online";
    }

    /**
     * 班级相关
     * 
     * @param classId
     * @return
     */
    protected String getClassKey(String classId) {
        // Bare key without the "wpcf:future:" prefix. Passing it to getClassKeyByKeyPath gives the
        // same string as getClassKeyPath; for class "42" both give "wpcf:future:class_key:42".
        return "class_key:" + classId;
    }

    protected String getClassKeyPath(String classId) {
        return "wpcf:future:class_key:" + classId;
    }

    protected String getClientPath(String classId) {
        return "wpcf:future:client:" + classId;
    }

    protected String getClassKeyByKeyPath(String classKey) {
        return "wpcf:future:" + classKey;
    }

    protected String getTeacherRoomPath() {
        return "wpcf:future:teacher_room";
    }

    protected String getStudentRoomPath() {
        return "wpcf:future:student_room";
    }

    protected String getClassRoomPath(String classId) {
        return "wpcf:future:class_room:" + classId;

    }

    protected String getStudentGroupPath() {
        return "wpcf:future:student_group_room";
    }

    protected String getClassKeyGroupKeyPath(String groupKey) {
        return "wpcf:future:class_key_group:" + groupKey;
    }

    protected String getClassKeyGroupPath(String groupId) {
        return "wpcf:future:class_key_group:" + groupId;
    }

    protected String getTeacherScreenKeyPath(String teaId) {
        return "wpcf:future:class_screen_key:" + teaId;
    }

    protected abstract void initGroup(String classId, boolean isCleanBind);

    /**
     * Single-id form of roleConversion that delegates to the abstract set-based version.
     */
    protected String roleConversion(String userId) {
        Set<String> set = new HashSet<String>();
        set.add(userId);
        Set<String> result = roleConversion(set);
        // Returns null when the conversion yields nothing. Otherwise it returns the first id in
        // the result set's iteration order.
        return Validators.isEmpty(result) ? null : new ArrayList<String>(result).get(0);
    }

    protected abstract Set<String> roleConversion(Set<String> userIds);

    protected abstract void updateUserOnLine(String userId, String uuid);

    protected abstract void removeUserOnLine(String userId);

    protected abstract String updateGroupKey(String classId);

    protected abstract void teacherOutClean(Message message);

    protected abstract void studentOutClean(Message message);

    protected abstract void groupOutClean(Message message);

    /**
     * Each validator below checks for one fixed infos key through validatorMessageParam and
     * returns false after turning the message into an error reply.
     */
    protected boolean validatorTeacherId(Message message, String msg) {
        return validatorMessageParam(message, msg, "teacherId");
    }

    protected boolean validatorUserId(Message message, String msg) {
        return validatorMessageParam(message, msg, "userId");
    }

    protected boolean validatorClassId(Message message, String msg) {
        return validatorMessageParam(message, msg, "classId");
    }

    protected boolean validatorGroupId(Message message, String msg) {
        return validatorMessageParam(message, msg, "groupId");
    }

    protected abstract void noticeStudent(Message message, String teacherName, String teacherId);

    protected abstract void noticeGroup(Message message, String teacherName, String teacherId);

    protected abstract Set<String> getToUsersByTeacherEntry(String teacherId, String uuid);

    protected abstract Map<String, String> getStudentsIdByClassId(String classId);

    protected abstract Set<String> getStudentIds(String teacherId);

    protected abstract void freshStudentClass(String classKey);

    protected abstract void fullStudentOfClass(String classId);

    protected abstract void delTheSameTeacherClass(String classKey, Message message);

    protected abstract void storageClassRoom(Message message);

    /**
     * Only checks that the key is present, so a key mapped to null still passes.
     */
    protected boolean validatorMessageParam(Message message, String msg, String key) {
        if (!message.getInfos().containsKey(key)) {
            // Clears every original recipient so the error reply reaches only the sender.
            message.getToUsers().clear();
            message.getToUsers().add(message.getFromUser());
            // Scene "9000" marks the reply as a parameter error, and msg is carried back in the
            // result entry.
            message.setScene("9000");
            message.getInfos().put("result", new ResultMsg(msg));
            // Callers should stop handling when this returns false, because the message has
            // already been rewritten.
            return false;
        }
        return true;
    }

    /**
     * 根据map value值 双向查找
     * 
     * @param map
     * @param value
     * @return
     */
    protected Set<String> getKeysByMap(Map<String, Object> map, Object value) {
        // The value must not be null because equals is called on it. An empty map or no match
        // gives an empty set.
        Set<String> keys = new HashSet<String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Collects every key mapped to the value. For {a=1, b=2, c=1} and value 1 the result
            // is {a, c}.
            if (value.equals(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

}
