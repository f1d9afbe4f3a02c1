/*
 * Unit tests for SigmaRuleParser and for the query strings built from detection sections. Sources
 * are parsed from UTF-8 text into detection or correlation rules. Detections are turned into query
 * strings through SigmaFieldMapper or SigmaQueryBuilder, which covers modifiers, conditions,
 * quantifiers and escaping. The parameterized refusals check that validate reports an error and
 * that parse throws with the same text.
 */
package org.zennoren.plugins.securityapp.sigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.Condition;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.Correlation;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;

class SigmaRuleParserTest {
    private final SigmaRuleParser parser = new SigmaRuleParser();

    private SigmaRule parse(String source) throws SigmaRuleParsingException {
        return parser.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    }

    /** The query of a rule titled "t" with the given detection section, indented by two spaces. */
    private String query(String detection) throws Exception {
        // The cast throws ClassCastException if the source parses as a correlation rule. In these
        // cases the mapper leaves field names unchanged.
        return new SigmaFieldMapper().getQueryStringWithMappedFields((SigmaDetectionRule) parse("title: t\ndetection:\n" + detection));
    }

    @Test
    void readsDetectionRuleWithFieldMap() throws Exception {
        final SigmaDetectionRule rule = (SigmaDetectionRule) parse("""
                title: Failed login
                id: 0b3c0c3e-8f0a-4b5a-9b3c-6d2f3e1a7c11
                level: high
                status: test
                tags: [attack.t1110]
                logsource: {product: windows}
                detection:
                  selection: {EventID: 4625, User: admin}
                  condition: selection
                """);
        assertEquals(List.of("Failed login", Level.HIGH, Status.TEST, List.of("attack.t1110"), Map.of("product", "windows")),
                List.of(rule.title(), rule.level(), rule.status(), rule.tags(), rule.logsource()));
        // Fields are ANDed in the order they appear in the selection map.
        assertEquals("(EventID:4625 AND User:admin)", SigmaQueryBuilder.createQueryString(rule.detection()));
    }

    @Test
    void listOfMapsIsOrOfMaps() throws Exception {
        // A list of maps becomes an OR of its entries, and each map ANDs its own fields.
        assertEquals("((a:1 AND b:2) OR c:3)", query("  sel:\n    - {a: 1, b: 2}\n    - {c: 3}\n  condition: sel\n"));
    }

    @Test
    void keywordsAreBareTerms() throws Exception {
        // Keywords have no field prefix, and the colons inside a keyword are escaped.
        assertEquals("(mimikatz OR sekurlsa\\:\\:logonpasswords)", query("  keywords: [mimikatz, 'sekurlsa::logonpasswords']\n  condition: keywords\n"));
    }

    @Test
    void keywordWithASpaceIsOnePhrase() throws Exception {
        // A keyword containing a space is quoted as one phrase, and quotes inside it are
        // backslash-escaped.
        assertEquals("(\"bash -i\" OR \"say \\\"hi\\\"\")", query("  keywords: ['bash -i', 'say \"hi\"']\n  condition: keywords\n"));
    }

    @Test
    void fieldListIsOrAndMappingRenamesFields() throws Exception {
        final Map<String, Object> detection = Map.of("sel", Map.of("Port", List.of(22, 3389)), "condition", "sel");
        // The mapping function is applied to every field name, and a list of values becomes an OR.
        assertEquals("(f_Port:22 OR f_Port:3389)", SigmaQueryBuilder.createQueryString(detection, field -> "f_" + field));
    }

    @Test
    void modifiersAddWildcards() throws Exception {
        // contains wraps the value in wildcards, endswith adds a leading one and startswith a
        // trailing one. Backslashes are doubled and colons and hyphens are escaped. With all, the
        // contains terms are ANDed instead of ORed.
        assertEquals("(Cmd:*whoami* AND Image:*\\\\cmd.exe AND Parent:C\\:\\\\Windows* AND (Args:*\\-a* AND Args:*\\-b*))",
                query("  sel:\n    Cmd|contains: whoami\n    Image|endswith: '\\cmd.exe'\n    Parent|startswith: 'C:\\Windows'\n"
                        + "    Args|contains|all: ['-a', '-b']\n  condition: sel\n"));
    }

    @Test
    void conditionCombinesAndOrNotAndParentheses() throws Exception {
        // not applies to the whole parenthesised group that follows it.
        assertEquals("(a:1 AND (NOT (b:2 OR c:3)))", query("  sel: {a: 1}\n  f1: {b: 2}\n  f2: {c: 3}\n  condition: sel and not (f1 or f2)\n"));
    }

    @Test
    void quantifiersTakeThemOrAPrefix() throws Exception {
        // "1 of sel_*" ORs the identifiers with that prefix. "all of them" ANDs a, b and c but
        // leaves out _private, so names starting with an underscore are not counted in them.
        assertEquals("((a:1 OR b:2) AND (NOT (a:1 AND b:2 AND c:3)))",
                query("  sel_a: {a: 1}\n  sel_b: {b: 2}\n  filter: {c: 3}\n  _private: {d: 4}\n  condition: 1 of sel_* and not all of them\n"));
    }

    @Test
    void conditionListIsOr() throws Exception {
        // A list of conditions is ORed, and each entry may carry its own not.
        assertEquals("(a:1 OR (NOT b:2))", query("  x: {a: 1}\n  y: {b: 2}\n  condition: [x, not y]\n"));
    }

    @Test
    void escapesSpecialCharactersAndKeepsSigmaEscapes() throws Exception {
        // In the single-quoted YAML, "\\*" is a Sigma-escaped backslash followed by a real
        // wildcard, while "\*" in lit stays a literal star next to the ? wildcard. The space, the
        // leading hyphen and the word AND are escaped, and a null value becomes a NOT _exists_
        // test.
        assertEquals("(path:C\\:\\\\Program\\ Files\\\\*.exe AND lit:a\\*b? AND n:\\-1 AND (NOT _exists_:gone) AND op:\\AND)",
                query("  sel:\n    path: 'C:\\Program Files\\\\*.exe'\n    lit: 'a\\*b?'\n    n: -1\n    gone: null\n    op: AND\n"
                        + "  condition: sel\n"));
    }

    @Test
    void readsCorrelationRule() throws Exception {
        final SigmaCorrelationRule rule = (SigmaCorrelationRule) parse("""
                title: Many users
                correlation:
                  type: value_count
                  rules: [failed_login, 5638f7c0-ac70-491d-8465-2a65075e0d86]
                  group-by: [Host]
                  timespan: 5m
                  condition: {gte: 3, field: User}
                """);
        // Group-by is compared as a Set, and the timespan 5m becomes a five-minute Duration.
        assertEquals(new Correlation(CorrelationType.VALUE_COUNT, List.of("failed_login", "5638f7c0-ac70-491d-8465-2a65075e0d86"),
                Set.of("Host"), Duration.ofMinutes(5), new Condition(null, 3, null, null, null, "User")), rule.correlation());
    }

    @Test
    void temporalCorrelationIsFlagged() {
        // The second argument false turns off the optional checks. A temporal correlation needs no
        // condition and is reported through isTemporal, not as an error.
        final SigmaRuleValidationResponse response = parser.validate("""
                title: Login then change
                correlation: {type: temporal_ordered, rules: login, group-by: [User], timespan: 1h}
                """, false);
        assertEquals(List.of(), response.errors());
        assertTrue(response.isTemporal());
    }

    @Test
    void optionalFieldsAreCheckedOnlyWhenAsked() {
        // The id that is not a UUID is reported only in strict mode. Strict mode also reports the
        // missing description, level and status, in that order.
        final String source = "title: t\nid: not-a-uuid\ndetection: {sel: {a: 1}, condition: sel}\n";
        assertEquals(List.of(), parser.validate(source, false).errors());
        assertEquals(List.of("The rule has no description", "The rule has no level", "The rule has no status",
                "The rule id 'not-a-uuid' is not a UUID"), parser.validate(source, true).errors());
    }

    /**
     * Each case pairs a source with a substring that must appear in one of validate's errors and
     * in the exception that parse throws.
     */
    static Stream<Arguments> refusals() {
        final String detection = "\ndetection:\n  sel: {a: 1}\n  condition: sel\n";
        return Stream.of(
                Arguments.of("title: [broken", "Invalid YAML"),
                Arguments.of("title: t\ntitle: u" + detection, "Duplicate field 'title'"),
                Arguments.of(detection, "The rule has no title"),
                Arguments.of("title: t", "neither a detection nor a correlation"),
                Arguments.of("title: t\nlevel: severe" + detection, "Unknown level 'severe'"),
                Arguments.of("title: t\ndetection: {sel: {a: 1}}", "The detection has no condition"),
                Arguments.of("title: t\ndetection: {sel: {a|base64: x}, condition: sel}", "Unsupported modifier 'base64' in 'a|base64'"),
                Arguments.of("title: t\ndetection: {sel: {a: 1}, condition: sel and filter}", "unknown search identifier 'filter'"),
                Arguments.of("title: t\ndetection: {sel: [[a]], condition: sel}", "Search identifier 'sel' must be a map"),
                Arguments.of("title: t\ndetection: {sel: {a: 1}, condition: sel | count() > 5}", "Unexpected '|'"),
                Arguments.of("title: t\ndetection: {sel: {a: 1}, condition: 1 of sel}", "needs 'them' or a name ending in '*'"),
                Arguments.of("title: t\ncorrelation: {type: burst, rules: [r], timespan: 5m}", "Unknown correlation type 'burst'"),
                Arguments.of("title: t\ncorrelation: {type: temporal, rules: [r], timespan: 5 minutes}", "Invalid timespan '5 minutes'"));
    }

    @ParameterizedTest
    @MethodSource("refusals")
    void refusesInvalidRules(String source, String error) {
        // The same source goes through validate and then parse, so both paths must reject it with
        // matching text.
        final List<String> errors = parser.validate(source, false).errors();
        assertTrue(errors.stream().anyMatch(e -> e.contains(error)), () -> errors.toString());
        final SigmaRuleParsingException thrown = assertThrows(SigmaRuleParsingException.class, () -> parse(source));
        assertTrue(thrown.getMessage().contains(error), thrown::getMessage);
    }
}
