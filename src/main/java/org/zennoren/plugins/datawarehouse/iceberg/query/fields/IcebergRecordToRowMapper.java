package org.zennoren.plugins.datawarehouse.iceberg.query.fields;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.data.Record;
import org.apache.iceberg.types.Types;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an Iceberg record of a data lake table into a row of message fields: the record's columns,
 * with the message fields that the {@value IcebergTableProvider#FIELDS} column keeps as one JSON
 * object taken out into fields of their own. Timestamps become UTC date times, lists and structs
 * plain lists and maps; columns without a value are left out.
 */
@Singleton
public class IcebergRecordToRowMapper {
    private static final Logger LOG = LoggerFactory.getLogger(IcebergRecordToRowMapper.class);
    private static final TypeReference<Map<String, Object>> FIELDS_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;

    @Inject
    public IcebergRecordToRowMapper(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * The row always holds the {@value IcebergTableProvider#ID} and {@value IcebergTableProvider#TIMESTAMP}
     * fields, which order and page the rows.
     *
     * @param extractAllFields whether every field of the record goes into the row
     * @param selectedFields   the fields to take when not all of them are; none selected takes all
     */
    public DataLakeRow map(final Record record, final boolean extractAllFields, final List<String> selectedFields) {
        final Map<String, Object> all = new LinkedHashMap<>();
        for (final Types.NestedField field : record.struct().fields()) {
            final Object value = record.getField(field.name());
            if (value == null) {
                continue;
            }
            if (field.name().equals(IcebergTableProvider.FIELDS) && value instanceof CharSequence json) {
                parseFields(json.toString()).forEach(all::putIfAbsent);
            } else {
                all.put(field.name(), convert(value));
            }
        }
        if (extractAllFields || selectedFields == null || selectedFields.isEmpty()) {
            return new DataLakeRow(all);
        }
        final Map<String, Object> selected = new LinkedHashMap<>();
        for (final String name : List.of(IcebergTableProvider.ID, IcebergTableProvider.TIMESTAMP)) {
            if (all.containsKey(name)) {
                selected.put(name, all.get(name));
            }
        }
        selectedFields.stream().filter(all::containsKey).forEach(name -> selected.put(name, all.get(name)));
        return new DataLakeRow(selected);
    }

    private Map<String, Object> parseFields(final String json) {
        try {
            final Map<String, Object> fields = objectMapper.readValue(json, FIELDS_TYPE);
            return fields == null ? Map.of() : fields;
        } catch (JsonProcessingException e) {
            LOG.warn("Unreadable message fields in data lake record: {}", e.getMessage());
            return Map.of(IcebergTableProvider.FIELDS, json);
        }
    }

    private static Object convert(final Object value) {
        if (value instanceof OffsetDateTime offsetDateTime) {
            return new DateTime(offsetDateTime.toInstant().toEpochMilli(), DateTimeZone.UTC);
        }
        if (value instanceof LocalDateTime localDateTime) {
            return new DateTime(localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli(), DateTimeZone.UTC);
        }
        if (value instanceof CharSequence chars) {
            return chars.toString();
        }
        if (value instanceof List<?> list) {
            return list.stream().map(IcebergRecordToRowMapper::convert).toList();
        }
        if (value instanceof Record nested) {
            final Map<String, Object> map = new LinkedHashMap<>();
            nested.struct().fields().forEach(field -> {
                final Object fieldValue = nested.getField(field.name());
                if (fieldValue != null) {
                    map.put(field.name(), convert(fieldValue));
                }
            });
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            final Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((key, mapValue) -> converted.put(String.valueOf(key), mapValue == null ? null : convert(mapValue)));
            return converted;
        }
        return value;
    }
}
