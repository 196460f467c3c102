package squirrel.wpcf.face;

import squirrel.wpcf.entity.Message;

/**
 * 中心服务器应答的接收者
 */
public interface CollecterReceived {

    /**
     * 版本号应答 1000
     */
    public void getServerVersionBack(Message message);

    /**
     * 上传数据应答 1001
     */
    public void updateDataBack(Message message);

    /**
     * 下载数据应答 1002
     */
    public void downloadDataBack(Message message);

    /**
     * 中心转发的通用消息 1003
     */
    public void forwardMessage(String serverName, String messageId, int command, byte[] messageBody, byte appVersion);
}
