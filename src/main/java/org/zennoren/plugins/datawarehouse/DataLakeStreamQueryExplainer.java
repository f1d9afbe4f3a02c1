package org.zennoren.plugins.datawarehouse;

import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;

/**
 * The stream query explainer of the data lake. Only registered in this build: it offers no
 * explanations.
 */
public class DataLakeStreamQueryExplainer implements StreamQueryExplainer {
}
