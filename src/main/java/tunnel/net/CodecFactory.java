package tunnel.net;

import java.nio.ByteBuffer;

/**
 * Turns packets into frames and frames back into packets.
 */
public interface CodecFactory<P extends Packet> {

    /**
     * The whole frame for one packet, ready to write.
     */
    ByteBuffer encode(P packet);

    /**
     * Takes one frame from the start of the buffer (reading it past the frame) and returns its
     * packet, or returns null and leaves the buffer as it was while the frame is incomplete.
     */
    P decode(ByteBuffer buffer);
}
