package com.lzy.okgo.cache;

/**
 * Stand-in for OkGo's cache mode (OkGo is not served by the registries): the one mode the app
 * sets. NO_CACHE makes a request skip every cache.
 */
public enum CacheMode {
    NO_CACHE
}
