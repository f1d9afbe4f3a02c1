/*
 * Supplies the one Sigma rule GRN type, the constant shared with SigmaModule, to the set of GRN
 * type providers.
 */
package org.zennoren.plugins.securityapp.sigma;

import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;

public class SigmaGRNTypeProvider implements GRNTypeProvider {
    @Override
    public Set<GRNType> getTypes() {
        return Set.of(SigmaModule.SIGMA_RULE);
    }
}
