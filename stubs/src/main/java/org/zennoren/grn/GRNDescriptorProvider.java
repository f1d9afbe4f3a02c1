// Host stand-in: describes the entities of a GRN type for the host's sharing dialogs.
package org.zennoren.grn;

public interface GRNDescriptorProvider {
}
