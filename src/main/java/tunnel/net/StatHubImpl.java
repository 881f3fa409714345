/*
 * Implements StatHub with no fields and no methods of its own.
 */
package tunnel.net;

public class StatHubImpl implements StatHub {
}
