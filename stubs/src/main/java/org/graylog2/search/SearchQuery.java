// Host stand-in: a parsed list search query.
package org.graylog2.search;

import org.bson.conversions.Bson;

public class SearchQuery {
    private final Bson bson;

    SearchQuery(Bson bson) {
        this.bson = bson;
    }

    public Bson toBson() {
        return bson;
    }
}
