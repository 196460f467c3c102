/*
 * A test terminal that logs in to a WPCF server under a user name with the fixed token "token" and
 * sends JSON messages as command 265 frames. The client's callback decodes each incoming body into
 * JSON and queues it. next takes queued messages in arrival order and asserts their scene, so
 * tests must consume every message the server sends. Static helpers read the Redis address from
 * wpcf.conf, clear the wpcf:future: keys and build the class_room roster text.
 */
package squirrel.wpcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.winupon.base.wpcf.WpcfClient;
import com.winupon.base.wpcf.WpcfClientHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

import squirrel.wpcf.utils.ByteEcodeUtil;

/**
 * 测试用终端：以用户名登录服务器，发送JSON消息并收下服务器发来的消息
 */
public class Terminal implements WpcfClientHandler {

    public final String name;

    private final WpcfClient client = new WpcfClient(this);

    /**
     * Filled by the client's receive callback and drained by the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    public Terminal(int port, String name) throws InterruptedException {
        this.name = name;
        // A refused or timed-out login fails the test here, in the constructor.
        assertTrue(client.connect("127.0.0.1", port, name, "token"));
    }

    /** 消息：场景与 infos 的键值对 */
    public JSONObject message(String scene, Object... infos) {
        JSONObject message = new JSONObject();
        message.put("scene", scene);
        message.put("fromUser", name);
        message.put("sign", name);
        JSONObject map = new JSONObject();
        // infos alternate key and value. send("0002", "userId", "S1C801") gives
        // {"userId":"S1C801"}; an odd count throws on infos[i + 1].
        for (int i = 0; i < infos.length; i += 2) {
            map.put((String) infos[i], infos[i + 1]);
        }
        message.put("infos", map);
        return message;
    }

    public void send(String scene, Object... infos) throws Exception {
        // Every message goes out under messageId "m".
        send("m", message(scene, infos));
    }

    public void send(String messageId, JSONObject message) throws Exception {
        // Command 265 and appVersion 0 are fixed for all messages.
        client.sendMessage(messageId, 265, ByteEcodeUtil.ecodeBody(message.toJSONString()), (byte) 0);
    }

    /** 下一条收到的消息，须为该场景 */
    public JSONObject next(String scene) throws InterruptedException {
        // Waits up to 10 s. A timeout fails with the terminal name and the expected scene, and a
        // wrong scene fails with the whole message as its text.
        JSONObject message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(name + " expects " + scene, message);
        assertEquals(message.toJSONString(), scene, message.getString("scene"));
        return message.getJSONObject("infos");
    }

    public void nothing() throws InterruptedException {
        // Passes only if nothing arrives within 500 ms; anything that does arrive is consumed.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    /** wpcf.conf 中的 Redis */
    public static Jedis redis() throws IOException {
        Properties conf = new Properties();
        try (InputStream in = Terminal.class.getClassLoader().getResourceAsStream("wpcf.conf")) {
            conf.load(in);
        }
        String[] addr = conf.getProperty("server.redis.server").split(":");
        return new Jedis(addr[0], Integer.parseInt(addr[1]));
    }

    /** 清除服务器在 Redis 中的数据 */
    public static void clearRedis(Jedis jedis) {
        Set<String> keys = jedis.keys("wpcf:future:*");
        // DEL needs at least one key, so it is skipped when nothing matches.
        if (!keys.isEmpty()) {
            jedis.del(keys.toArray(new String[keys.size()]));
        }
    }

    public void close() {
        client.close();
    }

    @Override
    public void receivedMessage(String messageId, int command, byte[] messageBody, byte appVersion) {
        try {
            // A body that fails to decode is not queued, so the waiting next fails after its
            // timeout.
            received.offer(JSON.parseObject(ByteEcodeUtil.decodeBody(messageBody)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** class_room：老师（逗号分隔）与学生，学生依次为 编号、分组、是否组长 */
    public static String classRoom(String teacherIds, String... students) {
        StringBuilder room = new StringBuilder("[");
        for (String teacherId : teacherIds.split(",")) {
            room.append("{\"id\":\"" + teacherId + "\",\"realName\":\"老师" + teacherId + "\",\"type\":2},");
        }
        // Drops the comma after the last teacher entry.
        room.setLength(room.length() - 1);
        // Students come in triples of id, group and leader flag, and the flag is inserted
        // unquoted. classRoom("T1", "S1", "G1", "1") gives
        // [{"id":"T1","realName":"老师T1","type":2},{"id":"S1","realName":"学生S1","type":1,"groupId":"G1","isLeader":1}].
        for (int i = 0; i < students.length; i += 3) {
            room.append(",{\"id\":\"" + students[i] + "\",\"realName\":\"学生" + students[i] + "\",\"type\":1,\"groupId\":\""
                    + students[i + 1] + "\",\"isLeader\":" + students[i + 2] + "}");
        }
        return room.append("]").toString();
    }
}
