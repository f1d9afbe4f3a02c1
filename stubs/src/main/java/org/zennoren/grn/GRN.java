// Host stand-in: the name of one entity in grants ("grn::::<type>:<entity>").
package org.zennoren.grn;

public record GRN(String type, String entity) {
    @Override
    public String toString() {
        return "grn::::" + type + ":" + entity;
    }

    /** Builds the GRN of one entity of a type given by {@link GRNType#newGRNBuilder()}. */
    public static class Builder {
        private final String type;
        private String entity;

        Builder(String type) {
            this.type = type;
        }

        public Builder entity(String entity) {
            this.entity = entity;
            return this;
        }

        public GRN build() {
            return new GRN(type, entity);
        }
    }
}
