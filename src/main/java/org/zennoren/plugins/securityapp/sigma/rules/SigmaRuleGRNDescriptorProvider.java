package org.zennoren.plugins.securityapp.sigma.rules;

import org.zennoren.grn.GRNDescriptorProvider;

/**
 * Describes Sigma rules for the sharing dialogs; registered with the Sigma rule GRN type.
 */
public class SigmaRuleGRNDescriptorProvider implements GRNDescriptorProvider {
}
