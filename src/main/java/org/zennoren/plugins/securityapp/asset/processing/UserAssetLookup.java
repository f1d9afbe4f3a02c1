package org.zennoren.plugins.securityapp.asset.processing;

import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;

/**
 * The pipeline function that looks up a user asset; registered by the asset module, with no body in this build.
 */
public class UserAssetLookup implements Function<Object> {
}
