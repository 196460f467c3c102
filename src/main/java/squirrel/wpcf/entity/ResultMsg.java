/*
 * Read-only pair of a numeric code and message text; the one-argument constructor sets the code to
 * 400.
 */
package squirrel.wpcf.entity;

/**
 * 返回结果
 */
public class ResultMsg {

    private int code;

    private String msg;

    public ResultMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public ResultMsg(String msg) {
        this(400, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
