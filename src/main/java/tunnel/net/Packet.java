package tunnel.net;

/**
 * Anything the IM client sends or receives as one frame.
 */
public interface Packet {
}
