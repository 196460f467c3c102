/*
 * Carries one message between a terminal and the server: scene codes, sender, terminal sign, a
 * recipient set and a key-value payload. Messages can be chained through next into a singly linked
 * list, and getLast walks that list to its tail. The recipient set and payload start empty, and
 * their setters replace null with a fresh empty collection, so readers need no null checks.
 */
package squirrel.wpcf.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 终端与服务器之间的消息
 */
public class Message {

    //场景编号
    private String scene;

    //转发前的场景编号
    private String selfScene;

    //发送者
    private String fromUser;

    //终端标识
    private String sign;

    //接收者
    private Set<String> toUsers = new HashSet<>();

    //消息内容
    private Map<String, Object> infos = new HashMap<>();

    //随后发送的消息
    private Message next;

    /**
     * 消息链中的最后一条消息
     */
    public static Message getLast(Message message) {
        // Follows next until it is null; the argument itself must not be null, and a chain that
        // loops back on itself would never end.
        while (message.getNext() != null) {
            message = message.getNext();
        }
        return message;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSelfScene() {
        return selfScene;
    }

    public void setSelfScene(String selfScene) {
        this.selfScene = selfScene;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Set<String> getToUsers() {
        return toUsers;
    }

    public void setToUsers(Set<String> toUsers) {
        // Null becomes a new empty set; any other set is stored as given, so later changes to it
        // by the caller show here too.
        this.toUsers = toUsers == null ? new HashSet<String>() : toUsers;
    }

    public Map<String, Object> getInfos() {
        return infos;
    }

    public void setInfos(Map<String, Object> infos) {
        // Same rule as the recipients: null becomes a new empty map, and any other map is kept by
        // reference.
        this.infos = infos == null ? new HashMap<String, Object>() : infos;
    }

    public Message getNext() {
        return next;
    }

    public void setNext(Message next) {
        this.next = next;
    }
}
