package org.zennoren.plugins.securityapp.sigma;

import jakarta.inject.Inject;

import java.util.function.UnaryOperator;

import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

/**
 * Gives a Sigma detection rule's search query with its fields mapped to stored field names. No mapping is configured,
 * so every field keeps the name the rule gives it.
 */
public class SigmaFieldMapper {
    @Inject
    public SigmaFieldMapper() {
    }

    public String getQueryStringWithMappedFields(SigmaDetectionRule rule) throws SigmaQueryCreationException {
        return SigmaQueryBuilder.createQueryString(rule.detection(), UnaryOperator.identity());
    }
}
