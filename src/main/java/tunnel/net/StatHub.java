package tunnel.net;

/**
 * The client's statistics hub, created on first use by ResilientConnection.getStatHub.
 */
public interface StatHub {
}
