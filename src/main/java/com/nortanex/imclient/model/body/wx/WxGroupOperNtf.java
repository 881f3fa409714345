package com.nortanex.imclient.model.body.wx;

/**
 * Group operation notice (750).
 */
public class WxGroupOperNtf {
}
