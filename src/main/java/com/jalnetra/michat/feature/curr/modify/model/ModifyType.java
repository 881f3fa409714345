package com.jalnetra.michat.feature.curr.modify.model;

/**
 * Kind of profile change, as ModifyContract names it.
 */
public enum ModifyType {
}
