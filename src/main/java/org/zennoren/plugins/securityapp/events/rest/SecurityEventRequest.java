package org.zennoren.plugins.securityapp.events.rest;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The triage state that opening or updating a security event gives it.
 */
public interface SecurityEventRequest {
    SecurityEvent.Status status();

    String owner();

    String notes();
}
