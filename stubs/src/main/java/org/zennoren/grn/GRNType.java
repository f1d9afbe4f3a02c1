// Host stand-in: a kind of entity that grants and activities name by GRN ("grn::::<type>:<id>").
package org.zennoren.grn;

public record GRNType(String type, String permissionPrefix) {
    public static GRNType create(String type, String permissionPrefix) {
        return new GRNType(type, permissionPrefix);
    }

    public String toGRN(String entityId) {
        return "grn::::" + type + ":" + entityId;
    }

    public GRN.Builder newGRNBuilder() {
        return new GRN.Builder(type);
    }
}
