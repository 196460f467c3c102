/*
 * Routes each decoded Message to one MessageOperate call, chosen by its string scene code. The
 * MessageOperate is a JDK dynamic proxy set up once at construction: either the Redis-backed
 * implementation inside MessageRedisProxy or the simple-cache-backed implementation inside
 * MessageSimpleCacheProxy. Every call therefore passes through that invocation handler before it
 * reaches the implementation. Operations change the Message in place, and callers read recipients
 * and follow-up messages from it afterwards.
 */
package squirrel.wpcf.handler;

import java.lang.reflect.Proxy;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.entity.Message;
import squirrel.wpcf.operate.MessageOperate;
import squirrel.wpcf.redis.MessageRedisOperateImpl;
import squirrel.wpcf.redis.MessageRedisProxy;
import squirrel.wpcf.simplecache.MessageSimpleCacheOperateImpl;
import squirrel.wpcf.simplecache.MessageSimpleCacheProxy;

public class MessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(MessageHandler.class);
	/**
	 * Codes are compared in order and at most one branch runs. A code with no branch does nothing,
	 * and a null scene throws NullPointerException. Only the quick-answer and common-message
	 * operations receive messageId, and session is never used.
	 */
	public void handle(String messageId, Message message, IoSession session) {
		if (message.getScene().equals("0001")) {
			proxy.teacherEnterClass(message);
		}
		else if (message.getScene().equals("0002")) {
			proxy.studentEnterClass(message);
		}
		else if (message.getScene().equals("0003")) {
			proxy.exitClass(message);
		}
		else if (message.getScene().equals("0017")) {
			// Code "0017" is the one that SquirrelServerHandler.onUserSessionClosed builds for a
			// closed session.
			proxy.onUserSessionClosed(message);
		}
		else if (message.getScene().equals("0004")) {
			proxy.startQuickAnswer(messageId,message);
		}
		else if (message.getScene().equals("0005")) {
			proxy.quickAnswer(messageId,message);
		}
		else if (message.getScene().equals("0007")) {
			proxy.cancelQuickAnswer(messageId,message);
		}
		else if (message.getScene().equals("0008")) {
			proxy.teacherCommonMessage(messageId,message);
		}
		else if (message.getScene().equals("0009")) {
			proxy.studentCommonMessage(messageId,message);
		}
		else if (message.getScene().equals("0010")) {
			proxy.teacherForceEnterClass(message);
		}
		else if (message.getScene().equals("0016")) {
			proxy.broadcastIpChange(message);
		}
		else if (message.getScene().equals("0026")) {
			proxy.broadcastForceEnterClass(message);
		}
		else if (message.getScene().equals("0012")) {
			proxy.studentReadyClass(message);
		}
		else if (message.getScene().equals("0019")) {
			proxy.groupEnterClass(message);
		}
		else if (message.getScene().equals("0013")) {
			proxy.buildRoom(message);
		}
		else if (message.getScene().equals("0018")) {
			proxy.teacherCheckStudent(message);
		}
		else if (message.getScene().equals("0023")) {
			proxy.groupCheckStudent(message);
		}
		else if (message.getScene().equals("0021")) {
			proxy.setStudentGroup(message);
		}
		else if (message.getScene().equals("0025")) {
			proxy.setScreenGroup(message);
		}
		else if (message.getScene().equals("0022")) {
			proxy.classCheckGroup(message);
		}
		else if (message.getScene().equals("1000")) {
			proxy.getServerVersion(message);
		}
		else if (message.getScene().equals("1002")) {
			proxy.downloadData(message);
		}
		else if (message.getScene().equals("1001")) {
			proxy.updateData(message);
		}
		else if (message.getScene().equals("1003")) {
			proxy.forwardCommonMessage(message);
		}
	}

	/**
	 * Declared after handle, but both constructors assign it, so it is set before handle can run.
	 */
	private MessageOperate proxy;
	
	public MessageHandler() {
		this.proxy = getSimpleCacheOperateProxy();
	}

	public MessageHandler(String type) {
        logger.debug(type);
		// Only the exact, case-sensitive string "redis" picks Redis; any other value uses the
		// simple cache. A null type throws here, after it has been logged.
		if(type.equals("redis")) {
			this.proxy = getRedisOperateProxy();
		}else {
			this.proxy = getSimpleCacheOperateProxy();
		}
	}
	
	private MessageOperate getRedisOperateProxy(){
		MessageOperate o = new MessageRedisOperateImpl();
		MessageRedisProxy op = new MessageRedisProxy(o);
		// The proxy exposes only the MessageOperate interface, and the wrapper receives the real
		// implementation o to call on.
		MessageOperate proxy = (MessageOperate) Proxy.newProxyInstance(o.getClass().getClassLoader(), new Class[] { MessageOperate.class }, op);
		return proxy;
	}
	
	private MessageOperate getSimpleCacheOperateProxy(){
		MessageOperate o = new MessageSimpleCacheOperateImpl();
		MessageSimpleCacheProxy op = new MessageSimpleCacheProxy(o);
		MessageOperate proxy = (MessageOperate) Proxy.newProxyInstance(o.getClass().getClassLoader(), new Class[] { MessageOperate.class }, op);
		return proxy;
	}
}
