// Host stand-in: the paged listing of processing pipelines, bound by plug-ins; this code calls none of its members.
package org.zennoren.plugins.pipelineprocessor.db;

public class PaginatedPipelineService {
}
