package org.zennoren.plugins.securityapp.mitre.service;

/**
 * Nothing in this build reads the cache, so it holds nothing.
 */
public class EventSourceProductCacheImpl implements EventSourceProductCache {
}
