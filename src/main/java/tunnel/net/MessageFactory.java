package tunnel.net;

import com.nortanex.imclient.model.body.HeartbeatProbe;
import com.nortanex.imclient.model.body.wx.WxSessionOperReq;

/**
 * Builds the IM packets the client sends.
 */
public final class MessageFactory {

    /**
     * The heartbeat: command 1 with no body.
     */
    public static final short HEARTBEAT = 1;

    private MessageFactory() {
    }

    public static ImMessage newMessage() {
        return new ImMessage(HEARTBEAT, null);
    }

    public static ImMessage newMessage(Object body, short command) {
        return new ImMessage(command, body);
    }

    public static ImMessage newSessionOper(WxSessionOperReq oper) {
        return new ImMessage((short) 710, oper);
    }

    /**
     * A quality probe (790); the server echoes it with the same t.
     */
    public static ImMessage newProbe(long t) {
        return new ImMessage((short) 790, new HeartbeatProbe(t));
    }
}
