/*
 * Creates and packs solutions and their extensions by filling in or looking up a
 * SolutionDefinition and handing the work to the factory or serializer found in ObjectContainer.
 * Extension creation is guarded: it needs an existing solution that is not deployed in Source
 * mode.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class SolutionServiceImpl implements SolutionService {
    @Override
    public void createSolution(String solutionName, String solutionDescription) {
        SolutionDefinition solution = new SolutionDefinition();
        // Each new solution gets a random UUID id and starts at version 1.0, stamped with the
        // running framework's version.
        solution.setSolutionId(UUID.randomUUID().toString());
        solution.setSolutionName(solutionName);
        solution.setSolutionVersion("1.0");
        solution.setSolutionDescription(solutionDescription);
        solution.setFrameworkVersion(FrameworkVersion.getInstance().getVersion());
        // getBaseName drops the .java suffix, so a solution named demo gets the class
        // demo.layers.app.core.Application.
        solution.setSolutionClass(String.format("%s.layers.%s.core.%s", solutionName, "app",
                FilenameUtils.getBaseName("Application.java")));
        ObjectContainer.getInstance(SolutionFactory.class).createSolution(solution);
    }

    @Override
    public void packSolution(String solutionName, String version) {
        // The pack goes into the BakProject folder under the Dravedor directory taken from
        // DravedorEnvironment.
        File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
        ObjectContainer.getInstance(SolutionSerializer.class).packSolution(solutionName, targetDir);
    }

    @Override
    public void createSolutionExtension(String solutionName) {
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

        // The null check must come first, since the mode check below reads from the definition.
        if (solutionDefinition == null) {
            throw new ERPException(String.format("方案【%s】不存在，请检查方案名称是否正确", solutionName));
        }
        // Only solutions not deployed in Source mode may get an extension; a Source-mode one
        // throws ERPException and nothing is created.
        if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
            throw new ERPException(String.format("方案【%s】源码形式部署，不允许创建扩展", solutionName));
        }
        ObjectContainer.getInstance(SolutionExtensionFactory.class).createSolutionExtension(solutionName);
    }

    @Override
    public void packSolutionExtension(String solutionName, String version) {
        ObjectContainer.getInstance(SolutionExtensionSerializer.class).packSolutionExtension(solutionName);
    }
}
