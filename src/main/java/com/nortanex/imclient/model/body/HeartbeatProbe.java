package com.nortanex.imclient.model.body;

/**
 * Body of the 790 quality probe; the server echoes t back.
 */
public class HeartbeatProbe {

    public long t;

    public HeartbeatProbe(long t) {
        this.t = t;
    }
}
