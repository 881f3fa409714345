package com.nortanex.imclient.model.body;

/**
 * Push of all events (10006).
 */
public class AllEventPush {
}
