// Host stand-in: the body of a request that creates an entity: the entity's own fields, beside an optional
// "share_request" saying whom to share the new entity with.
package org.zennoren.security.shares;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Optional;

@JsonDeserialize(using = UnwrappedCreateEntityRequest.Deserializer.class)
public class UnwrappedCreateEntityRequest<T> {
    public static final String SHARE_REQUEST = "share_request";

    private final T entity;
    private final EntityShareRequest shareRequest;

    public UnwrappedCreateEntityRequest(T entity, EntityShareRequest shareRequest) {
        this.entity = entity;
        this.shareRequest = shareRequest;
    }

    public T getEntity() {
        return entity;
    }

    public Optional<EntityShareRequest> getShareRequest() {
        return Optional.ofNullable(shareRequest);
    }

    /** Reads the share request from its field and the entity, of the request's type argument, from the other fields. */
    static class Deserializer extends JsonDeserializer<UnwrappedCreateEntityRequest<?>> implements ContextualDeserializer {
        private final JavaType entityType;

        Deserializer() {
            this(null);
        }

        private Deserializer(JavaType entityType) {
            this.entityType = entityType;
        }

        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext context, BeanProperty property) {
            final JavaType type = property != null ? property.getType() : context.getContextualType();
            return new Deserializer(type.containedTypeOrUnknown(0));
        }

        @Override
        public UnwrappedCreateEntityRequest<?> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final ObjectNode fields = parser.readValueAsTree();
            final EntityShareRequest shareRequest = fields.hasNonNull(SHARE_REQUEST)
                    ? context.readTreeAsValue(fields.get(SHARE_REQUEST), EntityShareRequest.class) : null;
            fields.remove(SHARE_REQUEST);
            return new UnwrappedCreateEntityRequest<>(context.readTreeAsValue(fields, entityType), shareRequest);
        }
    }
}
