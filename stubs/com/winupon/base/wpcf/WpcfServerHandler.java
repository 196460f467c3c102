package com.winupon.base.wpcf;

import org.apache.mina.core.session.IoSession;

/**
 * Stand-in for the maker's WPCF server callback (not served): what WpcfServer hands to the program.
 */
public interface WpcfServerHandler {

    String getUserPassword(String userName, byte[] extendedInformation);

    /** a terminal logs in with its user name and token; false refuses it */
    boolean verifyToken(String userName, String token, byte[] extendedInformation);

    /** a message from a logged-in terminal, under its user name */
    void receivedMessage(IoSession session, String fromUser, String messageId, int command, byte[] messageBody,
            byte appVersion);

    void messageResponsed(String fromUser, String messageId, int command, byte[] messageBody, byte appVersion);

    /** a logged-in terminal's session is closed */
    void onUserSessionClosed(String userId);
}
