/*
 * Maps a student's classroom state to an int: 0 when out of class, 1 when in it.
 */
package squirrel.wpcf.entity.enums;

/**
 * 学生课堂状态
 */
public enum StudentStateEnum {
    //不在课堂
    EXIT(0),
    //在课堂
    DOING(1);

    private final int value;

    StudentStateEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
