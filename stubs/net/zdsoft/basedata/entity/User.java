package net.zdsoft.basedata.entity;

/**
 * Stand-in for the maker's basedata entity User (not served): the called members, with the setters
 * that JSON parsing needs.
 */
public class User {

    private String id;
    private String realName;
    private String classId;
    private String unitId;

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

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
