/*
 * Answers Mitre status questions from the lookup table service: whether both tables exist, and the
 * name that the names table holds for an id.
 */
package org.zennoren.plugins.securityapp.mitre.service;

import jakarta.inject.Inject;

import org.graylog2.lookup.LookupTableService;

/**
 * Reads the Mitre ATT&CK lookup tables; an id without a name keeps the id.
 */
public class MitreStatusServiceImpl implements MitreStatusService {
    private final LookupTableService lookupTableService;

    @Inject
    public MitreStatusServiceImpl(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    @Override
    public boolean requiredLookupTablesPresent() {
        // Both tables must exist, so a missing one of either gives false.
        return lookupTableService.hasTable(NAMES_TABLE) && lookupTableService.hasTable(TACTIC_IDS_TABLE);
    }

    @Override
    public String lookupNameForId(String id) {
        // A found value is turned into text with String.valueOf; when the lookup yields no value
        // the id itself comes back, so an unknown "T9999" stays "T9999".
        return lookupTableService.lookup(NAMES_TABLE, id).map(String::valueOf).orElse(id);
    }
}
