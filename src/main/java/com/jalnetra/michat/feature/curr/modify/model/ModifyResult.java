package com.jalnetra.michat.feature.curr.modify.model;

/**
 * Result of a profile change, as ModifyContract names it.
 */
public class ModifyResult {
}
