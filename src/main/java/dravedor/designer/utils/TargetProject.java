/*
 * Absolute paths for generated server code and for the current layer's GOT logic, each ending in a
 * slash.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * Both paths are computed once, when the class is initialized, so the layer path reflects the
 * layer that is current at that first use.
 */
public final class TargetProject {

    /**
     * 本次设计器生成的代码放在这里
     */
    public static final String SERVER_PATH = new File(
        FrameworkEnvironment.getDravedorDir(),
        "Project/Server/DravedorERP/"
    ).getAbsolutePath() + "/";

    /**
     * 当前图层的逻辑存放在这里
     */
    public static final String SEVER_PATH_XML = ObjectContainer.getInstance(LayerLocator.class)
    	.getLayerGOTDir(ObjectContainer.getInstance(LayerDefinationManager.class)
    			.getCurrentLayer().getLayerName()
    	).getAbsolutePath() + "/";
}
