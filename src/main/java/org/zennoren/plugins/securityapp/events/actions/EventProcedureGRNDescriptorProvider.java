package org.zennoren.plugins.securityapp.events.actions;

import org.zennoren.grn.GRNDescriptorProvider;

/**
 * Describes event procedures and their steps; registered for both GRN types.
 */
public class EventProcedureGRNDescriptorProvider implements GRNDescriptorProvider {
}
