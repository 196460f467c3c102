/*
 * Starts a center server in "redis" mode and two classroom servers, B and A, in "simple" mode,
 * each as its own JVM process, and learns each server's port by polling its log for "server start
 * at N". The tests open the same class on both classroom servers through Terminal logins. They
 * then poll Redis and the servers until class data and a teacher's message have crossed from one
 * server to the other. Redis keys under wpcf:future: are cleared before any server starts, and
 * every process and terminal is kept in static lists so stopServers can close them after all
 * tests.
 */
package squirrel.wpcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 中心服务器与两个教室服务器，各在一个进程：班级数据同步与通用消息转发。
 * 中心须占 wpcf.conf 中 server.center.server 的端口；Redis、注册中心与基础数据替身须已启动（bin/services.sh）
 */
public class SyncTest {

    /**
     * Every process launched by start, destroyed in stopServers.
     */
    private static final List<Process> processes = new ArrayList<>();

    /**
     * Every Terminal opened through login; stopServers closes these before it destroys the
     * processes.
     */
    private static final List<Terminal> terminals = new ArrayList<>();

    /**
     * Connection the tests use to watch the data the servers write under wpcf:future:.
     */
    private static Jedis jedis;

    private static int portA;

    private static int portB;

    /** 启动 SquirrelServer 进程，返回它的端口 */
    private static int start(String name, String mode) throws Exception {
        // The port is read back from this file, so the process output must be redirected here.
        File log = new File("target/sync-" + name + ".log");
        // Runs the current JVM's java binary on target/classes plus the jars in target/lib;
        // redirectErrorStream also puts stderr into the log that is searched.
        processes.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", "target/classes" + File.pathSeparator + "target/lib/*", "squirrel.wpcf.server.SquirrelServer", "127.0.0.1", mode)
                .redirectErrorStream(true).redirectOutput(log).start());
        // A log containing "server start at 9101" makes start return 9101; the first match in the
        // file is used.
        Pattern started = Pattern.compile("server start at (\\d+)");
        // Until the start line appears, the lambda yields null, so await rereads the whole log
        // every 300 ms.
        return Integer.parseInt(await(() -> {
            Matcher matcher = started.matcher(new String(Files.readAllBytes(log.toPath())));
            return matcher.find() ? matcher.group(1) : null;
        }));
    }

    /** 等到结果不为null */
    private static <T> T await(Callable<T> result) throws Exception {
        // The first call runs before any sleep, so a result that is ready returns at once; later
        // calls are 300 ms apart until 30 s have passed.
        long end = System.currentTimeMillis() + 30000;
        T value = result.call();
        while (value == null && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            value = result.call();
        }
        // The loop can end with null at the deadline; this assertion turns that into a test
        // failure, so callers never get null back.
        assertTrue("timed out", value != null);
        return value;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        jedis = Terminal.redis();
        // Clearing happens before any server starts, so keys left from earlier runs cannot satisfy
        // the waits in the tests.
        Terminal.clearRedis(jedis);
        // The center's port is not kept; the tests reach it only through Redis.
        start("center", "redis");
        portB = start("B", "simple");
        portA = start("A", "simple");
    }

    @AfterClass
    public static void stopServers() {
        for (Terminal terminal : terminals) {
            terminal.close();
        }
        for (Process process : processes) {
            process.destroy();
        }
    }

    /**
     * The Terminal constructor already asserts that the login succeeded; registering it here
     * ensures stopServers closes it.
     */
    private static Terminal login(int port, String name) throws Exception {
        Terminal terminal = new Terminal(port, name);
        terminals.add(terminal);
        return terminal;
    }

    /** 老师在某教室服务器进入班级，学生在该服务器就绪并进入 */
    private static Terminal[] openClass(int port, String server, String classId, String studentId) throws Exception {
        // The roster names teacher T<classId>, leader S1<classId> and S2<classId>, both in group
        // G<classId>, so students on either server belong to the same class. For example, classId
        // C801 gives T C801, S1C801 and S2C801.
        Terminal teacher = login(port, "tea-" + server + classId);
        teacher.send("0001", "userId", "T" + classId, "classId", classId, "class_room",
                Terminal.classRoom("T" + classId, "S1" + classId, "G" + classId, "1", "S2" + classId, "G" + classId, "0"));
        // Each next takes the next queued message and asserts its scene, so these calls must
        // follow the order in which the server sends replies. The teacher also receives a 0002
        // once the student has entered.
        teacher.next("0001");
        Terminal student = login(port, "stu-" + server + classId);
        student.send("0012", "userId", studentId);
        student.next("0012");
        student.send("0002", "userId", studentId);
        student.next("0002");
        teacher.next("0002");
        return new Terminal[] { teacher, student };
    }

    @Test
    public void classDataOfOneServerReachesTheCenterAndTheOtherServer() throws Exception {
        Terminal teacherB = openClass(portB, "B", "C801", "S1C801")[0];
        Thread.sleep(1500);
        openClass(portA, "A", "C801", "S2C801");

        // The center keeps one hash per class, with a field per student and a version field.
        // Waiting for S2C801 to be "1" shows that A's student has reached it.
        String key = "wpcf:future:class_key:C801";
        await(() -> "1".equals(jedis.hget(key, "S2C801")) ? true : null);
        assertTrue(Long.parseLong(jedis.hget(key, "version")) > 0);
        // Each attempt sends a fresh 0018 and consumes exactly one reply, so no stale answer is
        // left queued for the next try.
        await(() -> {
            teacherB.send("0018", "userId", "TC801", "classId", "C801");
            JSONObject studentMap = teacherB.next("0018").getJSONObject("studentMap");
            // B 的学生以 B 为准，A 的学生来自中心
            return "1".equals(studentMap.getString("S2C801")) && "1".equals(studentMap.getString("S1C801")) ? true : null;
        });
    }

    @Test
    public void teacherMessageOnOneServerReachesAStudentOnTheOther() throws Exception {
        Terminal studentB = openClass(portB, "B", "C802", "S1C802")[1];
        Terminal teacherA = openClass(portA, "A", "C802", "S2C802")[0];
        // The teacher speaks only after the set for C802 has two members.
        await(() -> jedis.smembers("wpcf:future:client:C802").size() == 2 ? true : null);

        teacherA.send("0008", "userId", "TC802", "classId", "C802", "text", "各位同学好");
        // This must be the student's next queued message; any other scene arriving first fails the
        // assertion.
        JSONObject infos = studentB.next("0008");
        assertEquals("各位同学好", infos.getString("text"));
    }
}
