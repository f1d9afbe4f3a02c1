package org.zennoren.plugins.securityapp.mitre.service;

/**
 * Whether the Mitre ATT&CK lookup tables are installed, and the names they give to ids.
 */
public interface MitreStatusService {
    /** The lookup table of names by id. */
    String NAMES_TABLE = "mitre-attack-names";
    /** The lookup table of tactic ids by snake-case name ("initial_access"). */
    String TACTIC_IDS_TABLE = "mitre-attack-tactic-ids";

    boolean requiredLookupTablesPresent();

    String lookupNameForId(String id);
}
