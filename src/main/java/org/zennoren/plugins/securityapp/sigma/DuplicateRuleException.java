package org.zennoren.plugins.securityapp.sigma;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * A rule with the same Sigma id is already stored.
 */
public class DuplicateRuleException extends RuntimeException {
    public DuplicateRuleException(String title, String ruleId, Throwable cause) {
        super(f("A Sigma rule with ID [%s] already exists; cannot save rule [%s].", ruleId, title), cause);
    }
}
