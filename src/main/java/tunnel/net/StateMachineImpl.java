/*
 * Holds one IMState, starting at DISCONNECTED; both methods lock the instance, so the compare and
 * set in moveTo happen as one step.
 */
package tunnel.net;

import com.nortanex.imclient.client.IMState;

public class StateMachineImpl implements StateMachine {

    private IMState state = IMState.DISCONNECTED;

    @Override
    public synchronized IMState getState() {
        return state;
    }

    @Override
    public synchronized boolean moveTo(IMState next) {
        if (state == next) {
            return false;
        }
        state = next;
        return true;
    }
}
