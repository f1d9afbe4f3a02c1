// Host stand-in: the name of one entity in grants ("grn::::<type>:<entity>").
package org.zennoren.grn;

public record GRN(String type, String entity) {
    @Override
    public String toString() {
        return "grn::::" + type + ":" + entity;
    }
}
