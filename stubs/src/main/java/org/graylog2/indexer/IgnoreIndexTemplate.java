// Host stand-in: a template provider's answer that an index set gets no index template from it.
package org.graylog2.indexer;

/** The names say which template the provider declined. */
public class IgnoreIndexTemplate extends Exception {
    private final String indexTemplateName;
    private final String indexTemplateType;

    public IgnoreIndexTemplate(boolean failOnMissingTemplate, String message, String indexPrefix,
                               String indexTemplateName, String indexTemplateType) {
        super(message);
        this.indexTemplateName = indexTemplateName;
        this.indexTemplateType = indexTemplateType;
    }

    public String getIndexTemplateName() {
        return indexTemplateName;
    }

    public String getIndexTemplateType() {
        return indexTemplateType;
    }
}
