package tunnel.net;

/**
 * Base of the MVP views.
 */
public interface BaseView {
}
