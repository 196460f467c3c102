/*
 * Plain holder that binds a secondary screen id to a group id, plus an online flag; both ids are
 * public fields, so they can also be set without the setters.
 */
package squirrel.wpcf.entity;

/**
 * 辅屏与分组的绑定
 */
public class Group {

    public String screenId;

    public String groupId;

    private boolean onLine;

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }
}
