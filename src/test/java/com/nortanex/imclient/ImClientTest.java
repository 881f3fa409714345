/*
 * Drives the IM client end to end against a local test server under Robolectric. Each test starts
 * with a network that is up, a fresh server, a bus recorder and the singleton client pointed at
 * that server without TLS; tearDown shuts the client down before closing the server. The tests
 * cover three areas: the connect, handshake, session replay and token update flow; which commands
 * may be sent in each connection state and how callbacks see them; and how pushed server commands
 * become bus events and kick-out calls. Loop.until polls in real time while running the main
 * looper, and Loop.advance moves the looper clock so the client's backoff timers fire.
 */
package com.nortanex.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.nortanex.imclient.client.IMConfig;
import com.nortanex.imclient.client.IMState;
import com.nortanex.imclient.event.ImEventListener;
import com.nortanex.imclient.event.TioState;
import com.nortanex.imclient.event.TioStateEvent;
import com.nortanex.imclient.model.body.MsgTip;
import com.nortanex.imclient.model.body.wx.WxFriendChatNtf;
import com.nortanex.imclient.model.body.wx.WxFriendErrorNtf;
import com.nortanex.imclient.model.body.wx.WxHandshakeResp;
import com.nortanex.imclient.model.body.wx.WxSessionOperReq;
import com.nortanex.imclient.model.body.wx.WxUpdateTokenReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.ImServerStandIn;
import testsupport.BusLog;
import testsupport.Device;
import testsupport.Im;
import testsupport.Loop;
import tunnel.net.Handshake;
import tunnel.net.ImBodyPacket;
import tunnel.net.ImMessage;
import tunnel.net.MessageFactory;

@RunWith(RobolectricTestRunner.class)
public class ImClientTest {

    private ImServerStandIn server;
    private ImClient im;
    private final BusLog bus = new BusLog();

    @Before
    public void setUp() throws Exception {
        // Marks the network as up without calling the system network callbacks, so the client
        // starts out seeing a network and no network event.
        Device.network(true, false);
        server = new ImServerStandIn();
        bus.register();
        // The client is a singleton. Im.shutDown releases it in tearDown, and after that
        // getInstance hands out a new object, as the end of the first test checks.
        im = ImClient.getInstance();
        im.setConfig(new IMConfig.Builder("127.0.0.1", server.port()).setOpenSsl(false).build());
    }

    @After
    public void tearDown() {
        Im.shutDown();
        bus.unregister();
        server.close();
    }

    /**
     * The handshake token must be set before connect. isHandshaking is used as the sign that the
     * server accepted the handshake, with up to 5 s of real time to get there.
     */
    private void connectAndHandshake() {
        im.setHandshake(new Handshake("token-1"));
        im.connect();
        Loop.until("handshake", im::isHandshaking, 5000);
    }

    @Test
    public void connectsHandshakesReplaysSessionAndExchangesToken() throws Exception {
        connectAndHandshake();

        // 599 is the command that carries the handshake request: its body is a JSON string holding
        // the token set in connectAndHandshake.
        ImMessage hello = server.await(599, 2000);
        assertEquals("token-1", JsonParser.parseString((String) hello.getBody()).getAsJsonObject().get("token").getAsString());
        Loop.until("CONNECT on the bus", () -> bus.last(TioStateEvent.class) != null
                && bus.last(TioStateEvent.class).state == TioState.CONNECT, 2000);
        // indexOf compares positions in the recorded bus order, so the handshake response must be
        // posted before the CONNECT state event.
        assertTrue(bus.events.indexOf(bus.last(WxHandshakeResp.class)) < bus.events.indexOf(bus.last(TioStateEvent.class)));

        WxSessionOperReq oper = new WxSessionOperReq();
        oper.oper = "1";
        assertTrue(im.sendMessage(MessageFactory.newSessionOper(oper)));
        assertNotNull(server.await(710, 2000));

        // The server drops the link: the client comes back after the backoff and replays the session.
        server.dropClients();
        Loop.until("link lost", () -> bus.last(TioStateEvent.class).state == TioState.ERROR, 5000);
        // Settling first gives the client time to schedule its retry. Advancing 3000 ms then fires
        // the first one-line backoff delay, which ReconnectBackoffTest shows as 3000 ms.
        Loop.settle(50);
        Loop.advance(3000);
        Loop.until("new handshake", im::isHandshaking, 5000);
        // After reconnecting, the client resends the last session operation ("1") on its own.
        assertEquals("1", ((WxSessionOperReq) server.await(710, 2000).getBody()).oper);

        im.updateToken("token-2");
        // The 760 request carries both the new token and the one used at handshake.
        WxUpdateTokenReq update = (WxUpdateTokenReq) server.await(760, 2000).getBody();
        assertEquals("token-2", update.newToken);
        assertEquals("token-1", update.oldToken);

        im.disconnect();
        Loop.until("disconnected", () -> bus.last(TioStateEvent.class).state == TioState.DISCONNECT, 2000);
        assertEquals(IMState.DISCONNECTED, im.getState());
        // Runs any timers left over from the disconnect, so none of them fire during the next
        // connect.
        Loop.advance(5000);

        // Released while connected: the link closes, the client's threads end, and its last events
        // and timers find it disconnected.
        connectAndHandshake();
        // Release while connected must close the socket and end the threads named im-callback and
        // im-timer. The later advance checks that leftover timers run without effect.
        im.release();
        Loop.until("link closed", () -> server.clientCount() == 0, 2000);
        Loop.until("threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("im-callback") || t.getName().equals("im-timer")), 2000);
        Loop.advance(5000);
        assertNotSame(im, ImClient.getInstance());
    }

    @Test
    public void sendRulesAndCallbacks() throws Exception {
        // A null message is refused before any state check.
        assertFalse(im.sendMessage((ImMessage) null));

        // Not connected: refused, and a 602 starts a connect.
        assertFalse(im.sendMessage(MessageFactory.newMessage(null, (short) 605)));
        // 605 is refused and, unlike 602, does not start a connect: the state is still
        // DISCONNECTED after 100 ms.
        Loop.settle(100);
        assertEquals(IMState.DISCONNECTED, im.getState());
        assertFalse(im.sendMessage(MessageFactory.newMessage(null, (short) 602)));
        Loop.until("connected", im::isConnected, 5000);

        // Connected without a handshake: only 599 goes out. A callback that removes itself on its
        // first event leaves the others in that pass their call.
        List<Short> sent = Collections.synchronizedList(new ArrayList<>());
        ImEventListener callback = new RecordingCallback(sent);
        // This listener is added first and removes itself during the ack dispatch. The recording
        // callback added after it must still receive the 599 ack in that same pass.
        im.addCallback(new ImEventListener() {
            @Override
            public void onAckMessage(ImBodyPacket message) {
                im.removeCallback(this);
            }
        });
        im.addCallback(callback);
        assertFalse(im.sendMessage(MessageFactory.newMessage(null, (short) 603)));
        assertTrue(im.sendMessage(MessageFactory.newMessage(Collections.singletonMap("token", "t"), (short) 599)));
        Loop.until("599 sent", () -> sent.contains((short) 599), 2000);
        assertFalse(sent.contains((short) 603));

        Loop.until("handshake", im::isHandshaking, 2000);
        // Once the callback is removed, 603 reaches the server, but the 100 ms settle shows no
        // late ack arriving on the removed callback.
        im.removeCallback(callback);
        assertTrue(im.sendMessage(MessageFactory.newMessage(null, (short) 603)));
        assertNotNull(server.await(603, 2000));
        Loop.settle(100);
        assertFalse(sent.contains((short) 603));
    }

    @Test
    public void noticesReachTheBusAndKickOutReachesItsListener() throws Exception {
        List<String> kicks = Collections.synchronizedList(new ArrayList<>());
        // The listener gets the message and the kick flag; a missing message shows up as "null".
        im.setKickOutListener((msg, flag) -> kicks.add(msg + "/" + flag));
        connectAndHandshake();

        int[] commands = {603, 605, 607, 621, 700, 709, 738, 750, 777, 10006};
        for (int command : commands) {
            server.push(command, Collections.singletonMap("x", command));
        }
        Map<String, Object> kick = new java.util.HashMap<>();
        kick.put("code", 1);
        kick.put("msg", "elsewhere");
        kick.put("kickFlag", true);
        // A 701 push with message "elsewhere" and kickFlag true yields the first kick-out,
        // "elsewhere/true".
        server.push(701, kick);
        // Together with the 701 push, the two 16 pushes (codes 1 and 2) must produce two kick-outs
        // and two MsgTip events in total. The second kick-out has no message and a false flag.
        server.push(16, Collections.singletonMap("code", 1));
        server.push(16, Collections.singletonMap("code", 2));

        Loop.until("kick-outs and tips", () -> kicks.size() == 2 && bus.of(MsgTip.class).size() == 2, 3000);
        assertEquals("elsewhere/true", kicks.get(0));
        assertEquals("null/false", kicks.get(1));
        assertNotNull(bus.last(WxFriendErrorNtf.class));
        assertNotNull(bus.last(WxFriendChatNtf.class));
        String[] types = {"WxFriendChatNtf", "WxFriendMsgResp", "WxGroupChatNtf", "WxGroupMsgResp", "WxUserOperNtf",
                "WxChatItemInfoResp", "WxUserSysNtf", "WxGroupOperNtf", "WxFocusNtf", "AllEventPush"};
        for (String type : types) {
            assertTrue(type, bus.events.stream().anyMatch(e -> e.getClass().getSimpleName().equals(type)));
        }
    }

    /** Records what the app's listener acknowledges as sent; a send failure would be a timeout. */
    private static final class RecordingCallback extends ImEventListener {
        /**
         * Shared with the test thread, which polls it while acks arrive on the client's threads;
         * it is a synchronized list.
         */
        private final List<Short> sent;

        RecordingCallback(List<Short> sent) {
            this.sent = sent;
        }

        @Override
        public void onAckMessage(ImBodyPacket message) {
            sent.add(message.getCommand());
        }

        @Override
        public void onTimeoutMessage(ImBodyPacket message) {
            // A timeout is stored as the negated command, so one list keeps acks and timeouts
            // apart: a timed-out 599 is stored as -599 and never satisfies contains(599).
            sent.add((short) -message.getCommand());
        }
    }
}
