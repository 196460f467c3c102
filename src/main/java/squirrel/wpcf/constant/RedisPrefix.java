/*
 * Builds Redis key strings; the quick-answer key joins a fixed prefix, the teacher id and the
 * message id with colons.
 */
package squirrel.wpcf.constant;

/**
 * 缓存key前缀
 */
public class RedisPrefix {

    /**
     * 抢答队列key
     */
    public static String getQuickanswerKey(String teacherId, String messageId) {
        return "wpcf:future:quick_answer:" + teacherId + ":" + messageId;
    }
}
