package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

/**
 * A parsed Sigma rule: a detection rule or a correlation rule.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = SigmaDetectionRule.class, name = SigmaDetectionRule.TYPE),
        @JsonSubTypes.Type(value = SigmaCorrelationRule.class, name = SigmaCorrelationRule.TYPE)})
public interface SigmaRule {
    /** The Sigma id of the rule, if it has one. */
    String id();

    String name();

    String title();

    String description();

    Level level();

    Status status();

    List<String> tags();

    /** "detection" or "correlation". */
    String type();
}
