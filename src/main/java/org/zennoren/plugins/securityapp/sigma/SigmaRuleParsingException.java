package org.zennoren.plugins.securityapp.sigma;

/**
 * A Sigma rule's source could not be read as a rule.
 */
public class SigmaRuleParsingException extends Exception {
    public SigmaRuleParsingException(String message) {
        super(message);
    }

    public SigmaRuleParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
