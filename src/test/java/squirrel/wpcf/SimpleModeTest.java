/*
 * Integration tests for the classroom server in simple mode. The server starts once in-process,
 * and each test logs in terminals named with stu-, tea- or PC-#TEACHER prefixes, sends scene-coded
 * messages, and checks the replies each terminal receives. Helpers open a class with class_room
 * students and walk a student through the ready check and entry, consuming the notices so later
 * next calls line up. Two tests go straight to the cache and the server handler, and one swaps the
 * center address for a local socket that refuses logins.
 */
package squirrel.wpcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import squirrel.wpcf.handler.SquirrelServerHandler;
import squirrel.wpcf.server.SquirrelServer;
import squirrel.wpcf.simplecache.SimpleCacheWrapper;
import squirrel.wpcf.thread.ServerManager;
import squirrel.wpcf.utils.ByteEcodeUtil;

/**
 * 教室服务器（simple 模式）：SquirrelServer 启动，终端经 WPCF 替身登录收发消息
 */
public class SimpleModeTest {

    private static int port;

    private final List<Terminal> terminals = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        SquirrelServer.main(new String[] { "127.0.0.1", "simple" });
        // Read after main, which loads the server properties.
        port = Integer.parseInt(SquirrelServer.properties.getProperty("local.port"));
        // 新启动的服务器，第一条消息即有应答
        Terminal first = new Terminal(port, "stu-S0");
        // S0 is in no class, so its ready check answers status 0.
        first.send("0012", "userId", "S0");
        assertEquals(0, first.next("0012").getIntValue("status"));
        // Closed here because it is not in terminals, which only the per-test login fills.
        first.close();
    }

    @After
    public void closeTerminals() {
        for (Terminal terminal : terminals) {
            terminal.close();
        }
    }

    private Terminal login(String name) throws Exception {
        Terminal terminal = new Terminal(port, name);
        terminals.add(terminal);
        return terminal;
    }

    /** 老师进入班级 */
    private Terminal openClass(String teacherId, String classId, String... students) throws Exception {
        Terminal teacher = login("tea-" + teacherId);
        // Students are passed as id, group and leader-flag triples, for example "S21", "G21", "0".
        teacher.send("0001", "userId", teacherId, "classId", classId, "class_room", Terminal.classRoom(teacherId, students));
        assertEquals(1, teacher.next("0001").getIntValue("status"));
        return teacher;
    }

    /** 学生就绪并进入课堂 */
    private Terminal enter(Terminal teacher, String studentId) throws Exception {
        Terminal student = login("stu-" + studentId);
        student.send("0012", "userId", studentId);
        // Status 1 needs a teacher to have opened the student's class first.
        assertEquals(1, student.next("0012").getIntValue("status"));
        student.send("0002", "userId", studentId);
        student.next("0002");
        teacher.next("0002");
        return student;
    }

    @Test
    public void teacherEntersClassAndOnlineStudentsAreTold() throws Exception {
        Terminal student = login("stu-S11");
        student.send("0012", "userId", "S11");
        assertEquals(0, student.next("0012").getIntValue("status"));

        Terminal teacher = login("tea-T1");
        teacher.send("0001", "userId", "T1", "classId", "C1", "class_room", Terminal.classRoom("T1", "S11", "G11", "1", "S12", "G11", "0"));
        JSONObject reply = teacher.next("0001");
        assertEquals(1, reply.getIntValue("status"));
        JSONObject studentMap = reply.getJSONObject("studentMap");
        // The map carries the teacher id alongside each student's status.
        assertEquals("T1", studentMap.getString("teacherId"));
        assertEquals("0", studentMap.getString("S11"));
        assertEquals("0", studentMap.getString("S12"));
        // Simple mode names a teacher 老师 followed by the id.
        assertEquals("老师T1", student.next("0001").getString("teacherName"));

        // 班级已有老师时，另一位老师进入得到状态0与该老师姓名
        Terminal other = login("tea-T1b");
        other.send("0001", "userId", "T1b", "classId", "C1");
        reply = other.next("0001");
        assertEquals(0, reply.getIntValue("status"));
        // The class is already held, so the second teacher gets status 0 and the holder's name
        // instead of entering.
        assertEquals("老师T1", reply.getString("userName"));

        // 未带 class_room 的新班级，老师也能进入
        Terminal plain = login("tea-T1c");
        plain.send("0001", "userId", "T1c", "classId", "C1c");
        assertEquals(1, plain.next("0001").getIntValue("status"));
    }

    @Test
    public void studentGetsReadyAndEnters() throws Exception {
        Terminal teacher = openClass("T2", "C2", "S21", "G21", "0");
        Terminal student = login("stu-S21");
        student.send("0012", "userId", "S21");
        assertEquals(1, student.next("0012").getIntValue("status"));
        student.send("0002", "userId", "S21");
        JSONObject reply = student.next("0002");
        assertEquals(1, reply.getIntValue("status"));
        assertEquals("T2", reply.getString("teacherId"));
        assertEquals("S21", teacher.next("0002").getString("userId"));
    }

    @Test
    public void roomIsBuiltAndAStudentEntersOnlyWithARoomThatExists() throws Exception {
        Terminal teacher = openClass("T3", "C3", "S31", "G31", "0");
        teacher.send("0013");
        String room = teacher.next("0013").getString("room");
        assertFalse(room.isEmpty());

        Terminal student = login("stu-S31");
        // Entering with a room skips the ready check, and an unknown room is answered on scene
        // 0015 rather than 0002.
        student.send("0002", "userId", "S31", "room", "noSuchRoom");
        assertEquals("房间号失效", student.next("0015").getString("msg"));
        student.send("0002", "userId", "S31", "room", room);
        assertEquals(1, student.next("0002").getIntValue("status"));
    }

    @Test
    public void sideScreenLogsInAndTheClassListsItsScreens() throws Exception {
        Terminal teacher = openClass("T4", "C4", "S41", "G41", "0");
        Terminal screen = login("PC-#TEACHERT4");
        screen.send("0019", "userId", "T4");
        // A screen login gets no reply.
        screen.nothing();

        teacher.send("0022", "userId", "T4", "classId", "C4");
        JSONArray groups = teacher.next("0022").getJSONArray("group");
        // On failure the whole list is printed. contains compares entries as maps, so key order
        // does not matter. A screen not yet bound has an empty groupId; an unbound group lists its
        // own id as screenId and is offline.
        assertTrue(groups.toJSONString(), groups.contains(group("PC-#TEACHERT4", "", true)));
        assertTrue(groups.toJSONString(), groups.contains(group("G41", "G41", false)));

        // 老师尚未进入班级时，其辅屏之间也能发消息
        Terminal screenB = login("PC-#TEACHERT4b");
        screenB.send("0019", "userId", "T4b");
        Terminal screenC = login("PC-#TEACHERT4c");
        // Both screens log in under T4b, whose teacher never opened a class.
        screenC.send("0019", "userId", "T4b");
        screenC.nothing();
        screenB.send("0009", "userId", "T4b", "text", "分组讨论");
        assertEquals("分组讨论", screenC.next("0009").getString("text"));

        // 非辅屏终端登录辅屏被拒
        Terminal student = login("stu-S41");
        student.send("0019", "userId", "T4");
        // Only PC-#TEACHER terminals may log in as screens; any other terminal gets a 9000 error.
        assertEquals("用户初始化错误", student.next("9000").getJSONObject("result").getString("msg"));
    }

    private static JSONObject group(String screenId, String groupId, boolean onLine) {
        JSONObject group = new JSONObject();
        group.put("screenId", screenId);
        group.put("groupId", groupId);
        group.put("onLine", onLine);
        return group;
    }

    @Test
    public void teacherAndGroupCheckStudents() throws Exception {
        Terminal teacher = openClass("T5", "C5", "S51", "G51", "1", "S52", "G51", "0");
        teacher.send("0018", "userId", "T5", "classId", "C5");
        JSONObject reply = teacher.next("0018");
        assertEquals("0", reply.getJSONObject("studentMap").getString("S51"));
        // Here the group map maps each group id to itself.
        assertEquals("G51", reply.getJSONObject("group").getString("G51"));

        teacher.send("0023", "userId", "T5", "classId", "C5", "groupId", "G51");
        JSONObject studentMap = teacher.next("0023").getJSONObject("studentMap");
        // Scene 0023 lists one group's members with their leader flags.
        assertEquals("1", studentMap.getString("S51"));
        assertEquals("0", studentMap.getString("S52"));
    }

    @Test
    public void studentsAndScreensAreSetToGroups() throws Exception {
        Terminal teacher = openClass("T6", "C6", "S61", "G61", "1", "S62", "G61", "0");
        Terminal screen = login("PC-#TEACHERT6");
        screen.send("0019", "userId", "T6");

        // S62 becomes G62's leader, which leaves S61 alone in G61.
        teacher.send("0021", "classId", "C6", "userList", "[{\"id\":\"S62\",\"groupId\":\"G62\",\"isLeader\":1}]");
        teacher.send("0023", "userId", "T6", "classId", "C6", "groupId", "G62");
        assertEquals("{\"S62\":\"1\"}", teacher.next("0023").getJSONObject("studentMap").toJSONString());
        teacher.send("0023", "userId", "T6", "classId", "C6", "groupId", "G61");
        assertEquals("{\"S61\":\"1\"}", teacher.next("0023").getJSONObject("studentMap").toJSONString());
        // 组员加入不改组长
        teacher.send("0021", "classId", "C6", "userList", "[{\"id\":\"S61\",\"groupId\":\"G62\",\"isLeader\":0}]");
        teacher.send("0023", "userId", "T6", "classId", "C6", "groupId", "G62");
        // S61 joins G62 as a member, and S62 stays leader.
        assertEquals(Map.of("S61", "0", "S62", "1"), teacher.next("0023").getJSONObject("studentMap"));

        teacher.send("0025", "userId", "T6", "classId", "C6", "groupList", "[{\"screenId\":\"PC-#TEACHERT6\",\"groupId\":\"G62\"}]");
        screen.next("0025");
        teacher.send("0022", "userId", "T6", "classId", "C6");
        JSONArray groups = teacher.next("0022").getJSONArray("group");
        // Once bound, the screen's entry carries G62 and is online.
        assertTrue(groups.toJSONString(), groups.contains(group("PC-#TEACHERT6", "G62", true)));
    }

    @Test
    public void teacherForceEntersAClassThatAnotherTeacherHolds() throws Exception {
        Terminal teacher = login("tea-T7");
        // The class_room teacher value is T7,T7b; T7b's force entry below depends on it.
        teacher.send("0001", "userId", "T7", "classId", "C7", "class_room", Terminal.classRoom("T7,T7b", "S71", "G71", "0"));
        teacher.next("0001");
        Terminal student = enter(teacher, "S71");

        Terminal other = login("tea-T7b");
        other.send("0010", "userId", "T7b", "classId", "C7");
        // The forcing teacher's reply lists itself as teacherId.
        assertEquals("T7b", other.next("0010").getJSONObject("studentMap").getString("teacherId"));
        assertEquals("老师T7b", student.next("0001").getString("teacherName"));
        // The displaced teacher learns the new teacher's name on 0011.
        assertEquals("老师T7b", teacher.next("0011").getString("teacherName"));
        other.nothing();
    }

    @Test
    public void quickAnswerIsStartedAnsweredAndCancelled() throws Exception {
        Terminal teacher = openClass("T8", "C8", "S81", "G81", "0", "S82", "G81", "0");
        Terminal first = enter(teacher, "S81");
        Terminal second = enter(teacher, "S82");

        // All messages of one quick-answer round share the id q8.
        teacher.send("q8", teacher.message("0004", "userId", "T8"));
        first.next("0004");
        second.next("0004");

        second.send("q8", second.message("0005", "userId", "S82"));
        assertEquals("S82", teacher.next("0006").getString("firstStudent"));
        first.next("0006");
        second.next("0006");
        // An answer that comes after the first has been announced reaches no one.
        first.send("q8", first.message("0005", "userId", "S81"));
        teacher.nothing();

        teacher.send("q8", teacher.message("0007", "userId", "T8"));
        first.next("0007");
        second.next("0007");
        teacher.nothing();
        // 取消后的抢答无人应答，也不出错
        SquirrelServerHandler.getInstance().receivedMessage(null, first.name, "q8", 265,
                ByteEcodeUtil.ecodeBody(first.message("0005", "userId", "S81").toJSONString()), (byte) 0);
        first.nothing();
    }

    @Test
    public void teacherAndStudentSendCommonMessages() throws Exception {
        Terminal teacher = openClass("T9", "C9", "S91", "G91", "0", "S92", "G91", "0");
        Terminal student = enter(teacher, "S91");
        Terminal other = enter(teacher, "S92");

        teacher.send("0008", "userId", "T9", "classId", "C9", "text", "上课");
        assertEquals("上课", student.next("0008").getString("text"));
        assertEquals("上课", other.next("0008").getString("text"));

        // 指定接收人
        JSONObject message = teacher.message("0008", "userId", "T9", "classId", "C9", "text", "请回答");
        // toUsers limits delivery to S92, so S91 receives nothing.
        message.put("toUsers", new String[] { "S92" });
        teacher.send("m", message);
        assertEquals("请回答", other.next("0008").getString("text"));
        student.nothing();

        // A student's 0009 goes to the teacher.
        student.send("0009", "userId", "S91", "classId", "C9", "text", "收到");
        assertEquals("收到", teacher.next("0009").getString("text"));
    }

    @Test
    public void terminalsExitTheClassOrDisconnect() throws Exception {
        Terminal teacher = openClass("T10", "C10", "S101", "G101", "0", "S102", "G101", "0");
        Terminal leaving = enter(teacher, "S101");
        Terminal dropped = enter(teacher, "S102");

        leaving.send("0003", "userId", "S101");
        assertEquals("S101", teacher.next("0003").getString("userId"));
        // Dropping the connection gives the same 0003 notice as an explicit exit.
        dropped.close();
        assertEquals("S102", teacher.next("0003").getString("userId"));
    }

    @Test
    public void screensLoggingInTogetherAreAllKept() throws Exception {
        // Runs 200 rounds of four threads released together by one latch. Each thread adds a
        // different screen under the same teacher key, and all four must remain; an interrupted
        // thread adds nothing, so the count fails.
        for (int round = 0; round < 200; round++) {
            String teacherId = "T13-" + round;
            CountDownLatch start = new CountDownLatch(1);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                String screen = "PC-#TEACHER" + teacherId + "-" + i;
                threads.add(new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    SimpleCacheWrapper.getInstance().addByHashSet(teacherId, screen);
                }));
            }
            threads.forEach(Thread::start);
            start.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
            assertEquals(4, SimpleCacheWrapper.getInstance().getByHashSet(teacherId).size());
        }
    }

    @Test
    public void classroomServerLogsInAgainAfterTheCenterRefusedIt() throws Exception {
        String center = SquirrelServer.properties.getProperty("server.center.server");
        // Port 0 picks a free port. accept times out after 5 s, which fails the test if the server
        // stops trying to connect.
        try (ServerSocket refusing = new ServerSocket(0)) {
            refusing.setSoTimeout(5000);
            SquirrelServer.properties.setProperty("server.center.server", "127.0.0.1:" + refusing.getLocalPort());
            ServerManager.client = null;
            // 连接检查只连不发；登录两次，即被拒后又登录
            for (int logins = 0; logins < 2;) {
                try (Socket socket = refusing.accept()) {
                    // Reads the first line of each connection as GBK. A connection that sends
                    // nothing yields null and is not counted.
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "GBK")).readLine();
                    if (line != null && line.startsWith("LOGIN ")) {
                        // Each LOGIN line is answered with a refusal, and the loop ends after the
                        // second one.
                        socket.getOutputStream().write("LOGIN REFUSED\n".getBytes("GBK"));
                        logins++;
                    }
                }
            }
        } finally {
            // Restores the original address even when accept times out.
            SquirrelServer.properties.setProperty("server.center.server", center);
        }
    }

    @Test
    public void missingParametersAreAnsweredWithResult() throws Exception {
        Terminal teacher = login("tea-T11");
        teacher.send("0001", "classId", "C11");
        // A missing userId is answered on scene 9000 with code 400 instead of 0001.
        JSONObject result = teacher.next("9000").getJSONObject("result");
        assertEquals(400, result.getIntValue("code"));
        assertEquals("老师进入课堂时：用户编号未获取", result.getString("msg"));

        teacher.send("0025", "userId", "T11", "classId", "C11", "groupList", "[]");
        // C11 was never opened, so setting screens and groups also fails with 9000.
        assertEquals("设置辅屏和分组时：设置课堂错误", teacher.next("9000").getJSONObject("result").getString("msg"));
    }
}
