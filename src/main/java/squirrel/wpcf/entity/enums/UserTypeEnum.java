/*
 * Pairs each member type with its stored int code: student 1, teacher 2.
 */
package squirrel.wpcf.entity.enums;

/**
 * 人员类型
 */
public enum UserTypeEnum {
    STUDENT(1),
    TEACHER(2);

    private final int value;

    UserTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
