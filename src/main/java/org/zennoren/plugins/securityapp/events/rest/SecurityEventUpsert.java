package org.zennoren.plugins.securityapp.events.rest;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * A saved security event, and whether the save created it.
 */
public record SecurityEventUpsert(SecurityEvent securityEvent,
                                  boolean upserted) {
}
