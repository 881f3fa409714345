package tunnel.net;

/**
 * Told when the server ends this session: 701 with KICK_OUT, or 16 with code 1.
 */
public interface KickOutListener {
    void onKickOut(String msg, boolean kickFlag);
}
