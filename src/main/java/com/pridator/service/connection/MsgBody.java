/*
 * Describes one outgoing message, built by chaining setters, each of which returns the same
 * object. Its id is the creation time in milliseconds. The product line and header type are fixed,
 * with no setters.
 */
package com.pridator.service.connection;

/**
 * 发送消息体
 */
public class MsgBody {
    /**
     * 消息类型
     */
    private int mMsgType;
    /**
     * 生产线
     */
    private int mProductLine = 2;
    /**
     * 消息头类型
     */
    private int mHeaderType = 2049;
    /**
     * 消息是否需要返回确认
     */
    private boolean mAck = false;

    /**
     * 消息的唯一标识，使用本地创建消息的时间
     */
    private final long mMsgId = System.currentTimeMillis();

    /**
     * 消息内容
     */
    private Object mContent;

    /**
     * Returns this so that type, ack and content can be set in one chain.
     */
    public MsgBody msgType(int msgType) {
        mMsgType = msgType;
        return this;
    }

    public MsgBody ack(boolean ack) {
        mAck = ack;
        return this;
    }

    public MsgBody content(Object content) {
        mContent = content;
        return this;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public int getProductLine() {
        return mProductLine;
    }

    public int getHeaderType() {
        return mHeaderType;
    }

    public boolean isAck() {
        return mAck;
    }

    /**
     * Fixed when the object is constructed, so the same body sent twice keeps the same id.
     */
    public long getMsgId() {
        return mMsgId;
    }

    public Object getContent() {
        return mContent;
    }
}
