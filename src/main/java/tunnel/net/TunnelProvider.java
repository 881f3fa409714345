package tunnel.net;

/**
 * Gives the tunnel line in use.
 */
public interface TunnelProvider {
    TunnelEndpoint getActiveTunnel();
}
