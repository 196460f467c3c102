/*
 * Converts message text to GBK bytes and back; both directions use the same charset, so they are
 * meant to be used together.
 */
package squirrel.wpcf.utils;

import java.io.UnsupportedEncodingException;

/**
 * 功能说明: 字节编码工具类<br>
 */
public class ByteEcodeUtil {
	
	public ByteEcodeUtil(){}
	
	
	
	public static byte[] ecodeBody(String obj) throws UnsupportedEncodingException{
		// A null obj throws NullPointerException here.
		return obj.getBytes("GBK");
	}
	
	
	/**
	 * 功能说明: 数据解码<br>
	 */
	public static String decodeBody(byte[] messageBody) throws UnsupportedEncodingException {
		return new String(messageBody, "GBK");
	}

	
}
