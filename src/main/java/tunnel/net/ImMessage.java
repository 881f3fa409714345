package tunnel.net;

/**
 * The one packet object of the IM client: ResilientConnection reads it by code, ImEventListener by
 * command. The body is the model that MessageCodecImpl maps the command to.
 */
public class ImMessage implements ImBodyPacket {

    private final short command;
    private final Object body;

    public ImMessage(short command, Object body) {
        this.command = command;
        this.body = body;
    }

    public short getCode() {
        return command;
    }

    @Override
    public short getCommand() {
        return command;
    }

    @Override
    public Object getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "ImMessage{" + command + ", " + body + '}';
    }
}
