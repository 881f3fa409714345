package com.nortanex.imclient.model.body.wx;

/**
 * Follow notice (777).
 */
public class WxFocusNtf {
}
