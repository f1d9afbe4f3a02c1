/*
 * Converts a parsed Sigma detection map into one Lucene query string in two passes. First, every
 * search identifier is rendered into a query fragment and stored by name. Then ConditionParser
 * parses each condition text, putting those fragments in place of the identifier names. Fragments
 * are nested through group(), which adds parentheses only when it joins more than one part. Every
 * value and field name passes through escape() and operand() before it reaches the query. Any
 * input shape the code does not handle raises SigmaQueryCreationException instead of producing a
 * partial query.
 */
package org.zennoren.plugins.securityapp.sigma.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a Sigma detection section into a query string in the Lucene query syntax.
 * <p>
 * A search identifier is a map of field conditions (ANDed), a list of such maps (ORed), a list of keywords (ORed) or
 * one keyword. A field value is a scalar, null (the field is missing) or a list of them (ORed, or ANDed with the
 * {@code all} modifier); {@code contains}, {@code startswith} and {@code endswith} add wildcards. The condition, a text
 * or a list of texts (ORed), combines identifiers with and, or, not, parentheses, {@code 1 of} and {@code all of}
 * {@code them} or a {@code prefix*}. Anything else is refused.
 * <p>
 * Every compound group, {@code NOT} included, is written in parentheses. Values keep the wildcards {@code *} and
 * {@code ?}; every other special character, whitespace included, is escaped with a backslash. Sigma's escapes
 * {@code \*}, {@code \?} and {@code \\} stand for the literal character. A keyword holding whitespace is written as one
 * quoted phrase instead, so its words stay together.
 */
public final class SigmaQueryBuilder {
    /**
     * The detection key that holds the condition. Every other key except the refused timeframe is
     * a search identifier.
     */
    private static final String CONDITION = "condition";
    /**
     * The characters escape() prefixes with a backslash; whitespace is caught separately through
     * Character.isWhitespace.
     */
    private static final String SPECIAL_CHARACTERS = "\\+-!():^[]\"{}~*?|&/<>=";
    private static final Set<String> OPERATORS = Set.of("AND", "OR", "NOT");
    /**
     * A token is either a single parenthesis or a run of characters that are neither whitespace
     * nor parentheses. For example, '(sel or not(x))' splits into (, sel, or, not, (, x, ), ).
     */
    private static final Pattern TOKEN = Pattern.compile("[()]|[^\\s()]+");
    /**
     * Word characters, dots and hyphens. A token must match this to be reported as an unknown
     * identifier rather than an unexpected token.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[\\w.-]+");

    private SigmaQueryBuilder() {
    }

    /**
     * Uses the identity mapping, so field names appear as the rule writes them.
     */
    public static String createQueryString(Map<String, Object> detection) throws SigmaQueryCreationException {
        return createQueryString(detection, UnaryOperator.identity());
    }

    /**
     * Like {@link #createQueryString(Map)}, with every field name passed through the given mapping first.
     */
    public static String createQueryString(Map<String, Object> detection, UnaryOperator<String> fieldMapping)
            throws SigmaQueryCreationException {
        if (detection == null || !detection.containsKey(CONDITION)) {
            throw new SigmaQueryCreationException("The detection has no condition");
        }
        // Keeps the detection's iteration order, which fixes the order of parts produced by '1 of'
        // and 'all of'. Every identifier is rendered here up front, so a malformed one fails the
        // whole detection even if no condition names it.
        final Map<String, String> searches = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : detection.entrySet()) {
            if ("timeframe".equals(entry.getKey())) {
                throw new SigmaQueryCreationException("'timeframe' in a detection is not supported; use a correlation rule");
            } else if (!CONDITION.equals(entry.getKey())) {
                searches.put(entry.getKey(), search(entry.getKey(), entry.getValue(), fieldMapping));
            }
        }
        final Object condition = detection.get(CONDITION);
        // A single condition is wrapped as a one-element list so both forms share the loop. A null
        // condition then fails the String check.
        final List<?> conditions = condition instanceof List<?> list ? list : Collections.singletonList(condition);
        final List<String> queries = new ArrayList<>();
        for (Object item : conditions) {
            if (!(item instanceof String text)) {
                throw new SigmaQueryCreationException("The condition must be a text or a list of texts");
            }
            queries.add(new ConditionParser(text, searches).parse());
        }
        // Reached only for an empty condition list, because every element either yields a query or
        // throws.
        if (queries.isEmpty()) {
            throw new SigmaQueryCreationException("The condition list is empty");
        }
        // Several conditions are ORed: conditions 'a' and 'b' give '(qa OR qb)'. A single
        // condition is returned unwrapped.
        return group(queries, "OR");
    }

    /**
     * The checks run in this order: a map is a field search, a bare scalar is a keyword, and only
     * then is a list inspected. A null value, an empty list and a list mixing maps with scalars
     * all reach the exception.
     */
    private static String search(String name, Object value, UnaryOperator<String> fieldMapping) throws SigmaQueryCreationException {
        if (value instanceof Map<?, ?> fields) {
            return fields(name, fields, fieldMapping);
        }
        if (isScalar(value)) {
            return keyword(name, value);
        }
        final List<String> parts = new ArrayList<>();
        // Each map becomes an AND group and the maps are ORed. For example, [{a: 1}, {b: 2, c: 3}]
        // gives '(a:1 OR (b:2 AND c:3))'.
        if (value instanceof List<?> items && !items.isEmpty() && items.stream().allMatch(Map.class::isInstance)) {
            for (Object item : items) {
                parts.add(fields(name, (Map<?, ?>) item, fieldMapping));
            }
        } else if (value instanceof List<?> items && !items.isEmpty() && items.stream().allMatch(SigmaQueryBuilder::isScalar)) {
            for (Object item : items) {
                parts.add(keyword(name, item));
            }
        } else {
            throw new SigmaQueryCreationException("Search identifier '" + name
                    + "' must be a map, a list of maps, a list of values or a value");
        }
        return group(parts, "OR");
    }

    /**
     * Keys go through String.valueOf, so non-text keys such as numbers are accepted as field
     * names.
     */
    private static String fields(String name, Map<?, ?> fields, UnaryOperator<String> fieldMapping) throws SigmaQueryCreationException {
        if (fields.isEmpty()) {
            throw new SigmaQueryCreationException("Search identifier '" + name + "' has no field condition");
        }
        final List<String> parts = new ArrayList<>();
        for (Map.Entry<?, ?> entry : fields.entrySet()) {
            parts.add(field(String.valueOf(entry.getKey()), entry.getValue(), fieldMapping));
        }
        return group(parts, "AND");
    }

    private static String field(String key, Object value, UnaryOperator<String> fieldMapping) throws SigmaQueryCreationException {
        // The limit -1 keeps trailing empty pieces. So 'Image|' yields an empty modifier, which
        // the switch refuses instead of silently dropping.
        final String[] parts = key.split("\\|", -1);
        if (parts[0].isBlank()) {
            throw new SigmaQueryCreationException("Field condition '" + key + "' has no field name");
        }
        String position = null;
        boolean all = false;
        // 'all' may repeat, but at most one of contains, startswith and endswith is allowed. For
        // example, 'x|contains|endswith' is refused.
        for (int i = 1; i < parts.length; i++) {
            switch (parts[i]) {
                case "all" -> all = true;
                case "contains", "startswith", "endswith" -> {
                    if (position != null) {
                        throw new SigmaQueryCreationException("Field condition '" + key + "' combines '" + position + "' with '" + parts[i] + "'");
                    }
                    position = parts[i];
                }
                default -> throw new SigmaQueryCreationException("Unsupported modifier '" + parts[i] + "' in '" + key + "'");
            }
        }
        // The mapping runs before escaping, so any special characters in the mapped name are
        // escaped as well. Wildcards are off here, so a '*' in a field name is escaped.
        final String field = operand(escape(fieldMapping.apply(parts[0]), false));
        final List<?> values = value instanceof List<?> list ? list : Collections.singletonList(value);
        if (values.isEmpty()) {
            throw new SigmaQueryCreationException("Field condition '" + key + "' has no value");
        }
        final List<String> terms = new ArrayList<>();
        for (Object item : values) {
            // A null value becomes '(NOT _exists_:field)'. With a position modifier, a null falls
            // through to the exception, because isScalar(null) is false.
            if (item == null && position == null) {
                terms.add("(NOT _exists_:" + field + ")");
            } else if (isScalar(item)) {
                terms.add(field + ":" + value(item, position));
            } else {
                throw new SigmaQueryCreationException("Field condition '" + key + "' has an unsupported value: " + item);
            }
        }
        // Values are ORed unless 'all' was given. A single value comes back without parentheses,
        // so 'all' has no effect then. Example: 'CommandLine|contains|all': ['a', 'b'] gives
        // '(CommandLine:*a* AND CommandLine:*b*)'.
        return group(terms, all ? "AND" : "OR");
    }

    private static String keyword(String name, Object value) throws SigmaQueryCreationException {
        // Both callers pass only scalars, so value is never null here.
        if (value.toString().isEmpty()) {
            throw new SigmaQueryCreationException("Search identifier '" + name + "' has an empty keyword");
        }
        final String text = value.toString();
        // Text with whitespace becomes a quoted phrase, inside which only backslashes and double
        // quotes are escaped: net user gives "net user". Text without whitespace is escaped like a
        // field value, keeping * and ?.
        return text.chars().anyMatch(Character::isWhitespace)
                ? "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value(value, null);
    }

    private static String value(Object value, String position) {
        final String pattern = escape(value.toString(), true);
        // A null position takes the default branch. Example: 'cmd.exe' with endswith gives
        // '*cmd.exe', and with contains gives '*cmd.exe*'.
        final String term = switch (position == null ? "" : position) {
            case "contains" -> "*" + pattern + "*";
            case "startswith" -> pattern + "*";
            case "endswith" -> "*" + pattern;
            default -> pattern;
        };
        // An empty value with no modifier is written as the empty phrase "" so the term never ends
        // in 'field:'. With contains, an empty value gives '**'.
        return term.isEmpty() ? "\"\"" : operand(term);
    }

    /**
     * Escapes every special character; with wildcards, unescaped {@code *} and {@code ?} are kept as wildcards.
     */
    private static String escape(String text, boolean wildcards) {
        final StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (wildcards && (c == '*' || c == '?')) {
                escaped.append(c);
                continue;
            }
            // Handles a Sigma escape: the backslash is dropped, and the following *, ? or
            // backslash is taken literally. Because all three are special, the next line escapes
            // it again. Example: the Sigma text a*b\*c stays a*b\*c, with the first * a wildcard
            // and the second literal. A backslash before any other character is itself escaped.
            if (wildcards && c == '\\' && i + 1 < text.length() && "*?\\".indexOf(text.charAt(i + 1)) >= 0) {
                c = text.charAt(++i);
            }
            // Example: 'C:/x y' becomes 'C\:\/x\ y'.
            escaped.append(SPECIAL_CHARACTERS.indexOf(c) >= 0 || Character.isWhitespace(c) ? "\\" : "").append(c);
        }
        return escaped.toString();
    }

    /** A term spelled like an operator gets a backslash so it stays a term. */
    private static String operand(String term) {
        // The check is case-sensitive: 'AND' becomes '\AND', while 'and' is left unchanged.
        return OPERATORS.contains(term) ? "\\" + term : term;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    /**
     * Example: ['x'] gives 'x', and ['x', 'y'] with OR gives '(x OR y)'. Every caller passes at
     * least one part.
     */
    private static String group(List<String> parts, String operator) {
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(" " + operator + " ", parts) + ")";
    }

    /**
     * Parses one condition by recursive descent; not binds tighter than and, and tighter than or.
     */
    private static final class ConditionParser {
        /**
         * Lower case only, matched exactly, so 'AND' in a condition is looked up as an identifier,
         * not read as an operator.
         */
        private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "of");

        private final String condition;
        private final Map<String, String> searches;
        private final List<String> tokens = new ArrayList<>();
        /**
         * Index of the next unread token; only accept() and next() advance it.
         */
        private int position;

        ConditionParser(String condition, Map<String, String> searches) {
            this.condition = condition;
            this.searches = searches;
            // The whole condition is tokenised here, and the parse methods then walk this list.
            final Matcher matcher = TOKEN.matcher(condition);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }

        /**
         * Parses one or-expression and stops. Leftover tokens, such as the 'b' in 'a b' or a stray
         * ')', are then reported as unexpected.
         */
        String parse() throws SigmaQueryCreationException {
            final String query = or();
            if (position < tokens.size()) {
                throw unexpected(tokens.get(position));
            }
            return query;
        }

        /**
         * Example: 'a or b and c' gives '(qa OR (qb AND qc))', because and() consumes 'b and c'
         * before or() sees another 'or'.
         */
        private String or() throws SigmaQueryCreationException {
            final List<String> parts = new ArrayList<>(List.of(and()));
            while (accept("or")) {
                parts.add(and());
            }
            return group(parts, "OR");
        }

        private String and() throws SigmaQueryCreationException {
            final List<String> parts = new ArrayList<>(List.of(not()));
            while (accept("and")) {
                parts.add(not());
            }
            return group(parts, "AND");
        }

        private String not() throws SigmaQueryCreationException {
            // Recursive, so 'not not a' gives '(NOT (NOT qa))'.
            return accept("not") ? "(NOT " + not() + ")" : primary();
        }

        private String primary() throws SigmaQueryCreationException {
            final String token = next();
            // The inner query is returned without extra parentheses; group() already added them
            // wherever it joined several parts.
            if (token.equals("(")) {
                final String query = or();
                if (!accept(")")) {
                    throw new SigmaQueryCreationException("Missing ')' in condition '" + condition + "'");
                }
                return query;
            }
            // '1' or 'all' counts as a quantifier only when 'of' follows. Otherwise the token is
            // looked up as an identifier name.
            if ((token.equals("1") || token.equals("all")) && accept("of")) {
                return quantified(token.equals("1") ? "OR" : "AND", next());
            }
            final String query = searches.get(token);
            // Tokens that are keywords or not name-like, such as ')' or 'a|b', are reported as
            // unexpected. Name-like tokens that are not found are reported as unknown identifiers.
            if (query == null && (KEYWORDS.contains(token) || !IDENTIFIER.matcher(token).matches())) {
                throw unexpected(token);
            }
            if (query == null) {
                throw new SigmaQueryCreationException("The condition refers to unknown search identifier '" + token + "'");
            }
            return query;
        }

        private String quantified(String operator, String target) throws SigmaQueryCreationException {
            final boolean them = target.equals("them");
            // Unless the target is 'them', it must contain exactly one '*', placed at its end:
            // 'sel*' passes, while 'sel', '*sel' and 'a*b*' fail. A lone '*' leaves an empty
            // prefix and so matches every identifier, including those starting with '_'.
            if (!them && target.indexOf('*') != target.length() - 1) {
                throw new SigmaQueryCreationException("Condition '" + condition + "' needs 'them' or a name ending in '*' after 'of', not '" + target + "'");
            }
            final String prefix = target.substring(0, target.length() - 1);
            final List<String> parts = new ArrayList<>();
            for (Map.Entry<String, String> search : searches.entrySet()) {
                // 'them' takes every identifier that does not start with '_', and a prefix takes
                // every identifier starting with it. Example: with sel1, sel2 and filter, '1 of
                // sel*' gives '(q1 OR q2)'.
                if (them ? !search.getKey().startsWith("_") : search.getKey().startsWith(prefix)) {
                    parts.add(search.getValue());
                }
            }
            if (parts.isEmpty()) {
                throw new SigmaQueryCreationException("'" + target + "' in condition '" + condition + "' matches no search identifier");
            }
            return group(parts, operator);
        }

        /**
         * Consumes the token only on an exact match, so a failed check leaves position unchanged.
         */
        private boolean accept(String token) {
            if (position < tokens.size() && tokens.get(position).equals(token)) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Unlike accept(), this always consumes a token. At the end of the tokens it throws, which
         * is how an empty condition, or one ending in 'and', is refused.
         */
        private String next() throws SigmaQueryCreationException {
            if (position >= tokens.size()) {
                throw new SigmaQueryCreationException("Condition '" + condition + "' ends unexpectedly");
            }
            return tokens.get(position++);
        }

        private SigmaQueryCreationException unexpected(String token) {
            return new SigmaQueryCreationException("Unexpected '" + token + "' in condition '" + condition + "'");
        }
    }
}
