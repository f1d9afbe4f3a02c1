// Host stand-in: hands out typed collections that map classes through mongojack over the host ObjectMapper.
package org.graylog2.database;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.function.Function;

import org.bson.BsonDateTime;
import org.bson.UuidRepresentation;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.entities.ScopedEntity;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.database.utils.ScopedEntityMongoUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.JacksonMongoCollection;
import org.mongojack.ObjectMapperConfigurer;
import org.mongojack.internal.stream.JsonGeneratorAdapter;

@Singleton
public class MongoCollections {
    private final MongoConnection mongoConnection;
    private final ObjectMapper mongoMapper;

    @Inject
    public MongoCollections(ObjectMapper objectMapper, MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
        // Dates are kept as BSON dates, so that range queries compare them as dates.
        final SimpleModule dates = new SimpleModule("mongo-dates")
                .addSerializer(ZonedDateTime.class, new DateSerializer<>(ZonedDateTime.class, ZonedDateTime::toInstant))
                .addSerializer(DateTime.class, new DateSerializer<>(DateTime.class, d -> Instant.ofEpochMilli(d.getMillis())))
                .addDeserializer(ZonedDateTime.class, new DateDeserializer<>(ZonedDateTime.class, i -> i.atZone(ZoneOffset.UTC)))
                .addDeserializer(DateTime.class, new DateDeserializer<>(DateTime.class, i -> new DateTime(i.toEpochMilli(), DateTimeZone.UTC)));
        this.mongoMapper = ObjectMapperConfigurer.configureObjectMapper(objectMapper.copy().registerModule(dates));
    }

    @SuppressWarnings("unchecked")
    public <T> MongoCollection<T> collection(String name, Class<T> valueType) {
        final JacksonMongoCollection<T> delegate = JacksonMongoCollection.builder()
                .withObjectMapper(mongoMapper)
                .build(mongoConnection.getMongoDatabase(), name, valueType, UuidRepresentation.STANDARD);
        return (MongoCollection<T>) Proxy.newProxyInstance(MongoCollection.class.getClassLoader(),
                new Class<?>[]{MongoCollection.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** A collection of documents that are not mapped entities. */
    public <T> MongoCollection<T> nonEntityCollection(String name, Class<T> valueType) {
        return collection(name, valueType);
    }

    public <T> MongoUtils<T> utils(MongoCollection<T> collection) {
        return new MongoUtils<>(collection);
    }

    public <T extends ScopedEntity> ScopedEntityMongoUtils<T> scopedEntityUtils(MongoCollection<T> collection, EntityScopeService entityScopeService) {
        return new ScopedEntityMongoUtils<>(collection, entityScopeService);
    }

    public <T> MongoPaginationHelper<T> paginationHelper(MongoCollection<T> collection) {
        return new MongoPaginationHelper<>(collection);
    }

    private static class DateSerializer<T> extends StdSerializer<T> {
        private final Function<T, Instant> toInstant;

        DateSerializer(Class<T> type, Function<T, Instant> toInstant) {
            super(type);
            this.toInstant = toInstant;
        }

        @Override
        public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (gen instanceof JsonGeneratorAdapter bsonGenerator) {
                bsonGenerator.writeBsonValue(new BsonDateTime(toInstant.apply(value).toEpochMilli()));
            } else {
                gen.writeString(toInstant.apply(value).toString());
            }
        }
    }

    private static class DateDeserializer<T> extends JsonDeserializer<T> {
        private final Class<T> type;
        private final Function<Instant, T> fromInstant;

        DateDeserializer(Class<T> type, Function<Instant, T> fromInstant) {
            this.type = type;
            this.fromInstant = fromInstant;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (p.currentToken() == JsonToken.VALUE_EMBEDDED_OBJECT && p.getEmbeddedObject() instanceof Date date) {
                return fromInstant.apply(date.toInstant());
            }
            if (p.currentToken() == JsonToken.VALUE_NUMBER_INT) {
                return fromInstant.apply(Instant.ofEpochMilli(p.getLongValue()));
            }
            return fromInstant.apply(Instant.parse(p.getValueAsString()));
        }

        @Override
        public Class<?> handledType() {
            return type;
        }
    }
}
