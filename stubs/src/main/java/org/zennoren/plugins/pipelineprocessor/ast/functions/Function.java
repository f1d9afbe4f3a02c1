// Host stand-in: a function that the host's processing pipelines call by name.
package org.zennoren.plugins.pipelineprocessor.ast.functions;

public interface Function<T> {
}
