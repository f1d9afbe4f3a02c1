/*
 * Sorts a Mitre ATT&CK id string into a type by matching it against three whole-string patterns in
 * turn, with OTHER for anything else.
 */
package org.zennoren.plugins.securityapp.mitre.service;

import java.util.regex.Pattern;

/**
 * Tells Mitre ATT&CK ids apart: tactics "TA0001", techniques "T1059", sub-techniques "T1059.001".
 */
public final class MitreUtils {
    private static final Pattern TACTIC = Pattern.compile("TA\\d{4}", Pattern.CASE_INSENSITIVE);
    private static final Pattern TECHNIQUE = Pattern.compile("T\\d{4}", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUBTECHNIQUE = Pattern.compile("T\\d{4}\\.\\d{3}", Pattern.CASE_INSENSITIVE);

    public enum MitreType {
        TACTIC, TECHNIQUE, SUBTECHNIQUE, OTHER
    }

    private MitreUtils() {
    }

    /**
     * matches needs the whole id to fit, ignoring case: "ta0001" is a tactic, "T1059" a technique
     * and "T1059.001" a sub-technique, while "T10591" or " T1059" are OTHER. A null id throws
     * NullPointerException.
     */
    public static MitreType getMitreType(String id) {
        if (TACTIC.matcher(id).matches()) {
            return MitreType.TACTIC;
        } else if (TECHNIQUE.matcher(id).matches()) {
            return MitreType.TECHNIQUE;
        } else if (SUBTECHNIQUE.matcher(id).matches()) {
            return MitreType.SUBTECHNIQUE;
        }
        return MitreType.OTHER;
    }
}
