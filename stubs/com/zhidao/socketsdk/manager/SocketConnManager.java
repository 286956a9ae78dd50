// Socket SDK stand-in (see SocketConnManagerImpl).
package com.zhidao.socketsdk.manager;

public interface SocketConnManager {

    void addSocketMessageCallback(OnSocketReceiveCallback callback);

    void addSocketAckCallback(OnSocketAckCallback callback);

    void init(String appId);

    boolean isConnected();

    void sendPayload(int productLine, byte[] payload, int headerType, boolean ack, long msgId);
}
