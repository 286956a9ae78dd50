/*
 * Connects the manager with app id app to a ConnServer on a free port and registers two listeners
 * on message type 1. It then sends two messages that ask for an ack and one that does not. After
 * waiting, it unregisters and releases, having printed each acked id and each relayed message once
 * per listener.
 */
package com.pridator.connection.socket;

import com.pridator.service.connection.IMogoMsgAckListener;
import com.pridator.service.connection.IMogoOnMessageListener;
import com.pridator.service.connection.MsgBody;
import com.zhidao.ptech.connsvr.ConnServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What an app does with the library, against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class SocketManagerExample {

    static class Greeting {
        String text;

        Greeting(String text) {
            this.text = text;
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the OS pick a free port; the property is read when the connection is opened,
        // so it must be set before init.
        System.setProperty("connsvr.port", String.valueOf(new ConnServer(0).getPort()));
        SocketManager manager = SocketManager.getInstance(RuntimeEnvironment.getApplication());
        manager.init(RuntimeEnvironment.getApplication(), "app");
        // Both listeners share type 1, so every message the server relays back is printed twice,
        // once prefixed first and once second.
        for (String name : new String[]{"first", "second"}) {
            manager.registerOnMessageListener(1, new IMogoOnMessageListener<Greeting>() {
                @Override
                public Class<Greeting> target() {
                    return Greeting.class;
                }

                @Override
                public void onMsgReceived(Greeting msg) {
                    System.out.println(name + " listener received: " + msg.text);
                }
            });
        }
        IMogoMsgAckListener ackListener = msgId -> System.out.println("acked msgId " + msgId);
        manager.sendMsg(new MsgBody().msgType(1).ack(true).content(new Greeting("hello")), ackListener);
        // One msgId a millisecond
        Thread.sleep(2);
        manager.sendMsg(new MsgBody().msgType(1).ack(true).content(new Greeting("how are you")), ackListener);
        Thread.sleep(2);
        manager.sendMsg(new MsgBody().msgType(1).ack(false).content(new Greeting("no ack wanted")), null);
        // Gives the reader thread time to print the acks and relays before the listeners are
        // removed.
        Thread.sleep(1000);
        manager.unregisterOnMessageListener(1);
        manager.release();
    }
}
