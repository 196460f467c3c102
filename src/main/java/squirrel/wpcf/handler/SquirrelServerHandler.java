/*
 * Implements WpcfServer's callbacks for this server. Incoming bytes are decoded into a JSON
 * Message and dispatched through MessageHandler, which fills in recipients and may chain further
 * messages through next. Each message in the chain is then re-encoded and sent to its online
 * recipients. Constructing the handler publishes it as the static instance, and setServer must be
 * called before any message arrives because sending goes through server.
 */
package squirrel.wpcf.handler;

import com.alibaba.fastjson.JSON;
import com.winupon.base.wpcf.WpcfServer;
import com.winupon.base.wpcf.WpcfServerHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import squirrel.wpcf.entity.Message;
import squirrel.wpcf.thread.ServerManager;
import squirrel.wpcf.utils.ByteEcodeUtil;

public class SquirrelServerHandler implements WpcfServerHandler {

	private WpcfServer server;
    private static final Logger logger = LoggerFactory.getLogger(SquirrelServerHandler.class);
	private MessageHandler messageHandler;

	private ServerManager serverManager;
	
	/**
	 * Holds whichever handler was constructed last. CollecterReceiverImpl reaches the handler
	 * through this field.
	 */
	public static SquirrelServerHandler instance;
	
	public static SquirrelServerHandler getInstance(){
		return instance;
	}
	
	/**
	 * The same storage type string configures both message dispatch and ServerManager.
	 */
	public SquirrelServerHandler(String type) {
		this.messageHandler = new MessageHandler(type);
		this.serverManager = new ServerManager(type);
		instance = this;
	}
	
	public void setServer(WpcfServer server) {
		this.server = server;
		// ServerManager gets the same server, so both send through one connection.
		serverManager.setServer(server);
	}

	@Override
	public String getUserPassword(String userName, byte[] extendedInformation) {
		return null;
	}

	@Override
	public boolean verifyToken(String userName, String token, byte[] extendedInformation) {
		return true;
	}

	@Override
	public void receivedMessage(IoSession session, String fromUser, String messageId, int command, byte[] messageBody,
			byte appVersion) {
        logger.debug("SquirrelServerHandler.receivedMessage" + fromUser + "+++" + messageId + "++++" + command);
		
        // A null body is ignored without logging.
        if (messageBody != null) {
        		try {
        			String msg = ByteEcodeUtil.decodeBody(messageBody);
	            Message message = JSON.parseObject(msg, Message.class);
	            Message next = null;
	            if("collecterClient".equals(fromUser)){
	            		// Messages forwarded from the collecter client are dispatched on their
	            		// selfScene rather than their scene.
	            		message.setScene(message.getSelfScene());
	            }
	            messageHandler.handle(messageId, message, session);
	            // Before serializing, recipients and next are copied out and cleared, so the JSON
	            // that is sent carries neither. For example, A with toUsers {u1, u2} and next B is
	            // sent as A alone to each online user, then B is handled the same way. Chained
	            // messages are only sent; they are not dispatched again.
	            do {
	            		Set<String> userIds = new HashSet<>();
	            		userIds.addAll(message.getToUsers());
	            		message.setToUsers(new HashSet<>());
	            		next = message.getNext();
	            		message.setNext(null);
	            		if(!CollectionUtils.isEmpty(userIds)){
	            			for (String userId : userIds) {
	            				logger.debug("SquirrelServerHandler.receivedMessage.sendMessage" + fromUser + "+++" + messageId + "++++" + command);
	    		            if (server.isUserOnline(userId)) {
	    		            		try{
	    		            			server.sendMessage(userId, messageId, command,
	        		                    ByteEcodeUtil.ecodeBody(JSON.toJSONString(message)), appVersion);
	    		            		}catch (RuntimeException e) {
	    		            			e.printStackTrace();
	    		            		}
	    		                } else {
	    		                    logger.debug("SquirrelServerHandler.receivedMessage.sendMessage" + fromUser + "+++["+ userId +"  is closed]++++" + command);
	    		                }
	            			}
	            		}
	            		message = next;
	            } while(next != null);
        		} catch (UnsupportedEncodingException e) {
        			logger.error("UnsupportedEncodingException");
        		}
        }
	}

	@Override
	public void messageResponsed(String fromUser, String messageId, int command, byte[] messageBody, byte appVersion) {
	}

	@Override
	public void onUserSessionClosed(String userId) {
		// Builds a synthetic "0017" message so that session close goes through the same dispatch
		// as network messages.
		Message message = new Message();
		message.setFromUser(userId);
		message.setScene("0017");
		messageHandler.handle(null, message, null);
		Set<String> userIds = message.getToUsers();
		if (!CollectionUtils.isEmpty(userIds)) {
			for (String targetId : userIds) {
				try {
					if(server.isUserOnline(targetId)) {
						logger.debug("SquirrelServerHandler.onUserSessionClosed.sendMessage" + message.getFromUser() + "+++" + message.getScene() + "++++");
						// Uses the fixed command 265, an empty messageId and appVersion 0. Unlike
						// receivedMessage, this path does not clear toUsers or follow next, so the
						// recipient set is serialized into the body.
						server.sendMessage(targetId, "", 265, ByteEcodeUtil.ecodeBody(JSON.toJSONString(message)), (byte) 0);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
