package org.zennoren.plugins.securityapp.asset.processing;

import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;

/**
 * The pipeline function that removes categories from an asset; registered by the asset module, with no body in this build.
 */
public class RemoveAssetCategories implements Function<Object> {
}
