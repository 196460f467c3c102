package net.zdsoft.basedata.entity;

/**
 * Stand-in for the maker's basedata entity Unit (not served).
 */
public class Unit {

    private String unitName;

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
