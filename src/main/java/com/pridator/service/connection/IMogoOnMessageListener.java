/*
 * Receives messages of one registered type, each decoded from its JSON content before delivery.
 */
package com.pridator.service.connection;

public interface IMogoOnMessageListener<T> {

    /**
     * 消息内容的 json 转成的类型
     */
    Class<T> target();

    void onMsgReceived(T msg);
}
