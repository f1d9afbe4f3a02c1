/*
 * Turns a Sigma rule's YAML text into a detection or correlation rule, collecting problems in a
 * list instead of stopping at the first. Both entry points share the read step: parse throws when
 * any problem was found, and validate returns the problems with a temporal flag. read first
 * requires exactly one YAML document that is a map, then reads the common fields, then branches on
 * whether the rule has a detection section or a correlation section. The helpers add a message and
 * return null for a value they reject, so later checks still run.
 */
package org.zennoren.plugins.securityapp.sigma.rules;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.Condition;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.Correlation;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

/**
 * Reads a Sigma rule's YAML source into a detection or a correlation rule, and lists every problem the source has.
 * A detection is checked by building its query, so a rule that is accepted always has one.
 */
public class SigmaRuleParser {
    /**
     * Hex groups of 8-4-4-4-12, in either case, matched against the whole id. It is used only when
     * optional fields are validated.
     */
    private static final Pattern UUID = Pattern.compile("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}");
    /**
     * One to nine digits and a lower-case unit, matched against the whole text: "15m" matches,
     * while "1h30m", "5M" and "1.5h" do not. The nine-digit limit keeps Long.parseLong and
     * Duration.of in range.
     */
    private static final Pattern TIMESPAN = Pattern.compile("(\\d{1,9})([smhd])");
    private static final Map<String, ChronoUnit> TIMESPAN_UNITS = Map.of(
            "s", ChronoUnit.SECONDS, "m", ChronoUnit.MINUTES, "h", ChronoUnit.HOURS, "d", ChronoUnit.DAYS);
    /**
     * Any other key in the correlation section is reported. "generate" is accepted here but not
     * read.
     */
    private static final Set<String> CORRELATION_FIELDS = Set.of("type", "rules", "group-by", "timespan", "condition", "generate");
    private static final Set<String> BOUNDS = Set.of("gt", "gte", "lt", "lte", "eq");

    /**
     * Strict duplicate detection makes a key repeated within a map fail as invalid YAML, instead
     * of one value silently winning.
     */
    private final ObjectMapper yamlMapper;

    @Inject
    public SigmaRuleParser() {
        this.yamlMapper = YAMLMapper.builder().enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).build();
    }

    /**
     * Reads the whole stream as UTF-8 without closing it, so the caller still owns the stream.
     * Every path of read that gives null also adds an error, so this method either throws or
     * returns a non-null rule. Two problems come out joined, e.g. "The rule has no title; Unknown
     * level 'severe'".
     */
    public SigmaRule parse(InputStream source) throws SigmaRuleParsingException {
        final String text;
        try {
            text = new String(source.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SigmaRuleParsingException("The rule could not be read", e);
        }
        final List<String> errors = new ArrayList<>();
        final SigmaRule rule = read(text, false, errors);
        if (!errors.isEmpty()) {
            throw new SigmaRuleParsingException(String.join("; ", errors));
        }
        return rule;
    }

    /**
     * Lists every problem of the source; with validateOptionalFields also a missing or malformed id, and a missing
     * description, level or status.
     */
    public SigmaRuleValidationResponse validate(String source, boolean validateOptionalFields) {
        final List<String> errors = new ArrayList<>();
        // A null source is read as empty text, which yields no document and so the error "The rule
        // is empty".
        final SigmaRule rule = read(source == null ? "" : source, validateOptionalFields, errors);
        // read can return a rule together with errors, for example a bad timespan. So the flag can
        // be true for a rule that still failed. When read gave null, the instanceof test makes the
        // flag false.
        final boolean temporal = rule instanceof SigmaCorrelationRule correlationRule
                && (correlationRule.correlation().type() == CorrelationType.TEMPORAL
                || correlationRule.correlation().type() == CorrelationType.TEMPORAL_ORDERED);
        return new SigmaRuleValidationResponse(errors, temporal);
    }

    /**
     * Returns null, with at least one error added, when no rule can be built. Otherwise it returns
     * the rule even if errors were added, and leaves the verdict to the caller.
     */
    private SigmaRule read(String source, boolean validateOptionalFields, List<String> errors) {
        final List<Object> documents = new ArrayList<>();
        try (JsonParser yaml = yamlMapper.createParser(source)) {
            // Reads every document, so a second one after a "---" separator is caught. Empty
            // documents read as null and are not counted.
            while (yaml.nextToken() != null) {
                final Object document = yamlMapper.readValue(yaml, Object.class);
                if (document != null) {
                    documents.add(document);
                }
            }
        } catch (IOException | RuntimeException e) {
            // getOriginalMessage leaves out the location suffix that Jackson appends to its
            // messages.
            errors.add("Invalid YAML: " + (e instanceof JsonProcessingException json ? json.getOriginalMessage() : e.getMessage()));
            return null;
        }
        if (documents.size() > 1) {
            errors.add("The source holds more than one YAML document");
            return null;
        }
        if (documents.isEmpty() || !(documents.get(0) instanceof Map<?, ?> rule)) {
            errors.add(documents.isEmpty() ? "The rule is empty" : "The rule is not a YAML map");
            return null;
        }
        // A blank title counts as missing. A map or list title adds both "'title' must be a text"
        // and this message.
        final String title = text(rule, "title", errors);
        if (title == null || title.isBlank()) {
            errors.add("The rule has no title");
        }
        final String id = text(rule, "id", errors);
        final String name = text(rule, "name", errors);
        final String description = text(rule, "description", errors);
        // Level and status are trimmed and upper-cased, so " High " reads as HIGH. An unknown word
        // adds an error and leaves the field null.
        final Level level = named(rule, "level", Level::fromString, errors);
        final Status status = named(rule, "status", Status::fromString, errors);
        final List<String> tags = texts(rule, "tags", errors);
        if (validateOptionalFields) {
            for (String field : List.of("id", "description", "level", "status")) {
                // Checks the raw values, so a level already reported as unknown still counts as
                // present and is not reported twice.
                if (rule.get(field) == null || rule.get(field).toString().isBlank()) {
                    errors.add("The rule has no " + field);
                }
            }
            if (id != null && !id.isBlank() && !UUID.matcher(id).matches()) {
                errors.add("The rule id '" + id + "' is not a UUID");
            }
        }
        final Object detection = rule.get("detection");
        // The two null tests are equal both when neither section is present and when both are, the
        // two cases where the rule's kind cannot be decided.
        if ((detection == null) == (rule.get("correlation") == null)) {
            errors.add(detection == null ? "The rule has neither a detection nor a correlation" : "The rule has both a detection and a correlation");
            return null;
        }
        if (detection == null) {
            final Correlation correlation = correlation(rule.get("correlation"), errors);
            return correlation == null ? null : new SigmaCorrelationRule(id, name, title, description, level, status, tags, correlation);
        }
        final Object logsource = rule.get("logsource");
        // Reported without stopping; the rule is then built with a null logsource.
        if (logsource != null && !(logsource instanceof Map)) {
            errors.add("'logsource' must be a map");
        }
        if (!(detection instanceof Map)) {
            errors.add("'detection' must be a map");
            return null;
        }
        try {
            // Builds the query only as a check and discards it. A failure is recorded, but the
            // rule is still returned.
            SigmaQueryBuilder.createQueryString(stringMap(detection));
        } catch (SigmaQueryCreationException e) {
            errors.add("Invalid detection: " + e.getMessage());
        }
        return new SigmaDetectionRule(id, name, title, description, level, status, tags,
                logsource instanceof Map ? stringMap(logsource) : null, stringMap(detection));
    }

    /**
     * Returns null only when the section is not a map. Otherwise it always builds a Correlation,
     * whose type, timespan or condition may be null after being reported.
     */
    private static Correlation correlation(Object section, List<String> errors) {
        if (!(section instanceof Map<?, ?> correlation)) {
            errors.add("'correlation' must be a map");
            return null;
        }
        correlation.keySet().stream().filter(key -> !CORRELATION_FIELDS.contains(String.valueOf(key)))
                .forEach(key -> errors.add("Unsupported correlation field '" + key + "'"));
        final String typeName = text(correlation, "type", errors);
        // Matching is exact, so "Event_Count" is an unknown type.
        final CorrelationType type = typeName == null ? null : CorrelationType.fromValue(typeName).orElse(null);
        if (type == null) {
            errors.add(typeName == null ? "The correlation has no type" : "Unknown correlation type '" + typeName + "'");
        }
        final List<String> rules = texts(correlation, "rules", errors);
        if (rules == null || rules.isEmpty()) {
            errors.add("The correlation has no rules");
        }
        final List<String> groupBy = texts(correlation, "group-by", errors);
        final Condition condition = condition(correlation.get("condition"), errors);
        // Tests the raw value, so a condition that is present but not a map adds only the "must be
        // a map" error.
        if ((type == CorrelationType.EVENT_COUNT || type == CorrelationType.VALUE_COUNT) && correlation.get("condition") == null) {
            errors.add("A " + typeName + " correlation needs a condition");
        }
        if (type == CorrelationType.VALUE_COUNT && condition != null && (condition.field() == null || condition.field().isBlank())) {
            errors.add("A value_count correlation needs a condition field");
        }
        // Duplicate group-by fields collapse in first-seen order: [user, host, user] gives {user,
        // host}. The timespan is checked last, and a missing timespan is an error for every type.
        return new Correlation(type, rules == null ? List.of() : rules, groupBy == null ? Set.of() : new LinkedHashSet<>(groupBy),
                timespan(text(correlation, "timespan", errors), errors), condition);
    }

    private static Duration timespan(String value, List<String> errors) {
        // Surrounding whitespace is stripped, and a zero amount is rejected. So "0m" fails, while
        // "015m" reads as 15 minutes, i.e. 900 seconds.
        final Matcher matcher = TIMESPAN.matcher(value == null ? "" : value.strip());
        if (!matcher.matches() || Long.parseLong(matcher.group(1)) == 0) {
            errors.add(value == null ? "The correlation has no timespan" : "Invalid timespan '" + value + "'; expected a number and s, m, h or d");
            return null;
        }
        return Duration.of(Long.parseLong(matcher.group(1)), TIMESPAN_UNITS.get(matcher.group(2)));
    }

    private static Condition condition(Object value, List<String> errors) {
        // An absent condition adds no error here; whether one is required depends on the type and
        // is judged by the caller.
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map<?, ?> condition)) {
            errors.add("The correlation condition must be a map");
            return null;
        }
        final Map<String, Integer> bounds = new HashMap<>();
        for (Map.Entry<?, ?> entry : condition.entrySet()) {
            final String key = String.valueOf(entry.getKey());
            // Only YAML integers that fit an int pass. A quoted "5", 5.0, or a number too large
            // for an int (which Jackson reads as a Long) is reported.
            if (BOUNDS.contains(key) && entry.getValue() instanceof Integer bound) {
                bounds.put(key, bound);
            } else if (BOUNDS.contains(key)) {
                errors.add("The correlation condition '" + key + "' must be an integer");
            } else if (!key.equals("field")) {
                errors.add("Unknown correlation condition '" + key + "'");
            }
        }
        // A field on its own is not enough; at least one bound must be present.
        if (bounds.isEmpty()) {
            errors.add("The correlation condition has none of gt, gte, lt, lte or eq");
        }
        return new Condition(bounds.get("gt"), bounds.get("gte"), bounds.get("lt"), bounds.get("lte"), bounds.get("eq"),
                text(condition, "field", errors));
    }

    private static String text(Map<?, ?> map, String key, List<String> errors) {
        final Object value = map.get(key);
        // Scalars become their text, so 42 reads as "42" and true reads as "true". Only maps and
        // lists are refused.
        if (value instanceof Map || value instanceof List) {
            errors.add("'" + key + "' must be a text");
            return null;
        }
        return value == null ? null : value.toString();
    }

    /** A list of texts; a single text stands for a list of one. */
    private static List<String> texts(Map<?, ?> map, String key, List<String> errors) {
        final Object value = map.get(key);
        // A single scalar is wrapped, so "tags: x" reads as [x].
        final List<?> items = value instanceof List<?> list ? list : value == null ? null : List.of(value);
        if (items == null) {
            return null;
        }
        final List<String> texts = new ArrayList<>();
        for (Object item : items) {
            // The first null, map or list item adds one error and discards the whole list, e.g.
            // for "tags: [a, ~]".
            if (item == null || item instanceof Map || item instanceof List) {
                errors.add("'" + key + "' must be a text or a list of texts");
                return null;
            }
            texts.add(item.toString());
        }
        return texts;
    }

    private static <T> T named(Map<?, ?> map, String key, Function<String, T> parser, List<String> errors) {
        final String value = text(map, key, errors);
        try {
            return value == null ? null : parser.apply(value);
        } catch (IllegalArgumentException e) {
            errors.add("Unknown " + key + " '" + value + "'");
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stringMap(Object map) {
        // Jackson's untyped reading builds maps with text keys, which this unchecked cast relies
        // on.
        return (Map<String, Object>) map;
    }
}
