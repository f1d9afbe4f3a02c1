// Host stand-in: the processing pipelines' store, bound by plug-ins; this code calls none of its members.
package org.zennoren.plugins.pipelineprocessor.db;

public interface PipelineService {
}
