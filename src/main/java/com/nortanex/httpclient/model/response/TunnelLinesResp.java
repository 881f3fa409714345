/*
 * Data of the tunnel lines reply: its list, null when absent.
 */
package com.nortanex.httpclient.model.response;

import java.util.List;

public class TunnelLinesResp {
    public List<TunnelLineResp> lines;
}
