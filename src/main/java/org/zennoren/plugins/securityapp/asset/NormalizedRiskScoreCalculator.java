package org.zennoren.plugins.securityapp.asset;

/**
 * Puts a raw risk score on the 0 to 100 scale. The code holds no formula, so this is the plainest one: the raw score
 * itself, cut to that range.
 */
public final class NormalizedRiskScoreCalculator {
    private NormalizedRiskScoreCalculator() {
    }

    public static Double calculate(Double rawScore) {
        return rawScore == null ? null : Math.max(0.0, Math.min(100.0, rawScore));
    }
}
