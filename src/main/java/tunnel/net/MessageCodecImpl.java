/*
 * Turns ImMessage packets into length-prefixed byte frames and back. encode builds a complete
 * frame in a fresh buffer, flipped so it is ready to read. decode reads at most one frame from the
 * caller's buffer; until a whole frame has arrived it returns null and leaves the buffer
 * untouched. Bodies go through the shared Gson instance, and the static command-to-class table
 * decides what type an incoming body becomes.
 */
package tunnel.net;

import com.google.gson.Gson;
import com.nortanex.imclient.model.body.AllEventPush;
import com.nortanex.imclient.model.body.HeartbeatProbe;
import com.nortanex.imclient.model.body.MsgTip;
import com.nortanex.imclient.model.body.wx.WxChatItemInfoResp;
import com.nortanex.imclient.model.body.wx.WxFocusNtf;
import com.nortanex.imclient.model.body.wx.WxFriendChatNtf;
import com.nortanex.imclient.model.body.wx.WxFriendErrorNtf;
import com.nortanex.imclient.model.body.wx.WxFriendMsgResp;
import com.nortanex.imclient.model.body.wx.WxGroupChatNtf;
import com.nortanex.imclient.model.body.wx.WxGroupMsgResp;
import com.nortanex.imclient.model.body.wx.WxGroupOperNtf;
import com.nortanex.imclient.model.body.wx.WxHandshakeResp;
import com.nortanex.imclient.model.body.wx.WxSessionOperReq;
import com.nortanex.imclient.model.body.wx.WxUpdateTokenReq;
import com.nortanex.imclient.model.body.wx.WxUpdateTokenResp;
import com.nortanex.imclient.model.body.wx.WxUserOperNtf;
import com.nortanex.imclient.model.body.wx.WxUserSysNtf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The IM wire format. A frame is a 4-byte length (of what follows), a 2-byte command and the body
 * as UTF-8 JSON (empty for no body). The body is read into the model class of its command; a
 * command with no model keeps its JSON text.
 */
public class MessageCodecImpl implements MessageCodec<ImMessage> {

    /**
     * Shared by every codec instance; Gson is thread-safe, so concurrent encode and decode calls
     * may use it.
     */
    private static final Gson gson = new Gson();
    /**
     * Filled once in the static block and only read afterwards. Keys are Short, which is why each
     * literal is cast: an int key would box to Integer and never match the short looked up in
     * decode.
     */
    private static final Map<Short, Class<?>> bodyTypes = new HashMap<>();

    static {
        bodyTypes.put((short) 16, MsgTip.class);
        bodyTypes.put((short) 600, WxHandshakeResp.class);
        bodyTypes.put((short) 603, WxFriendChatNtf.class);
        bodyTypes.put((short) 605, WxFriendMsgResp.class);
        bodyTypes.put((short) 607, WxGroupChatNtf.class);
        bodyTypes.put((short) 621, WxGroupMsgResp.class);
        bodyTypes.put((short) 700, WxUserOperNtf.class);
        bodyTypes.put((short) 701, WxFriendErrorNtf.class);
        bodyTypes.put((short) 709, WxChatItemInfoResp.class);
        bodyTypes.put((short) 710, WxSessionOperReq.class);
        bodyTypes.put((short) 738, WxUserSysNtf.class);
        bodyTypes.put((short) 750, WxGroupOperNtf.class);
        bodyTypes.put((short) 760, WxUpdateTokenReq.class);
        bodyTypes.put((short) 761, WxUpdateTokenResp.class);
        bodyTypes.put((short) 777, WxFocusNtf.class);
        bodyTypes.put((short) 790, HeartbeatProbe.class);
        bodyTypes.put((short) 10006, AllEventPush.class);
    }

    /**
     * A String body is sent as its own text, not JSON-quoted, and a null body gives an empty frame
     * body. Example: body "{}" is 2 bytes, so the length field is 4 and the whole frame is 8
     * bytes.
     */
    @Override
    public ByteBuffer encode(ImMessage packet) {
        Object body = packet.getBody();
        byte[] json = body == null ? new byte[0]
                : (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(4 + 2 + json.length);
        frame.putInt(2 + json.length).putShort(packet.getCommand()).put(json);
        // Without flip the position would sit at the end and the buffer would look empty to
        // whoever writes it out.
        frame.flip();
        return frame;
    }

    @Override
    public ImMessage decode(ByteBuffer buffer) {
        if (buffer.remaining() < 4) {
            return null;
        }
        // Absolute read: the position stays put, so a partial frame can be tried again when more
        // bytes arrive.
        int length = buffer.getInt(buffer.position());
        // Also rejects negative lengths; 2 is the command alone, as for a frame with no body.
        if (length < 2) {
            throw new IllegalArgumentException("bad frame length " + length);
        }
        // Example: a length of 4 needs 8 bytes, so with 7 remaining the method returns null.
        if (buffer.remaining() < 4 + length) {
            return null;
        }
        // Skips the length that was already peeked.
        buffer.getInt();
        short command = buffer.getShort();
        byte[] json = new byte[length - 2];
        buffer.get(json);
        String text = new String(json, StandardCharsets.UTF_8);
        Class<?> type = bodyTypes.get(command);
        // An empty body becomes null whatever the command. A command missing from bodyTypes keeps
        // the raw JSON text, and a String body sent for a mapped command comes back as that model
        // class.
        Object body = text.isEmpty() ? null : (type == null ? text : gson.fromJson(text, type));
        return new ImMessage(command, body);
    }
}
