package tunnel.net;

import com.nortanex.imclient.client.IMState;

/**
 * The connection state of one client.
 */
public interface StateMachine {

    IMState getState();

    /**
     * Moves to the given state; false when the machine is already in it.
     */
    boolean moveTo(IMState state);
}
