package tunnel.net;

/**
 * An IM packet read as its command and decoded body.
 */
public interface ImBodyPacket extends ImPacket {

    short getCommand();

    Object getBody();
}
