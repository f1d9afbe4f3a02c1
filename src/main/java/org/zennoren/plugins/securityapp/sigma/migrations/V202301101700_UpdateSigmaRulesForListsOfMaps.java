/*
 * Reparses every stored Sigma rule from its kept source text with the current parser and saves the
 * result over the old document; rules the parser rejects are logged and left as they were.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;

import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;

/**
 * Parses each stored rule's source again, so that detections holding lists of maps are stored as parsed today.
 */
public class V202301101700_UpdateSigmaRulesForListsOfMaps extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V202301101700_UpdateSigmaRulesForListsOfMaps.class);

    private final DBSigmaRuleService dbSigmaRuleService;
    private final SigmaRuleParser sigmaRuleParser;

    @Inject
    public V202301101700_UpdateSigmaRulesForListsOfMaps(DBSigmaRuleService dbSigmaRuleService, SigmaRuleParser sigmaRuleParser) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.sigmaRuleParser = sigmaRuleParser;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-01-10T17:00:00Z");
    }

    @Override
    public void upgrade() {
        // toList reads all rules before the first save, so no replacement happens while the read
        // cursor is still open.
        dbSigmaRuleService.streamAll().toList().forEach(rule -> {
            try {
                // toBuilder keeps every other field, and build takes the title from the new parsed
                // rule, so the top-level title is refreshed too. The id is set, so save replaces
                // the existing document.
                final SigmaRuleDto updated = rule.toBuilder()
                        .parsedRule(sigmaRuleParser.parse(new ByteArrayInputStream(rule.ruleSource().getBytes(StandardCharsets.UTF_8))))
                        .build();
                dbSigmaRuleService.save(updated);
            } catch (SigmaRuleParsingException e) {
                LOG.warn("Sigma rule [{}] could not be parsed again: {}", rule.id(), e.getMessage());
            }
        });
    }
}
