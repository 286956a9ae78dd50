/*
 * Contract for the message manager: listeners are keyed by integer message type, either one or all
 * of a type can be removed, and sendMsg accepts an ack callback that may be null.
 */
package com.pridator.service.connection;

import android.content.Context;

public interface IMogoSocketManager {

    void init(Context context);

    void registerOnMessageListener(int msgType, IMogoOnMessageListener listener);

    void unregisterOnMessageListener(int msgType);

    void unregisterOnMessageListener(int msgType, IMogoOnMessageListener listener);

    void sendMsg(MsgBody item, IMogoMsgAckListener callback);

    byte[] objectToBytes(Object obj);

    void release();
}
