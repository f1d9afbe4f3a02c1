// Host stand-in: strips HTML markup from a text when it is written out.
package org.graylog2.security.html;

import com.fasterxml.jackson.databind.util.StdConverter;

public class HTMLSanitizerConverter extends StdConverter<String, String> {
    @Override
    public String convert(String value) {
        return value == null ? null : value.replaceAll("<[^>]*>", "");
    }
}
