/*
 * Registers the two GRN types of event procedures and their steps, both taken from
 * SecurityAppModule.
 */
package org.zennoren.plugins.securityapp.events.actions;

import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;
import org.zennoren.plugins.securityapp.SecurityAppModule;

/**
 * The GRN types of event procedures and their steps.
 */
public class EventProcedureGRNTypeProvider implements GRNTypeProvider {
    @Override
    public Set<GRNType> getTypes() {
        // Set.of would throw IllegalArgumentException if the two constants were equal.
        return Set.of(SecurityAppModule.EVENT_PROCEDURE, SecurityAppModule.EVENT_PROCEDURE_STEP);
    }
}
