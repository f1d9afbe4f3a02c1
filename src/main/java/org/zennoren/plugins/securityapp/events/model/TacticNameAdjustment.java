package org.zennoren.plugins.securityapp.events.model;

import jakarta.inject.Inject;

import java.util.Locale;

import org.graylog2.lookup.LookupTableService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreUtils;

/**
 * Turns a Mitre ATT&CK tag (without "attack.") into its id: a technique tag "t1059" into "T1059", a tactic tag
 * "initial_access" into its id from the tactic ids lookup table. Any other tag stays as it is.
 */
public class TacticNameAdjustment {
    private final LookupTableService lookupTableService;

    @Inject
    public TacticNameAdjustment(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    public String apply(String tag) {
        final String upper = tag.toUpperCase(Locale.ROOT);
        if (MitreUtils.getMitreType(upper) != MitreUtils.MitreType.OTHER) {
            return upper;
        }
        return lookupTableService.lookup(MitreStatusService.TACTIC_IDS_TABLE, tag.toLowerCase(Locale.ROOT)).map(String::valueOf).orElse(tag);
    }
}
