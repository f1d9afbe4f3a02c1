// Host stand-in: a template provider's answer that an index set gets no index template from it.
package org.graylog2.indexer;

/** The names say which index set and template the provider declined. */
public class IgnoreIndexTemplate extends Exception {
    private final boolean failOnMissingTemplate;
    private final String indexPrefix;
    private final String indexTemplateName;
    private final String indexTemplateType;

    public IgnoreIndexTemplate(boolean failOnMissingTemplate, String message, String indexPrefix,
                               String indexTemplateName, String indexTemplateType) {
        super(message);
        this.failOnMissingTemplate = failOnMissingTemplate;
        this.indexPrefix = indexPrefix;
        this.indexTemplateName = indexTemplateName;
        this.indexTemplateType = indexTemplateType;
    }

    public boolean isFailOnMissingTemplate() {
        return failOnMissingTemplate;
    }

    public String getIndexPrefix() {
        return indexPrefix;
    }

    public String getIndexTemplateName() {
        return indexTemplateName;
    }

    public String getIndexTemplateType() {
        return indexTemplateType;
    }
}
