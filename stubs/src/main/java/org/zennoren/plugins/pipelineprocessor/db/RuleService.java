// Host stand-in: the processing rules' store, bound by plug-ins; this code calls none of its members.
package org.zennoren.plugins.pipelineprocessor.db;

public interface RuleService {
}
