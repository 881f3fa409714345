/*
 * Exercises the client's recovery paths against test servers on chosen ports: probe loss forcing a
 * reconnect, backoff against a stopped server, racing the other lines after a first failure,
 * giving up after ten failures and resuming in the foreground, and network changes with
 * misjudgment reports. setUp brings the network up, creates a resumed Activity so foreground and
 * background can be driven, and sets a handshake token. Failures are counted as ERROR state events
 * on the bus. Loop.advance moves the main looper clock to fire the client's timers, and tearDown
 * shuts the client down before the activity, the bus and every server opened.
 */
package com.nortanex.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nortanex.imclient.client.IMConfig;
import com.nortanex.imclient.event.ConnEvent;
import com.nortanex.imclient.event.TioState;
import com.nortanex.imclient.event.TioStateEvent;
import com.nortanex.imclient.model.ImLine;
import com.nortanex.imclient.quality.ConnIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ImServerStandIn;
import testsupport.BusLog;
import testsupport.Device;
import testsupport.Im;
import testsupport.Loop;
import tunnel.net.Handshake;

@RunWith(RobolectricTestRunner.class)
public class ImResilienceTest {

    private final List<ImServerStandIn> servers = new ArrayList<>();
    private final BusLog bus = new BusLog();
    private ImClient im;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        Device.network(true, false);
        // A resumed Activity puts the app in the foreground; the give-up test stops and restarts
        // it to trigger a reconnect.
        activity = Robolectric.buildActivity(Activity.class).setup();
        bus.register();
        im = ImClient.getInstance();
        im.setHandshake(new Handshake("t"));
    }

    @After
    public void tearDown() {
        Im.shutDown();
        activity.pause().stop().destroy();
        bus.unregister();
        servers.forEach(ImServerStandIn::close);
    }

    /**
     * Every server is kept in the list so tearDown closes it. Port 0 lets the system pick a free
     * port.
     */
    private ImServerStandIn server(int port) throws IOException {
        ImServerStandIn server = new ImServerStandIn(port);
        servers.add(server);
        return server;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void useLines(int... ports) {
        List<ImLine> lines = new ArrayList<>();
        for (int port : ports) {
            lines.add(new ImLine("127.0.0.1", port, false));
        }
        // The config takes the first port as its remote, and setLines hands over the full list.
        // The settle gives the client time to take the lines in before connect.
        im.setConfig(new IMConfig.Builder("127.0.0.1", ports[0]).setOpenSsl(false).build());
        im.setLines(lines);
        Loop.settle(20);
    }

    /**
     * Counts every ERROR event so far. awaitFailure waits for an exact count, so a failure that
     * comes too early or an extra one makes it time out.
     */
    private long errors() {
        return bus.of(TioStateEvent.class).stream().filter(e -> e.state == TioState.ERROR).count();
    }

    /** Waits for the n-th failure and for the client to schedule its retry. */
    private void awaitFailure(long n) {
        Loop.until("failure " + n, () -> errors() == n, 5000);
        // Settling after the failure lets the client schedule its retry before the test advances
        // the clock.
        Loop.settle(50);
    }

    @Test
    public void probesMeasureTheLinkAndTwoLostProbesForceAReconnect() throws Exception {
        ImServerStandIn server = server(0);
        useLines(server.port());
        im.connect();
        // The link counts as measured once a ConnEvent reports a non-negative round-trip time.
        Loop.until("rtt on the bus", () -> bus.last(ConnEvent.class) != null && bus.last(ConnEvent.class).rttMillis >= 0, 5000);
        ConnEvent up = im.getLinkStatus();
        assertEquals(ConnIndicator.Status.CONNECTED, up.status);
        assertEquals(ConnIndicator.Pill.RTT, up.pill);
        assertEquals(1, up.lineCount);
        server.await(599, 1000);

        // From here the server no longer answers 790 probes. The first loss, 5 s after the 10 s
        // probe, marks the link unstable and sends a retry probe; a second loss forces a reconnect
        // with a new 599. This matches LOST then DEAD in ConnRulesTest.
        server.setEchoProbes(false);
        Loop.advance(10_000);
        assertNotNull("the 10 s probe", server.await(790, 2000));
        Loop.advance(5_000);
        Loop.until("the retry probe", () -> bus.last(ConnEvent.class).unstable, 2000);
        assertNotNull(server.await(790, 2000));
        Loop.advance(5_000);
        assertNotNull("dead link reconnects", server.await(599, 5000));
    }

    @Test
    public void aStoppedServerIsRetriedWithBackoffUntilItIsBack() throws Exception {
        int port = freePort();
        useLines(port);
        im.connect();
        awaitFailure(1);
        Loop.advance(3000);
        awaitFailure(2);
        ImServerStandIn server = server(port);
        // The second delay is 6000 ms. At 5999 ms and after a 200 ms settle, no client has reached
        // the restarted server; one more millisecond lets the retry through.
        Loop.advance(5999);
        Loop.settle(200);
        assertEquals("the second delay is 6 s", 0, server.clientCount());
        Loop.advance(1);
        Loop.until("back", im::isHandshaking, 5000);
    }

    @Test
    public void theFirstFailureRacesTheOtherLines() throws Exception {
        ImServerStandIn live = server(0);
        List<ImLine> switched = Collections.synchronizedList(new ArrayList<>());
        im.setImLineSwitchListener(switched::add);
        // The first line is a dead port and the second is live. After the first failure the client
        // tries the other lines, ends on the live one, updates the config's remote port and tells
        // the switch listener about that line first.
        useLines(freePort(), live.port());
        im.connect();
        Loop.until("handshake on the live line", im::isHandshaking, 8000);
        assertEquals(live.port(), im.getConfig().getRemotePort());
        assertEquals(live.port(), switched.get(0).port);
    }

    @Test
    public void givesUpAfterTenFailuresAndComesBackInTheForeground() throws Exception {
        int port = freePort();
        List<String> troubles = Collections.synchronizedList(new ArrayList<>());
        im.setLinkTroubleListener(troubles::add);
        useLines(port);
        im.connect();
        // The one-line ladder from ReconnectBackoffTest. Advancing past the tenth delay brings an
        // eleventh failure, which is where the backoff gives up and the banner turns STOPPED.
        long[] delays = {3000, 6000, 12000, 24000, 30000, 30000, 30000, 30000, 30000, 30000};
        for (int i = 0; i < delays.length; i++) {
            awaitFailure(i + 1);
            Loop.advance(delays[i]);
        }
        Loop.until("gave up", () -> im.getLinkStatus().banner == ConnIndicator.Banner.STOPPED, 5000);
        assertEquals(9, troubles.size());
        // A further minute brings no more attempts: the error count stays at 11.
        Loop.advance(60_000);
        assertEquals(11, errors());

        server(port);
        // With the server back on the same port, going to the background and then the foreground
        // again makes the stopped client reconnect.
        activity.pause().stop();
        Loop.settle(50);
        activity.start().resume();
        Loop.until("reconnected in the foreground", im::isHandshaking, 5000);
    }

    @Test
    public void networkChangesReconnectAndAMisjudgedNetworkIsReportedOnceIn10Minutes() throws Exception {
        ImServerStandIn server = server(0);
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        im.setReportListener((title, detail) -> reports.add(title));
        useLines(server.port());
        im.connect();
        Loop.until("handshake", im::isHandshaking, 5000);

        // Losing the network with the callbacks told, while the server drops the link, must show
        // NO_NETWORK. Its return, also told, must bring a reconnect without any report.
        Device.network(false, true);
        server.dropClients();
        Loop.advance(300);
        Loop.until("no network", () -> im.getLinkStatus().status == ConnIndicator.Status.NO_NETWORK, 5000);
        Device.network(true, true);
        Loop.advance(300);
        Loop.until("reconnected after the network came back", im::isHandshaking, 5000);
        assertTrue(reports.isEmpty());

        // With no server to hand the client a handshake, only the system's word corrects the state.
        // The system has the network back only after the first foreground check (3 s after the drop)
        // found none, so a correction, whether by that check or by a failing reconnect's own check,
        // comes over 3 s after the network event and is a misjudgment.
        server.close();
        // Each round reports the loss to the callbacks and restores the network 3.3 s later
        // without telling them. The first two rounds fall within 10 minutes and the third comes 10
        // minutes later, so exactly two reports are expected, the first starting with the fixed
        // title prefix checked below.
        for (long wait : new long[]{0, 0, 10 * 60_000L}) {
            Loop.advance(wait);
            Device.network(false, true);
            Loop.advance(3300);
            Device.network(true, false);
            Loop.advance(3000);
        }
        Loop.until("two reports", () -> reports.size() >= 2, 5000);
        assertEquals(2, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("判成没网其实有网"));
    }
}
