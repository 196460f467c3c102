/*
 * Holds one classroom member: id, real name, numeric type, group id and a leader flag, each read
 * and written through plain getters and setters.
 */
package squirrel.wpcf.entity;

/**
 * 课堂人员，由 class_room 解析
 */
public class User {

    private String id;

    private String realName;

    //人员类型，见 UserTypeEnum
    private int type;

    private String groupId;

    //是否组长 1是 0否
    private int isLeader;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * Returns the raw int, meant to match UserTypeEnum (1 student, 2 teacher); nothing here
     * rejects other numbers.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getIsLeader() {
        return isLeader;
    }

    public void setIsLeader(int isLeader) {
        this.isLeader = isLeader;
    }
}
