package tunnel.net;

/**
 * The codec as ResilientConnection names it.
 */
public interface MessageCodec<P extends Packet> extends CodecFactory<P> {
}
