package net.zdsoft.basedata.entity;

/**
 * Stand-in for the maker's basedata entity Clazz (not served).
 */
public class Clazz {

    private String classNameDynamic;

    public String getClassNameDynamic() {
        return classNameDynamic;
    }

    public void setClassNameDynamic(String classNameDynamic) {
        this.classNameDynamic = classNameDynamic;
    }
}
