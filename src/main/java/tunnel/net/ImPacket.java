package tunnel.net;

/**
 * A packet of the IM protocol, the type that ImEventListener is registered for.
 */
public interface ImPacket extends Packet {
}
