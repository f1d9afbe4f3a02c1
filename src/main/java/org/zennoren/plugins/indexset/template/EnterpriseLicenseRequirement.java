package org.zennoren.plugins.indexset.template;

import org.graylog2.indexer.indexset.template.requirement.IndexSetTemplateRequirement;

/**
 * The requirement that index set templates of the enterprise plug-ins have a licence.
 */
public class EnterpriseLicenseRequirement implements IndexSetTemplateRequirement {
}
