// Host stand-in: contributes GRN types to the host.
package org.zennoren.grn;

import java.util.Set;

public interface GRNTypeProvider {
    Set<GRNType> getTypes();
}
