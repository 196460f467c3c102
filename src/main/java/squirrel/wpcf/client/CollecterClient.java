/*
 * Connects a classroom server to the center as a WPCF client, sends class-data requests and
 * forwarded messages, and passes the center's replies to a CollecterReceived. connect must run
 * first, because every request goes through the client it creates. Each request is a Message
 * carrying a scene code; it is serialized to JSON, encoded by ByteEcodeUtil and sent under the
 * fixed COMMAND. Replies come back through receivedMessage, which routes them by scene code to the
 * matching receiver method.
 */
package squirrel.wpcf.client;

import com.alibaba.fastjson.JSON;
import com.winupon.base.wpcf.WpcfClient;
import com.winupon.base.wpcf.WpcfClientHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.zdsoft.keel.util.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.entity.Message;
import squirrel.wpcf.face.CollecterReceived;
import squirrel.wpcf.utils.ByteEcodeUtil;

/**
 * 教室服务器连接中心服务器的客户端，同步班级数据并转发通用消息
 */
public class CollecterClient implements WpcfClientHandler {

    private static final Logger logger = LoggerFactory.getLogger(CollecterClient.class);

    /**
     * Put on every outgoing message. Incoming messages are routed by scene alone, whatever command
     * they carry.
     */
    private static final int COMMAND = 265;

    private final String userName;
    private final String token;
    private final String ip;
    private final int port;
    /**
     * Used only as serverName for messages forwarded through scene 1003.
     */
    private final String server;

    /**
     * Must be set before replies arrive, because receivedMessage calls it with no null check.
     */
    private CollecterReceived received;

    private WpcfClient client;

    public CollecterClient(String userName, String password, String token, String ip, int port, String server) {
        this.userName = userName;
        this.token = token;
        this.ip = ip;
        this.port = port;
        this.server = server;
    }

    public void setReceived(CollecterReceived received) {
        this.received = received;
    }

    /**
     * 以userName登录中心服务器
     */
    public void connect() throws InterruptedException {
        client = new WpcfClient(this);
        // A refused login closes the new client before throwing. The field still refers to that
        // closed client afterwards.
        if (!client.connect(ip, port, userName, token)) {
            client.close();
            throw new IllegalStateException("center refused " + userName);
        }
    }

    /**
     * 获取班级在中心的版本号 1000
     */
    public void getServerVersion(String[] classIds) {
        send("1000", classIds, null);
    }

    /**
     * 上传班级数据 1001
     */
    public void updateData(Map<String, Object> data, String[] classIds) {
        send("1001", classIds, data);
    }

    /**
     * 下载班级数据 1002
     */
    public void downloadData(String[] classIds) {
        send("1002", classIds, null);
    }

    /**
     * 经中心转发通用消息 1003，原场景记在selfScene
     */
    public void forwardMessage(Message message) {
        // Changes the caller's message in place: its original scene moves to selfScene so the
        // receiving side can recover it.
        message.setSelfScene(message.getScene());
        message.setScene("1003");
        sendMessage(message);
    }

    private void send(String scene, String[] classIds, Map<String, Object> data) {
        Message message = new Message();
        message.setScene(scene);
        // classIds is sent as the array itself. Version and download requests carry no data entry
        // at all, since data is added only when it is non-null.
        message.getInfos().put("classIds", classIds);
        if (data != null) {
            message.getInfos().put("data", data);
        }
        sendMessage(message);
    }

    private void sendMessage(Message message) {
        // Every outgoing message is stamped with this client's userName as sender.
        message.setFromUser(userName);
        try {
            // Each message gets a fresh id. If encoding fails, the error is only logged and
            // nothing is sent.
            client.sendMessage(UUIDUtils.newId(), COMMAND, ByteEcodeUtil.ecodeBody(JSON.toJSONString(message)), (byte) 0);
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException");
        }
    }

    @Override
    public void receivedMessage(String messageId, int command, byte[] messageBody, byte appVersion) {
        try {
            Message message = JSON.parseObject(ByteEcodeUtil.decodeBody(messageBody), Message.class);
            // A message with any other scene is dropped without a log.
            if ("1000".equals(message.getScene())) {
                received.getServerVersionBack(message);
            } else if ("1001".equals(message.getScene())) {
                received.updateDataBack(message);
            } else if ("1002".equals(message.getScene())) {
                received.downloadDataBack(message);
            } else if ("1003".equals(message.getScene())) {
                // Scene 1003 is passed on undecoded, as the raw body with its id, command and
                // version, together with the server name.
                received.forwardMessage(server, messageId, command, messageBody, appVersion);
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException");
        }
    }
}
