/*
 * Thrown when an archived investigation would be changed. As a BadRequestException it reaches the
 * client as HTTP 400, with the investigation's name in the message.
 */
package org.zennoren.plugins.securityapp.investigations;

import jakarta.ws.rs.BadRequestException;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * An archived investigation refuses changes and deletes.
 */
public class ArchivedInvestigationException extends BadRequestException {
    public ArchivedInvestigationException(String name) {
        super(f("Investigation '%s' is archived and cannot be changed.", name));
    }
}
