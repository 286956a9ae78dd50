/*
 * Runs the socket manager against a live ConnServer, and for incoming traffic calls its
 * onMessageReceived and onAck directly. It checks that the manager connects only once it has an
 * app id, that JSON sends are acked once and reach every listener of their type, that repeated ids
 * are dropped, that listeners can be removed, and that a new manager follows release. setUp points
 * a server on a free port at getInstance, and tearDown releases, so each test gets a new manager.
 */
package com.pridator.connection.socket;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.pridator.connection.socket.SocketManagerExample.Greeting;
import com.pridator.service.connection.IMogoOnMessageListener;
import com.pridator.service.connection.MsgBody;
import com.zhidao.ptech.connsvr.ConnServer;
import com.zhidao.ptech.connsvr.protocol.MogoConnsvr.Header;
import com.zhidao.ptech.connsvr.protocol.MogoConnsvr.Payload;
import com.zhidao.socketsdk.manager.SocketConnManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    private static final int TYPE = 7;
    /**
     * A Payload of type TYPE wrapping the JSON of a Greeting with text hi, the bytes
     * onMessageReceived decodes.
     */
    private static final byte[] PAYLOAD = Payload.newBuilder().setMsgType(TYPE)
            .setPayload(ByteString.copyFromUtf8("{\"text\":\"hi\"}")).build().toByteArray();

    /**
     * The listener is also the list it records into; being a CopyOnWriteArrayList, it lets the
     * socket reader thread add while the test polls.
     */
    static class Recorder extends CopyOnWriteArrayList<Greeting> implements IMogoOnMessageListener<Greeting> {
        @Override
        public Class<Greeting> target() {
            return Greeting.class;
        }

        @Override
        public void onMsgReceived(Greeting msg) {
            add(msg);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final MsgBody body = new MsgBody().msgType(TYPE).ack(true).content(new Greeting("hi"));
    private ConnServer server;
    private SocketManager manager;

    @Before
    public void setUp() throws Exception {
        server = new ConnServer(0);
        System.setProperty("connsvr.port", String.valueOf(server.getPort()));
        manager = SocketManager.getInstance(context);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    @Test
    public void connectsOnlyWithAppIdAndSendsNothingUntilThen() throws Exception {
        // Nothing listens on port 0.
        System.setProperty("connsvr.port", "0");
        // Connecting to port 0 fails, so the SDK stays disconnected and the send below is refused
        // and logged.
        manager.init(context, "app");
        ShadowLog.clear();
        manager.sendMsg(body, null);
        assertEquals("sendMsg error, connect is lost.", ShadowLog.getLogsForTag("SocketManager").get(1).msg);

        System.setProperty("connsvr.port", String.valueOf(server.getPort()));
        manager.init(context);
        assertFalse(SocketConnManagerImpl.getInstance(context).isConnected());
        manager.init(context, "app");
        assertTrue(SocketConnManagerImpl.getInstance(context).isConnected());
    }

    @Test
    public void sendsJsonThatIsAckedOnceAndDecodedOnceForEveryListenerOfType() throws Exception {
        List<Long> acks = new CopyOnWriteArrayList<>();
        Recorder second = new Recorder();
        manager.init(context, "app");
        manager.registerOnMessageListener(TYPE, recorder);
        manager.registerOnMessageListener(TYPE, second);
        manager.sendMsg(body, acks::add);
        // The server acks before it relays.
        waitFor(second);
        // waitFor saw the relay, so the server's earlier ack was already handled; replaying the
        // same header still leaves one id in acks, so each id is acked once.
        manager.onAck(Header.newBuilder().setMsgId(body.getMsgId()).build().toByteArray(), null);
        assertEquals(Collections.singletonList(body.getMsgId()), acks);
        // The ack echoes the header sent.
        assertTrue(ShadowLog.getLogsForTag("SocketManager").stream().anyMatch(log -> log.msg.equals(
                "send message success: msgType = 2049, appId = app, productLine = 2")));
        assertEquals("hi", recorder.get(0).text);
        // The same object in both lists shows the JSON was decoded once per message, not once per
        // listener.
        assertSame(recorder.get(0), second.get(0));
    }

    @Test
    public void dropsRepeatedIdsAmongTheLast64OfListenedTypesButNeverIdZero() {
        // No listener of TYPE is registered yet, so this id 1 is not remembered and id 1 in the
        // loop is still delivered.
        manager.onMessageReceived(PAYLOAD, 1);
        manager.registerOnMessageListener(TYPE, recorder);
        manager.onMessageReceived(new byte[]{(byte) 0xFF}, 1);
        for (long id = 1; id <= 65; id++) {
            manager.onMessageReceived(PAYLOAD, id);
        }
        manager.onMessageReceived(PAYLOAD, 65);
        manager.onMessageReceived(PAYLOAD, 2);
        // 65 are delivered; the repeats of 65 and 2 are dropped, since the last 64 ids are 2 to
        // 65.
        assertEquals(65, recorder.size());
        // The 65th id pushed out the first.
        manager.onMessageReceived(PAYLOAD, 1);
        // The overload without an id is never dropped: both calls count, 66 + 2 = 68.
        manager.onMessageReceived(PAYLOAD);
        manager.onMessageReceived(PAYLOAD);
        assertEquals(68, recorder.size());
    }

    @Test
    public void unregisterOneListenerEvenDuringDeliveryOrEveryListenerOfType() {
        Recorder second = new Recorder();
        manager.registerOnMessageListener(TYPE, recorder);
        manager.registerOnMessageListener(TYPE, second);
        manager.unregisterOnMessageListener(TYPE, recorder);
        // This listener removes itself from inside onMsgReceived; the delivery still completes and
        // second gets its one message.
        manager.registerOnMessageListener(TYPE, new Recorder() {
            @Override
            public void onMsgReceived(Greeting msg) {
                manager.unregisterOnMessageListener(TYPE, this);
            }
        });
        manager.onMessageReceived(PAYLOAD);
        // The one-argument form removes every listener of TYPE, so the next message reaches none.
        manager.unregisterOnMessageListener(TYPE);
        manager.onMessageReceived(PAYLOAD);
        assertEquals(0, recorder.size());
        assertEquals(1, second.size());
    }

    @Test
    public void afterReleaseAFreshManagerStillReceives() throws Exception {
        Recorder old = new Recorder();
        manager.registerOnMessageListener(TYPE, old);
        manager.release();
        // The released manager's listeners are gone: old still holds nothing at the end.
        manager.onMessageReceived(PAYLOAD);
        // After release, getInstance returns a new manager; assigning it inside the assert lets
        // tearDown release the new one.
        assertNotSame(manager, manager = SocketManager.getInstance(context));
        manager.init(context, "app");
        manager.registerOnMessageListener(TYPE, recorder);
        // The server relays the send back to its sender, so recorder receiving it shows the new
        // manager's listener is wired up.
        manager.sendMsg(body, null);
        waitFor(recorder);
        assertEquals(0, old.size());
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, then asserts that exactly one message arrived.
     */
    private static void waitFor(List<?> received) throws InterruptedException {
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, received.size());
    }
}
