/*
 * Abstract base for JDK dynamic-proxy handlers: it keeps the wrapped target object so that
 * subclasses' invoke implementations can forward or intercept calls to it, sharing one class-level
 * logger.
 */
package squirrel.wpcf.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis代理总类
 */
public abstract  class MessageDataProxy implements InvocationHandler {
	protected static final Logger logger = LoggerFactory.getLogger(MessageDataProxy.class);

	protected Object obj;

	public MessageDataProxy(Object obj) {
		this.obj = obj;
	}
	
	@Override
	public abstract Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable ;
}
