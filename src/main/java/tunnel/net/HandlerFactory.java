package tunnel.net;

/**
 * The outgoing queue: send() puts packets in, the forwarder's writer takes them out in order.
 */
public interface HandlerFactory<P extends Packet> {

    boolean offer(P packet);

    /**
     * Waits for the next packet.
     */
    P take() throws InterruptedException;

    /**
     * Drops what is still waiting and returns it.
     */
    java.util.List<P> drain();
}
