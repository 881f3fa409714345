package com.nortanex.httpclient.model.response;

/**
 * One tunnel line: a WebSocket URL, its bearer token and its weight in the race.
 */
public class TunnelLineResp {
    public int id;
    public String name;
    public String tunnelUrl;
    public String token;
    public int weight;
}
