// Socket SDK stand-in: a small working replacement over TCP to the connection server stand-in ConnServer,
// at the system properties connsvr.host and connsvr.port.
package com.zhidao.socketsdk.manager;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.zhidao.ptech.connsvr.ConnServer;
import com.zhidao.ptech.connsvr.protocol.MogoConnsvr.Frame;
import com.zhidao.ptech.connsvr.protocol.MogoConnsvr.Header;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SocketConnManagerImpl implements SocketConnManager {

    private static final String TAG = "SocketConnManager";

    private static SocketConnManagerImpl sInstance;

    private final List<OnSocketReceiveCallback> mReceiveCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnSocketAckCallback> mAckCallbacks = new CopyOnWriteArrayList<>();
    private String mAppId;
    private volatile Socket mSocket;

    public static synchronized SocketConnManagerImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SocketConnManagerImpl();
        }
        return sInstance;
    }

    @Override
    public void addSocketMessageCallback(OnSocketReceiveCallback callback) {
        mReceiveCallbacks.add(callback);
    }

    @Override
    public void addSocketAckCallback(OnSocketAckCallback callback) {
        mAckCallbacks.add(callback);
    }

    @Override
    public synchronized void init(String appId) {
        mAppId = appId;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
            Socket socket = new Socket(System.getProperty("connsvr.host", "localhost"),
                    Integer.getInteger("connsvr.port", 9000));
            mSocket = socket;
            new Thread(() -> read(socket)).start();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean isConnected() {
        return mSocket != null && !mSocket.isClosed();
    }

    @Override
    public synchronized void sendPayload(int productLine, byte[] payload, int headerType, boolean ack, long msgId) {
        Header header = Header.newBuilder().setMsgType(headerType).setAppId(mAppId).setProductLine(productLine)
                .setMsgId(msgId).setAck(ack).build();
        try {
            ConnServer.write(mSocket.getOutputStream(),
                    Frame.newBuilder().setHeader(header).setBody(ByteString.copyFrom(payload)).build());
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket) {
            Frame frame;
            while ((frame = Frame.parseDelimitedFrom(s.getInputStream())) != null) {
                byte[] header = frame.getHeader().toByteArray();
                byte[] body = frame.getBody().toByteArray();
                long msgId = frame.getHeader().getMsgId();
                if (frame.getAcked()) {
                    each(mAckCallbacks, callback -> callback.onAck(header, body));
                } else {
                    each(mReceiveCallbacks, callback -> callback.onMessageReceived(body, msgId));
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    // A callback that throws must not end the reader.
    private static <T> void each(List<T> callbacks, Consumer<T> call) {
        for (T callback : callbacks) {
            try {
                call.accept(callback);
            } catch (RuntimeException e) {
                Log.w(TAG, e);
            }
        }
    }
}
