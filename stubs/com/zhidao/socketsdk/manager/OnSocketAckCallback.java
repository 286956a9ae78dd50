// Socket SDK stand-in (see SocketConnManagerImpl).
package com.zhidao.socketsdk.manager;

public interface OnSocketAckCallback {

    void onAck(byte[] header, byte[] msg);
}
