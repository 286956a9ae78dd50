// Socket SDK stand-in (see SocketConnManagerImpl).
package com.zhidao.socketsdk.manager;

public interface OnSocketReceiveCallback {

    void onMessageReceived(byte[] data);

    void onMessageReceived(byte[] data, long msgId);
}
