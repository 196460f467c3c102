package com.winupon.base.wpcf;

/**
 * Stand-in for the maker's WPCF client callback (not served): a message that the server sent.
 */
public interface WpcfClientHandler {

    void receivedMessage(String messageId, int command, byte[] messageBody, byte appVersion);
}
