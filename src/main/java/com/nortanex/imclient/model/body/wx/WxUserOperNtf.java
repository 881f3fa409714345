package com.nortanex.imclient.model.body.wx;

/**
 * User operation notice (700).
 */
public class WxUserOperNtf {
}
