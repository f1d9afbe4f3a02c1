// Host stand-in: makes the GRN of an entity of a known type.
package org.zennoren.grn;

public class GRNRegistry {
    public GRN newGRN(GRNType type, String entity) {
        return type.newGRNBuilder().entity(entity).build();
    }
}
