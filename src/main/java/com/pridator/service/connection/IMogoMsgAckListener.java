/*
 * Called with a message's id when the server acknowledges that message.
 */
package com.pridator.service.connection;

public interface IMogoMsgAckListener {

    void onAck(long msgId);
}
