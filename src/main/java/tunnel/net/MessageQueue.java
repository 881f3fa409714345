package tunnel.net;

/**
 * The outgoing queue as ResilientConnection names it.
 */
public interface MessageQueue<P extends Packet> extends HandlerFactory<P> {
}
