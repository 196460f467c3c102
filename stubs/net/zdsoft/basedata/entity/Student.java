package net.zdsoft.basedata.entity;

/**
 * Stand-in for the maker's basedata entity Student (not served).
 */
public class Student {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
