/*
 * Holds the state the worker threads share as statics: the current CollecterClient, the connection
 * flag and a Version record for each class id. Constructing with a type submits threads to a pool
 * of ten. "redis" starts only DataCleanThread, and any other value starts the four client-side
 * threads. The version getters and setters all go through getVersion, which creates a record the
 * first time a class id is used.
 */
package squirrel.wpcf.thread;

import com.winupon.base.wpcf.WpcfServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import squirrel.wpcf.client.CollecterClient;
import squirrel.wpcf.pojo.Version;

public class ServerManager {
    // 服务
    private WpcfServer server;

    // 客户端
    public static volatile CollecterClient client;

    //版本号
    public static Map<String, Version> vMap = new HashMap<>();

    //至少有一个服务端是连接的
    public static volatile boolean is_connection_server = false;

    /**
     * Each Thread is submitted as a Runnable and run by a pool worker rather than started itself;
     * while its loop runs it occupies one of the ten workers.
     */
    private final ExecutorService taskExecutor = Executors.newFixedThreadPool(10);

    public ServerManager() {
    }

    /***
     * 开启线程
     * @param type
     */
    public ServerManager(String type) {
        // type must not be null, since equals is called on it.
        if(type.equals("redis")) {
            addThread(
                    //定时清理redis数据线程
                    new DataCleanThread()
            );
        } else {
            addThread(
                    //更新服务断版本线程
                    new UpdateServerVersionThread(),
                    //连接不中断的链接维护线程
                    new CollecterClientAssureThread(),
                    //从服务端请求更新线程
                    new DownloadDataFromServerThread(),
                    //将收集器的数据上传到服务端线程
                    new UploadDataToServerThread()
            );
        }
    }

    public void addThread(Thread ... threads) {
        for (Thread thread : threads) {
            taskExecutor.submit(thread);
        }
    }

    public void setServer(WpcfServer server) {
        this.server = server;
    }

    /**
     * Reading an unknown class id creates and stores a new Version record rather than failing.
     */
    public static long getS_version(String classId) {
        return ServerManager.getVersion(classId).getS_version();
    }

    public static void setS_version(String classId, long s_version) {
        ServerManager.getVersion(classId).setS_version(s_version);
    }

    public static long getL_version(String classId) {
        return ServerManager.getVersion(classId).getL_version();
    }

    public static void setL_version(String classId, long l_version) {
        ServerManager.getVersion(classId).setL_version(l_version);
    }

    public static long getNow_version(String classId) {
        return ServerManager.getVersion(classId).getNow_version();
    }

    public static void setNow_version(String classId, long now_version) {
        ServerManager.getVersion(classId).setNow_version(now_version);
    }

    /**
     * Synchronized on the class, so two threads asking for the same new id get the same record;
     * vMap itself is a plain HashMap.
     */
    private synchronized static Version getVersion(String classId) {
        if(vMap.containsKey(classId)) {
            return vMap.get(classId);
        } else {
            Version v = new Version();
            vMap.put(classId, v);
            return v;
        }
    }
}
