/*
 * Sends and receives JSON messages over a socket SDK, with each message wrapped in a protobuf
 * Payload that carries an integer message type. Incoming payloads are parsed, dropped if their id
 * is among the most recent 64, then decoded from JSON and passed to every listener registered for
 * that type. Outgoing MsgBody items are converted to JSON, wrapped and sent. Their ack callbacks
 * are kept by message id until the SDK reports the matching ack header. One shared instance is
 * created lazily and registers itself with the SDK as both message and ack callback.
 */
package com.pridator.connection.socket;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pridator.service.connection.IMogoMsgAckListener;
import com.pridator.service.connection.IMogoOnMessageListener;
import com.pridator.service.connection.IMogoSocketManager;
import com.pridator.service.connection.MsgBody;
import com.pridator.utils.logger.Logger;
import com.pridator.utils.network.utils.GsonUtil;
import com.zhidao.ptech.connsvr.protocol.MogoConnsvr;
import com.zhidao.socketsdk.manager.OnSocketAckCallback;
import com.zhidao.socketsdk.manager.OnSocketReceiveCallback;
import com.zhidao.socketsdk.manager.SocketConnManager;
import com.zhidao.socketsdk.manager.SocketConnManagerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketManager implements IMogoSocketManager, OnSocketReceiveCallback, OnSocketAckCallback {

    private static final String TAG = "SocketManager";

    /**
     * Volatile so that the double-checked locking in getInstance never exposes a partly built
     * instance to another thread.
     */
    private static volatile SocketManager sInstance;

    private SocketManager(Context context) {
        this.mSocketConnManager = SocketConnManagerImpl.getInstance(context);
        mSocketConnManager.addSocketMessageCallback(this);
        mSocketConnManager.addSocketAckCallback(this);
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it until
     * release clears the instance.
     */
    public static SocketManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SocketManager.class) {
                if (sInstance == null) {
                    sInstance = new SocketManager(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void init(Context context) {

    }

    /**
     * Each list is a CopyOnWriteArrayList, so registering or removing listeners while a message is
     * being delivered does not disturb the loop in onMessageReceived.
     */
    private Map<Integer, List<IMogoOnMessageListener>> mListeners = new ConcurrentHashMap<>();
    /**
     * An entry lives from sendMsg until onAck removes it for the same msgId.
     */
    private Map<Long, IMogoMsgAckListener> mAckListeners = new ConcurrentHashMap<>();

    private SocketConnManager mSocketConnManager;

    /**
     * This overload forwards the appId to the SDK; init(Context) does nothing.
     */
    public void init(Context context, String appId) {
        if (mSocketConnManager != null) {
            mSocketConnManager.init(appId);
        }
    }

    @Override
    public void onMessageReceived(byte[] data) {
        // A msgId of 0 skips both the duplicate check and the id cache.
        onMessageReceived(data, 0);
    }

    /**
     * Passed to sendPayload as the product line and the header type of every outgoing message.
     */
    public static final int MSG_PRODUCT_LINE = 2;
    private static final int MSG_HEADER_TYPE = 2049;

    @Override
    public void onMessageReceived(byte[] data, long msgId) {
        try {
            MogoConnsvr.Payload payload = MogoConnsvr.Payload.parseFrom(data);
            int msgType = payload.getMsgType();
            Logger.d(TAG, "received msg type = %d", msgType);
            // A type with no registered listeners is dropped before any JSON decoding.
            List<IMogoOnMessageListener> listeners = mListeners.get(msgType);
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            Iterator<IMogoOnMessageListener> iterator = listeners.iterator();
            // The duplicate check comes after the listener lookup, so ids of messages nobody
            // listens to are never cached.
            if (msgId != 0) {
                // 存在相同消息，终止他的接收及处理
                if (mReceivedMsgId.contains(msgId)) {
                    return;
                }
                cacheLastReceivedMsgId(msgId);
            }

            // The JSON is decoded only once, using the target type of the first listener. The same
            // object is then given to every listener of that type.
            Object object = null;
            // 遍历所有监听器
            while (iterator.hasNext()) {
                IMogoOnMessageListener listener = iterator.next();

                // 将json转为对象，传入客户端
                if (object == null) {
                    object = GsonUtil.objectFromJson(payload.getPayload().toStringUtf8(), listener.target());
                }

                if (listener != null) {
                    Logger.d(TAG, "received msgId = %s, content = %s", msgId, payload.getPayload().toStringUtf8());
                    listener.onMsgReceived(object);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.e(TAG, e, "parse msg error.");
        }
    }

    public static final int MAX_CAP = 64;
    /**
     * Ring of recent message ids; mCurrentIndex counts every id ever cached and picks the slot to
     * overwrite once the list is full.
     */
    private ArrayList<Long> mReceivedMsgId = new ArrayList<>(MAX_CAP);
    private int mCurrentIndex = 0;

    private void cacheLastReceivedMsgId(long msgId) {
        if (msgId == 0) {
            return;
        }

        synchronized (this) {
            // 环形缓存，最多保留 MAX_CAP 个最近收到的消息 id
            if (mReceivedMsgId.size() < MAX_CAP) {
                mReceivedMsgId.add(msgId);
            } else {
                // With 64 ids cached, mCurrentIndex is 64, so the 65th id overwrites slot 0 and
                // the 66th overwrites slot 1, replacing the oldest first.
                mReceivedMsgId.set(mCurrentIndex % MAX_CAP, msgId);
            }
            mCurrentIndex++;
        }
    }

    @Override
    public void onAck(byte[] header, byte[] msg) {
        // 解析Header内容
        try {
            MogoConnsvr.Header headerData = MogoConnsvr.Header.parseFrom(header);
            int headerType = headerData.getMsgType();
            String appId = headerData.getAppId();
            int productLine = headerData.getProductLine();
            long msgId = headerData.getMsgId();
            // remove ack listener.
            IMogoMsgAckListener listener = mAckListeners.remove(msgId);
            if (listener != null) {
                listener.onAck(msgId);
            }
            Logger.d(TAG, "send message success: msgType = %d, appId = %s, productLine = %d", headerType, appId,
                    productLine);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerOnMessageListener(int msgType, IMogoOnMessageListener listener) {
        // An existing type is only warned about; the new listener is still appended, so one type
        // can have several listeners.
        if (mListeners.containsKey(msgType)) {
            Logger.w(TAG, "msgType %d is exist.", msgType);
        }

        mListeners.computeIfAbsent(msgType, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void unregisterOnMessageListener(int msgType) {
        // Drops every listener for the type at once.
        mListeners.remove(msgType);
    }

    @Override
    public void unregisterOnMessageListener(int msgType, IMogoOnMessageListener listener) {
        if (listener == null) {
            return;
        }

        if (!mListeners.containsKey(msgType)) {
            return;
        }

        List<IMogoOnMessageListener> listeners = mListeners.get(msgType);
        if (listeners != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void sendMsg(MsgBody item, IMogoMsgAckListener callback) {
        Logger.d(TAG, "sendMsg.");
        if (mSocketConnManager == null) {
            Logger.e(TAG, "sendMsg error, client is null.");
            return;
        }
        if (!mSocketConnManager.isConnected()) {
            Logger.e(TAG, "sendMsg error, connect is lost.");
            return;
        }
        Logger.d(TAG, "isConnected.");
        // ConcurrentHashMap 不允许 null 值
        if (callback != null && item.isAck()) {
            mAckListeners.put(item.getMsgId(), callback);
        }
        // The content becomes JSON bytes, which are wrapped in a Payload with the message type.
        // The message id from MsgBody travels in the SDK call, not inside the payload.
        byte[] payload = convertToPBBytes(item.getMsgType(), objectToBytes(item.getContent()));
        mSocketConnManager.sendPayload(MSG_PRODUCT_LINE, payload, MSG_HEADER_TYPE, item.isAck(), item.getMsgId());
    }

    @Override
    public byte[] objectToBytes(Object obj) {
        String json = GsonUtil.jsonFromObject(obj);
        return json.getBytes();
    }

    private byte[] convertToPBBytes(int type, byte[] content) {
        MogoConnsvr.Payload data = MogoConnsvr.Payload.newBuilder().setMsgType(type).setPayload(ByteString.copyFrom(content)).build();
        return data.toByteArray();
    }

    @Override
    public synchronized void release() {
        // Ack listeners are left in place. Clearing the instance makes the next getInstance build
        // a new manager that registers its callbacks again.
        mListeners.clear();
        sInstance = null;
    }

}
