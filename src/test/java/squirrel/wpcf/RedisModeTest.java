/*
 * Integration tests for the center in redis mode. The center starts once in-process, and each test
 * logs terminals in over its port, drives them by scene code, and checks both the replies and the
 * Redis hashes under wpcf:future:. Redis is reset before each test, and every terminal opened is
 * closed after it. Two CollecterClient instances cover uploading, versioning, downloading and
 * forwarding class data. The morning cleanup is triggered by shifting the JVM's default time zone.
 */
package squirrel.wpcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import squirrel.wpcf.client.CollecterClient;
import squirrel.wpcf.entity.Message;
import squirrel.wpcf.face.CollecterReceived;
import squirrel.wpcf.server.SquirrelServer;
import squirrel.wpcf.utils.ByteEcodeUtil;

/**
 * 中心服务器（redis 模式）：Redis、注册中心与 stubs/basedata.json 的基础数据替身须已启动（bin/services.sh）
 */
public class RedisModeTest {

    /**
     * Read from the server's properties once the center has started.
     */
    private static int port;

    private static Jedis jedis;

    /**
     * Terminals opened in the current test, closed in closeTerminals.
     */
    private final List<Terminal> terminals = new ArrayList<>();

    /** 让本JVM的当前时间落在该小时，DataCleanThread 据此判断是否清早 */
    private static void setLocalHour(int hour) {
        // Java's % can be negative, so adding 36 and taking a second %24 brings the difference
        // into 0..23, and subtracting 12 gives an offset of −12..+11 hours. Example: for hour 3 at
        // 20 UTC, (3−20)%24 = −17, +36 = 19, %24 = 19, −12 = 7, and 20+7 = 27, which is 03:00 the
        // next day.
        int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 36) % 24 - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600 * 1000, "hour" + hour));
    }

    @BeforeClass
    public static void startCenter() throws Exception {
        // Noon is set before the center starts, so its cleanup check never sees early morning
        // while the other tests run.
        setLocalHour(12);
        jedis = Terminal.redis();
        SquirrelServer.main(new String[] { "127.0.0.1", "redis" });
        // Only readable after main, which loads SquirrelServer.properties.
        port = Integer.parseInt(SquirrelServer.properties.getProperty("local.port"));
    }

    @Before
    public void clearRedis() {
        Terminal.clearRedis(jedis);
    }

    @After
    public void closeTerminals() throws InterruptedException {
        for (Terminal terminal : terminals) {
            terminal.close();
        }
        // Gives the center time to handle the disconnects before the next test logs the same names
        // in again.
        Thread.sleep(500);
    }

    private Terminal login(String name) throws Exception {
        Terminal terminal = new Terminal(port, name);
        terminals.add(terminal);
        return terminal;
    }

    /** 老师 T001 进入班级 C001，可带 class_room 分组 */
    private Terminal openClass(Object... classRoom) throws Exception {
        Terminal teacher = login("T001");
        // Extra key-value pairs, such as class_room and its value, are appended after userId and
        // classId.
        List<Object> infos = new ArrayList<>(List.of("userId", "T001", "classId", "C001"));
        infos.addAll(List.of(classRoom));
        teacher.send("0001", infos.toArray());
        assertEquals(1, teacher.next("0001").getIntValue("status"));
        return teacher;
    }

    private Terminal enter(Terminal teacher, String studentId) throws Exception {
        Terminal student = login(studentId);
        // Unlike SimpleModeTest, no 0012 ready step is sent before entering.
        student.send("0002", "userId", studentId);
        assertEquals(1, student.next("0002").getIntValue("status"));
        // Consumes the teacher's entry notice so that later next calls on the teacher see the
        // following message.
        teacher.next("0002");
        return student;
    }

    @Test
    public void teacherEntersWithNameAndStudentsFromBasedata() throws Exception {
        Terminal student = login("S001");
        student.send("0012", "userId", "S001");
        // Before any teacher has opened a class, the ready check answers status 0.
        assertEquals(0, student.next("0012").getIntValue("status"));

        Terminal teacher = login("T001");
        teacher.send("0001", "userId", "T001", "classId", "C001");
        JSONObject reply = teacher.next("0001");
        assertEquals(1, reply.getIntValue("status"));
        // The students come from base data, each with status "0" until they enter.
        assertEquals(Map.of("S001", "0", "S002", "0", "S003", "0"), reply.getJSONObject("studentStatus"));
        assertEquals("王老师", student.next("0001").getString("teacherName"));

        // 基础数据中没有学生的班级，学生取自 class_room
        Terminal other = login("T002");
        other.send("0001", "userId", "T002", "classId", "C002", "class_room", Terminal.classRoom("T002", "S201", "G201", "0"));
        // C002 has no students in base data, so the class_room list is used instead.
        assertEquals("{\"S201\":\"0\"}", other.next("0001").getJSONObject("studentStatus").toJSONString());
    }

    @Test
    public void studentGetsReadyAndEnters() throws Exception {
        Terminal teacher = openClass();
        Terminal student = login("S002");
        student.send("0012", "userId", "S002");
        assertEquals(1, student.next("0012").getIntValue("status"));
        student.send("0002", "userId", "S002");
        JSONObject reply = student.next("0002");
        assertEquals(1, reply.getIntValue("status"));
        assertEquals("T001", reply.getString("teacherId"));
        assertEquals("S002", teacher.next("0002").getString("userId"));
        // Entering writes "1" for the student in the class hash; an explicit exit writes "0".
        assertEquals("1", jedis.hget("wpcf:future:class_key:C001", "S002"));
    }

    @Test
    public void firstStudentOfAQuickAnswerIsAnnouncedWithClassAndSchool() throws Exception {
        Terminal teacher = openClass();
        Terminal first = enter(teacher, "S001");
        Terminal second = enter(teacher, "S002");

        // Every message of one quick-answer round shares the id q1: start 0004, answer 0005,
        // cancel 0007.
        teacher.send("q1", teacher.message("0004", "userId", "T001"));
        first.next("0004");
        second.next("0004");
        second.send("q1", second.message("0005", "userId", "S002"));
        JSONObject announced = teacher.next("0006");
        assertEquals("S002", announced.getString("firstStudent"));
        assertEquals("初一(1)班", announced.getString("className"));
        assertEquals("实验中学", announced.getString("schoolName"));
        first.next("0006");
        second.next("0006");
        first.send("q1", first.message("0005", "userId", "S001"));
        // A second answer to the same round produces nothing for the teacher.
        teacher.nothing();

        teacher.send("q1", teacher.message("0007", "userId", "T001"));
        first.next("0007");
        second.next("0007");
    }

    @Test
    public void studentsAndScreensAreSetToGroups() throws Exception {
        Terminal teacher = openClass("class_room", Terminal.classRoom("T001", "S001", "G1", "1", "S002", "G1", "0"));
        Terminal screen = login("PC-#TEACHERT001");
        screen.send("0019", "userId", "T001");

        // Moves S002 into G2 as its leader, so G2 then lists only S002 with "1" and G1 keeps only
        // S001.
        teacher.send("0021", "classId", "C001", "userList", "[{\"id\":\"S002\",\"groupId\":\"G2\",\"isLeader\":1}]");
        teacher.send("0023", "userId", "T001", "classId", "C001", "groupId", "G2");
        assertEquals("{\"S002\":\"1\"}", teacher.next("0023").getJSONObject("studentMap").toJSONString());
        teacher.send("0023", "userId", "T001", "classId", "C001", "groupId", "G1");
        assertEquals("{\"S001\":\"1\"}", teacher.next("0023").getJSONObject("studentMap").toJSONString());
        // 组员加入不改组长
        teacher.send("0021", "classId", "C001", "userList", "[{\"id\":\"S001\",\"groupId\":\"G2\",\"isLeader\":0}]");
        teacher.send("0023", "userId", "T001", "classId", "C001", "groupId", "G2");
        assertEquals(Map.of("S001", "0", "S002", "1"), teacher.next("0023").getJSONObject("studentMap"));

        teacher.send("0025", "userId", "T001", "classId", "C001", "groupList", "[{\"screenId\":\"PC-#TEACHERT001\",\"groupId\":\"G2\"}]");
        screen.next("0025");
        teacher.send("0022", "userId", "T001", "classId", "C001");
        JSONArray groups = teacher.next("0022").getJSONArray("group");
        assertEquals(2, groups.size());
        // Group order is not fixed. An unbound group carries its own id as screenId, so the entry
        // whose screenId is not G1 is the one bound to the screen.
        JSONObject bound = groups.getJSONObject(0).getString("screenId").equals("G1") ? groups.getJSONObject(1) : groups.getJSONObject(0);
        assertEquals("PC-#TEACHERT001", bound.getString("screenId"));
        assertEquals("G2", bound.getString("groupId"));
        assertTrue(bound.getBooleanValue("onLine"));
    }

    @Test
    public void teacherForceEntersAnotherClassWhileHoldingOne() throws Exception {
        Terminal teacher = openClass();
        Terminal student = enter(teacher, "S001");
        Terminal other = login("T002");
        other.send("0001", "userId", "T002", "classId", "C002", "class_room", Terminal.classRoom("T002", "S201", "G201", "0"));
        other.next("0001");

        // T001 still holds C001 while forcing its way into C002, which T002 holds.
        teacher.send("0010", "userId", "T001", "classId", "C002");
        // 原班级的学生得知老师离开，原来的老师被挤下
        assertEquals("T001", student.next("0003").getString("userId"));
        assertEquals("王老师", other.next("0011").getString("teacherName"));
        // The teacher's room now points at C002's class key.
        assertEquals("class_key:C002", jedis.hget("wpcf:future:teacher_room", "T001"));

        // 不在别班上课的老师强制进入
        other.send("0010", "userId", "T002", "classId", "C001");
        other.next("0010");
        // T002 was pushed out of C002 above, so it can take the empty C001, and C001's student is
        // told the new teacher's name.
        assertEquals("陈老师", student.next("0001").getString("teacherName"));
    }

    @Test
    public void buildingARoomIsAnsweredWithTheDefaultResult() throws Exception {
        Terminal teacher = login("T001");
        teacher.send("0013");
        JSONObject result = teacher.next("0013").getJSONObject("result");
        // In redis mode, building a room returns only this default result; in simple mode a room
        // code comes back.
        assertEquals(400, result.getIntValue("code"));
        assertEquals("默认不生成房间号", result.getString("msg"));
    }

    @Test
    public void ipChangeIsBroadcastToTheClass() throws Exception {
        Terminal teacher = openClass();
        Terminal student = enter(teacher, "S001");
        Terminal screen = login("PC-#TEACHERT001");
        // A screen named PC-#TEACHER plus a teacher id reports an ip, which reaches both the
        // teacher and the entered student.
        screen.send("0016", "teacherId", "T001", "ip", "127.0.0.1");
        assertEquals("127.0.0.1", teacher.next("0016").getString("ip"));
        assertEquals("127.0.0.1", student.next("0016").getString("ip"));
    }

    @Test
    public void terminalsExitTheClassOrDisconnect() throws Exception {
        Terminal teacher = openClass();
        Terminal leaving = enter(teacher, "S001");
        Terminal dropped = enter(teacher, "S002");

        leaving.send("0003", "userId", "S001");
        assertEquals("S001", teacher.next("0003").getString("userId"));
        // An explicit exit sets the student's hash field to "0".
        assertEquals("0", jedis.hget("wpcf:future:class_key:C001", "S001"));
        // Closing the socket without sending 0003 gives the teacher the same 0003 notice.
        dropped.close();
        assertEquals("S002", teacher.next("0003").getString("userId"));
    }

    /** 记下中心应答的接收者 */
    private static class Answers implements CollecterReceived {
        /**
         * Every reply goes into this one queue whatever its scene, so next checks replies in
         * arrival order.
         */
        final BlockingQueue<Message> answers = new LinkedBlockingQueue<>();

        public void getServerVersionBack(Message message) {
            answers.offer(message);
        }

        public void updateDataBack(Message message) {
            answers.offer(message);
        }

        public void downloadDataBack(Message message) {
            answers.offer(message);
        }

        public void forwardMessage(String serverName, String messageId, int command, byte[] messageBody, byte appVersion) {
            try {
                // Forwarded messages arrive as raw bodies and are decoded here. An encoding error
                // fails the test through the thrown exception.
                answers.offer(JSON.parseObject(ByteEcodeUtil.decodeBody(messageBody), Message.class));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        Message next(String scene) throws InterruptedException {
            // A timeout returns null, and getScene then throws, which fails the test.
            Message message = answers.poll(10, TimeUnit.SECONDS);
            assertEquals(scene, message.getScene());
            return message;
        }
    }

    private CollecterClient collecter(String name, Answers answers) throws Exception {
        // The name doubles as the token and the password is empty. The server name is null, so
        // forwarded messages reach Answers with a null serverName.
        CollecterClient client = new CollecterClient(name, "", name, "127.0.0.1", port, null);
        client.setReceived(answers);
        client.connect();
        return client;
    }

    @Test
    public void centerKeepsVersionsAndClassDataAndForwardsMessages() throws Exception {
        Answers answersA = new Answers();
        Answers answersB = new Answers();
        CollecterClient serverA = collecter("clientA", answersA);
        CollecterClient serverB = collecter("clientB", answersB);
        String[] classIds = { "C900" };

        Map<String, Object> data = new HashMap<>();
        Map<String, String> classMap = new HashMap<>();
        classMap.put("S901", "1");
        classMap.put("class_key_group", "K900");
        classMap.put("version", "5");
        // Each key names a Redis hash and its value is the field map to store. The version field 5
        // is what the center compares on later uploads.
        data.put("wpcf:future:class_key:C900", classMap);
        data.put("wpcf:future:class_key_group:K900", Map.of("G901", "G901"));
        data.put("wpcf:future:class_key_group:G901", Map.of("S901", "1"));
        serverA.updateData(data, classIds);
        answersA.next("1001");
        assertEquals(classMap, jedis.hgetAll("wpcf:future:class_key:C900"));

        // 版本不高于中心的数据不覆盖
        classMap.put("S901", "0");
        serverA.updateData(data, classIds);
        answersA.next("1001");
        assertEquals("1", jedis.hget("wpcf:future:class_key:C900", "S901"));

        serverB.getServerVersion(classIds);
        Message versions = answersB.next("1000");
        // s_version is the version 5 the center stored for C900.
        assertEquals("[{\"classId\":\"C900\",\"l_version\":0,\"now_version\":0,\"s_version\":5}]", versions.getInfos().get("versions").toString());

        serverB.downloadData(classIds);
        JSONObject downloaded = (JSONObject) answersB.next("1002").getInfos().get("data");
        assertEquals("1", downloaded.getJSONObject("wpcf:future:class_key:C900").getString("S901"));
        assertEquals("G901", downloaded.getJSONObject("wpcf:future:class_key_group:K900").getString("G901"));
        assertEquals("1", downloaded.getJSONObject("wpcf:future:class_key_group:G901").getString("S901"));

        serverA.getServerVersion(classIds);
        answersA.next("1000");
        Message message = new Message();
        message.setScene("0008");
        message.getInfos().put("classId", "C900");
        serverA.forwardMessage(message);
        assertEquals("0008", answersB.next("1003").getSelfScene());
        // The forward reaches B with the old scene in selfScene but is not echoed back to the
        // sender, so A's queue stays empty for 500 ms.
        assertEquals(null, answersA.answers.poll(500, TimeUnit.MILLISECONDS));

        // 更新的数据先清掉中心原有的分组
        classMap.put("version", "6");
        data.remove("wpcf:future:class_key_group:G901");
        data.put("wpcf:future:class_key_group:K900", Map.of("G902", "G902"));
        data.put("wpcf:future:class_key_group:G902", Map.of("S901", "1"));
        serverA.updateData(data, classIds);
        answersA.next("1001");
        assertEquals(Map.of("G902", "G902"), jedis.hgetAll("wpcf:future:class_key_group:K900"));
        // G901, which the new upload no longer names, is deleted from Redis.
        assertFalse(jedis.exists("wpcf:future:class_key_group:G901"));
    }

    @Test
    public void dataIsClearedEarlyInTheMorning() throws Exception {
        // A key outside wpcf:future: shows that cleanup touches only that prefix.
        jedis.hset("wpcf:future:class_key:C901", "S901", "1");
        jedis.set("other:key", "kept");
        // While the clock reads noon, 1.5 s passes with no cleanup.
        Thread.sleep(1500);
        assertTrue(jedis.exists("wpcf:future:class_key:C901"));
        setLocalHour(3);
        try {
            long end = System.currentTimeMillis() + 10000;
            // Polls every 200 ms for up to 10 s until the class key is gone.
            while (jedis.exists("wpcf:future:class_key:C901") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(jedis.keys("wpcf:future:*").isEmpty());
            assertEquals("kept", jedis.get("other:key"));
        } finally {
            jedis.del("other:key");
            // Restores noon and removes the extra key even if an assert fails, so later tests are
            // unaffected.
            setLocalHour(12);
        }
    }
}
