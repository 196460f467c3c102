package squirrel.wpcf.operate;

import squirrel.wpcf.entity.Message;

/**
 * Operations for every message type the server handles. T is the client type returned by
 * getClient. Each handler receives the incoming Message and may change its infos, toUsers and
 * scene to shape the reply. The variants that take messageId also receive the id of the message
 * being handled. The default implementation leaves broadcastForceEnterClass, broadcastIpChange,
 * getServerVersion, updateData, downloadData and forwardCommonMessage as no-ops.
 */
public interface MessageOperate<T> {

    /**
     * 获取客户端
     * 
     * @return
     */
    public T getClient();

    /**
     * 有老师生成房间号
     * 
     * @param message
     */
    public void buildRoom(Message message);

    /**
     * 老师申请进入班级，服务器收到申请消息
     * 
     * @param message
     */
    public void teacherEnterClass(Message message);

    /**
     * 老师申请进入班级，服务器收到强制进入班级申请
     * 
     * @param message
     */
    public void teacherForceEnterClass(Message message);

    /**
     * 广播强制进入
     * 
     * @param message
     */
    public void broadcastForceEnterClass(Message message);

    /**
     * 老师主动查看学生信息，或申请进入班级成功主动回写
     * 
     * @param message
     */
    public void teacherCheckStudent(Message message);

    /**
     * 检查班级人员
     * 
     * @param message
     */
    public void classCheckGroup(Message message);

    /**
     * 检查小组信息
     * 
     * @param message
     */
    public void groupCheckStudent(Message message);

    /**
     * 学生准备就绪，发送准备就绪消息
     * 
     * @param message
     */
    public void studentReadyClass(Message message);

    /**
     * 学生申请进入班级，服务器收到申请消息
     * 
     * @param message
     */
    public void studentEnterClass(Message message);

    /**
     * 小组申请班级信息，服务器收到小组信息
     * 
     * @param message
     */
    public void groupEnterClass(Message message);

    /**
     * 老师端到学生端
     * 
     * @param messageId
     * @param message
     */
    public void teacherCommonMessage(String messageId, Message message);

    /**
     * 学生端到老师端
     * 
     * @param messageId
     * @param message
     */
    public void studentCommonMessage(String messageId, Message message);

    /**
     * 设置学生组内员
     * 
     * @param message
     */
    public void setStudentGroup(Message message);

    /**
     * 设置传屏小组人员
     * 
     * @param message
     */
    public void setScreenGroup(Message message);

    /**
     * 广播
     * 
     * @param message
     */
    public void broadcastIpChange(Message message);

    /**
     * 开始抢答
     * 
     * @param messageId
     * @param message
     */
    public void startQuickAnswer(String messageId, Message message);

    /**
     * 抢答
     * 
     * @param messageId
     * @param message
     */
    public void quickAnswer(String messageId, Message message);

    /**
     * 取消抢答
     * 
     * @param messageId
     * @param message
     */
    public void cancelQuickAnswer(String messageId, Message message);

    /**
     * 退出班级 注意:这里是退出班级.服务器在班级中的信息没了
     * 
     * @param message
     */
    public void exitClass(Message message);

    /**
     * session销毁
     * 
     * @param message
     */
    public void onUserSessionClosed(Message message);
    
    /**
     * 获取服务器版本信息
     * @param message
     */
    public void getServerVersion(Message message);
    
    /**
     * 当消息版本号发生变化的时候，指定服务器执行更新数据操作
     */
    public void updateData(Message message);
    
    /**
     * 下载数据
     */
    public void downloadData(Message message);
    
    /**
     * 通用消息转发方式。客户端发这个消息给服务器，服务器不做处理直接转发对应人
     * @param message
     */
    public void forwardCommonMessage(Message message);
}
