package org.zennoren.plugins.securityapp.asset.processing;

import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;

/**
 * The pipeline function that sets the assets that a message is associated with; registered by the asset module, with no body in this build.
 */
public class SetAssociatedAssets implements Function<Object> {
}
