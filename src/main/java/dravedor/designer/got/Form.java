/*
 * Keeps a form's generated server Java and client JavaScript sources in step with its XML
 * definition and removes them when the form is deleted. saveOther picks source folders from the
 * form's layer, or from the solution, plugin or extension for `app`, `plg` and `ext`. It
 * regenerates the base classes every time, renames and rewrites the editable `Form_` and
 * data-source files when names change, deletes files of data sources that were removed, and
 * rebuilds the form's import lines in the client `index.js`. deleteOther reverses this on a Delete
 * operation. All methods read the inherited `entity` (current XML), `orig` (previous XML, null for
 * a new form), `name` and `id`; the two private generators serve saveOther.
 */
package dravedor.designer.got;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Form entity whose save and delete hooks manage the per-form source tree under `forms/<simple
 * name>` on both server and client.
 */
public class Form extends Entity
{
    private Logger log = Logger.getLogger(Form.class);

    /**
     * Builds the form from an existing entity document.
     */
    public Form(EntityOperation _opr, Document _doc)
    {
        super(_opr, _doc);
    }

    /**
     * Builds a form for the given id, fixing its entity type to Form.
     */
    public Form(EntityOperation _opr, String _id)
    {
        super(_opr, EntityType.Form, _id);
    }

    /**
     * Places form XML under the `forms/` sub-path of the base entity location, e.g. name X
     * resolves through `super.getPathXml("forms/X")`.
     */
    @Override
    protected String getPathXml(String _name)
    {
        return super.getPathXml("forms/" + _name);
    }

    /**
     * Resolves the editable server class path from the simple name; if the simple name is `Order`
     * the base is asked for `forms/Order/Form_Order` with the given suffix.
     */
    @Override
    protected String getPathJava(String _name, String suffix)
    {
        String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
        return super.getPathJava("forms/" + simpleName + "/Form_" + simpleName, suffix);
    }

    /**
     * Blocks a revert when a data source points at a table created in another layer whose fields
     * or field groups were changed in the current layer; otherwise defers to the base check.
     */
    @Override
    protected String validateRevert()
    {
        //检查表字段变化
        StringBuffer validateMsg = new StringBuffer();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();
        // Reads the stored version (`orig`), not the edited entity, so the check covers the data
        // sources that a revert would bring back.
        List<Element> formDataSources = (List) orig.selectNodes("FormDataSources/FormDataSource");
        for (Element formDataSource : formDataSources)
        {
            // The table is found through the `refentityid` of the data source's `Table` property.
            Element tableElement = GOTHelper.getTable(GOTHelper.getProperty(formDataSource, "Table").attributeValue("refentityid"));

            //数据源引用的表不是在当前层创建的
            if (!currentLayer.getLayerName().equals(tableElement.attributeValue("createdLayer")))
            {
                List<Element> formDataSourceFields = (List) formDataSource.selectNodes("FormDataSourceFields/FormDataSourceField");
                for (Element formDataSourceField : formDataSourceFields)
                {
                    Element fieldProperty = GOTHelper.getProperty(formDataSourceField, "Field");
                    // Matches the table field by its id against the data-source field's
                    // `refinnerid`; a field no longer on the table gives null and is skipped.
                    Element tableField = (Element) tableElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldProperty.attributeValue("refinnerid")));
                    //在当前层被修改
                    if (tableField != null && currentLayer.getLayerName().equals(tableField.attributeValue("modifiedLayer")))
                    {
                        validateMsg.append("TableField在当前层被修改：" + tableField.attributeValue("name") + "\n");
                    }
                }

                List<Element> formDataSourceFieldGroups = (List) formDataSource.selectNodes("FormDataSourceFieldGroups/FormDataSourceFieldGroup");
                for (Element formDataSourceFieldGroup : formDataSourceFieldGroups)
                {
                    Element fieldGroupProperty = GOTHelper.getProperty(formDataSourceFieldGroup, "FieldGroup");
                    Element tableFieldGroup = (Element) tableElement.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", fieldGroupProperty.attributeValue("refinnerid")));
                    //在当前层被修改
                    if (tableFieldGroup != null && currentLayer.getLayerName().equals(tableFieldGroup.attributeValue("modifiedLayer")))
                    {
                        validateMsg.append("TableFieldGroup在当前层被修改：" + fieldGroupProperty.attributeValue("name") + "\n");
                    }
                }
            }
        }

        // Any collected line fails the revert, and the base validation runs only when none was
        // found.
        if (validateMsg.length() > 0)
        {
            return ProjectConst.ERROR(validateMsg.toString());
        }
        return super.validateRevert();
    }

    /**
     * Forms add no extra delete, save or sync checks: these three hooks return fixed passing
     * values.
     */
    @Override
    protected boolean validateDeleteOther()
    {
        return true;
    }

    @Override
    protected String validateSaveOther()
    {
        return "";
    }

    @Override
    protected boolean validateSyncOther()
    {
        return true;
    }

    /**
     * Writes every source artefact for the form after its XML is saved and returns false at the
     * first failing step. Earlier steps are not undone, so a failure can leave a partly updated
     * tree. The steps run in order: folders, `FormBase` Java and JS, editable `Form_` Java and JS,
     * data-source files, old folder cleanup, then `index.js`. The server folder gets `base`,
     * `datasource` and `datasource/base` subfolders and the client folder gets the same layout;
     * each is created only if missing.
     */
    @Override
    protected boolean saveOther()
    {
        File serverSourceDir;
        File clientRootSourceDir;
        File clientSourceDir;

        // The layer is read before updateModifiedLayer runs further down; every folder path, the
        // `Layer` parameter and the `registerClass` layer text use this captured value.
        String hostingLayer = getModifiedLayer();
        // Solution entities take their folders from the solution, plugin or extension locator by
        // layer, and any other layer name throws. Non-solution entities use the plain layer
        // locator.
        if (isSolutionEntity())
        {
            if ("app".equals(hostingLayer))
            {
                serverSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolutionName());
                clientRootSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceRootDir(getSolutionName());
                clientSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceDir(getSolutionName());
            }
            else if ("plg".equals(hostingLayer))
            {
                // For a plugin the owning solution name comes from the plugin definition, and both
                // names are needed to find the plugin folders.
                String solutionPluginName = getSolutionPluginName();
                SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(
                        solutionPluginName);
                serverSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPlugin.getSolutionName(),
                        solutionPluginName);
                clientRootSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceRootDir(
                        solutionPlugin.getSolutionName(), solutionPluginName);
                clientSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceDir(solutionPlugin.getSolutionName(),
                        solutionPluginName);
            }
            else if ("ext".equals(hostingLayer))
            {
                serverSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(getSolutionName());
                clientRootSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceRootDir(getSolutionName());
                clientSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceDir(getSolutionName());
            }
            else
            {
                throw new ERPException("无法获取Form节点的Java路径！");
            }
        }
        else
        {
            // Here the layer name alone selects the server, client-root and client source folders.
            serverSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(hostingLayer);
            clientRootSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(hostingLayer);
            clientSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(hostingLayer);
        }
        
        //Java路径
        File formServerPackagePath = new File(serverSourceDir, "/forms/" + getSimpleName());
        //JS路径
        File clientFormsPackagePath = new File(clientSourceDir, "/forms/");

        //创建服务端Form目录
        if (!FileIO.findOrCreateFolder(formServerPackagePath.getAbsolutePath()))
            return false;
        //创建客户端Form目录
        if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName()).getAbsolutePath()))
            return false;

        //创建服务端Form/base目录
        if (!FileIO.findOrCreateFolder(new File(formServerPackagePath, "/base").getAbsolutePath()))
            return false;
        //创建客户端Form/base目录
        if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName() + "/base").getAbsolutePath()))
            return false;
        //创建服务端Form/datasource目录
        if (!FileIO.findOrCreateFolder(new File(formServerPackagePath, "/datasource").getAbsolutePath()))
            return false;
        //创建客户端Form/datasource目录
        if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName() + "/datasource").getAbsolutePath()))
            return false;
        //创建服务端Form/datasource/base目录
        if (!FileIO.findOrCreateFolder(new File(formServerPackagePath, "/datasource/base").getAbsolutePath()))
            return false;
        //创建客户端Form/datasource/base目录
        if (!FileIO.findOrCreateFolder(new File(clientFormsPackagePath, getSimpleName() + "/datasource/base").getAbsolutePath()))
            return false;
        
        // Marks the entity and its data sources as modified in the edit layer before generation.
        // The hosting layer used for paths stays the value captured above.
        updateModifiedLayer();
        String origName;
        String origSimpleName;
        // A new form has no stored version, so both old names are empty strings and the rename
        // branches below compare against "".
        if (orig == null)
        {
            origName = "";
            origSimpleName = "";
        }
        else
        {
            origName = orig.attributeValue("name");
            origSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(origName);
        }

        String simpleName = getSimpleName();
        // Generated JS lines are joined with the platform separator, so files differ in line
        // endings across operating systems.
        String lineSeparator = System.getProperty("line.separator");

        //注意：对于表单，重复保存时，类名、function名、文件名如果是需要不变的，则使用原名，原因是Entity保存时，节点上的都是新的name。
        Map<String, Object> params = new HashMap<String, Object>();
        //Layer参数
        params.put("Layer", hostingLayer);
        // The underlying layer is the layer below the one holding this entity; the literal
        // `Dravedor_ERP_No_More_Layer` means there is none. The `LowerLayer` parameters are passed
        // only when such a layer exists and the form was created in a different layer than the one
        // it is modified in.
        String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType, id);
        if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer()))
        {
            params.put("LowerLayer", lowerLayer);
            // `app` and `ext` map to the solution name, `plg` to the plugin name, and any other
            // layer to `dravedor.erp`.
            if ("app".equals(lowerLayer))
            {
                params.put("LowerLayerPackagePrefix", getSolutionName());
            }
            else if ("plg".equals(lowerLayer))
            {
                params.put("LowerLayerPackagePrefix", getSolutionPluginName());
            }
            else if ("ext".equals(lowerLayer))
            {
                params.put("LowerLayerPackagePrefix", getSolutionName());
            }
            else
                params.put("LowerLayerPackagePrefix", "dravedor.erp");
        }
        //包前缀
        if (isSolutionEntity())
        {
            // Only the `plg` layer uses the plugin name as package prefix; other solution layers
            // use the solution name.
            if ("plg".equals(getModifiedLayer()))
                params.put("PackagePrefix", getSolutionPluginName());
            else
                params.put("PackagePrefix", getSolutionName());
        }
        else
            params.put("PackagePrefix", "dravedor.erp");
        // The simple name of the current (possibly new) name drives every generated class and file
        // name below.
        String formSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
        params.put("EntitySimpleName", formSimpleName);
        //FormType参数
        params.put("FormType", GOTHelper.getPropertyValue(entity, "FormType"));

        //是否需要查询(Query)
        params.put("ExecuteQuery", "true");
        // Finds plugin form items modified in the hosting layer whose `PluginType` property value
        // is `Radio`. The trailing `../../..` climbs from `Value` back through `Property` and
        // `Properties` to the `FormItem`.
        List<Element> radioFormItems = (List) entity.selectNodes(String.format("./FormDesign//FormItem[@type='Plugin' and @modifiedLayer='%s']/Properties/Property/Name[text()='PluginType']/../Value[text()='Radio']/../../..", hostingLayer));
        for (Element radioFormItemElement : radioFormItems)
        {
            Element dataSourceProperty = GOTHelper.getProperty(radioFormItemElement, "DataSource");
            Element dataColumnProperty = GOTHelper.getProperty(radioFormItemElement, "DataColumn");
            // One radio item bound to both a data source (`innerid`) and a column (`refinnerid`)
            // turns ExecuteQuery off, so the loop stops at the first match.
            if (dataSourceProperty != null && StringUtils.isNotBlank(dataSourceProperty.attributeValue("innerid")) && dataColumnProperty != null
                    && StringUtils.isNotBlank(dataColumnProperty.attributeValue("refinnerid")))
            {
                params.put("ExecuteQuery", "false");
                break;
            }
        }

        //----------------重构 Form_Base begin------------------
        //服务端Form_Base.java必须每次保存都重建
        String pathXslt = "/Xslt/GOT/Form_";
        // The XSLT input is the XML stored under the new name, so the regenerated base reflects
        // the just-saved definition.
        String pathXml = getPathXml(name);
        // The base Java file is overwritten on every save, so hand edits to it are not kept.
        if (!XMLHelper.transform(Form.class.getResource(pathXslt + "JavaBase.xslt"), pathXml, getPathJavaBase(name), params))
            return false;
        //服务端Form_Base.java存在，强制Rename
        if (StringHelper.isNotBlank(origName) && !origName.equals(name) && origName.equalsIgnoreCase(name))
        {
            // Reached only when old and new names differ in letter case alone, e.g. `Sales` to
            // `sales`. On a case-insensitive file system the transform above wrote into the file
            // with the old spelling, and this rename gives it the new spelling.
            File origJavaBase = new File(getPathJavaBase(origName));
            File newJavaBase = new File(getPathJavaBase(name));
            if (origJavaBase.exists())
            {
                FileIO.rename(origJavaBase.getAbsolutePath(), newJavaBase.getAbsolutePath());
            }
        }
        //客户端FormBase_**.js必须每次保存时重建
        StringBuffer codeBuffer = new StringBuffer();
        // Client base class with one string field per form item, dots turned into underscores; an
        // item `Grid.Col1` becomes `Grid_Col1="Grid.Col1";`.
        codeBuffer.append("export default class FormBase_").append(formSimpleName).append(lineSeparator);
        codeBuffer.append("{").append(lineSeparator);
        // `//FormItem` collects items at any depth of the design tree, in document order.
        List<Element> formItems = (List) entity.selectNodes("./FormDesign//FormItem");
        for (Element formItemElement : formItems)
        {
            String formItemName = formItemElement.attributeValue("name");
            codeBuffer.append("    ").append(String.format("%s=\"%s\";", formItemName.replace(".", "_"), formItemName)).append(lineSeparator);
        }
        codeBuffer.append("}").append(lineSeparator);
        // The JS base is named from formSimpleName, which is computed from the same `name` as
        // simpleName.
        File formBaseJsPath = new File(clientFormsPackagePath, String.format("%s/base/FormBase_%s.js", formSimpleName, formSimpleName));
        //客户端FormBase_**.js的rename操作
        if (StringUtils.isNotBlank(origName) && !name.equals(origName))
        {
            // Any name change, including case, deletes the old JS base, because the new one is
            // written under the new name next.
            File origFormBaseJsPath = new File(clientFormsPackagePath, String.format("%s/base/FormBase_%s.js", origSimpleName, origSimpleName));
            if (origFormBaseJsPath.exists())
                origFormBaseJsPath.delete();
        }
        //保存客户端FormBase_**.js
        FileIO.save(formBaseJsPath.getAbsolutePath(), codeBuffer.toString());
        //----------------重构 Form_Base end------------------

        String serverPackagePrefix = null;//服务端Form_JAVA 包名前缀
        // Package text used to locate old headers, e.g. solution `sol` in layer `app` gives
        // `sol.layers.app.forms`; non-solution entities use `dravedor.erp.layers.<layer>.forms`.
        if (isSolutionEntity())
            serverPackagePrefix = String.format("%s.layers.%s.forms", getSolutionName(), getModifiedLayer());
        else
            serverPackagePrefix = String.format("dravedor.erp.layers.%s.forms", getModifiedLayer());
        // When no editable Java file exists under the old name, for example for a new form, it is
        // generated from `Java.xslt`. Otherwise the existing file is kept and only its package,
        // import and class header lines are rewritten, preserving hand-written code.
        String filePathJavaOrig = getPathJava(origName, "java");
        String filePathJavaNew = getPathJava(name, "java");
        //重新创建服务端Form_**.java
        if (!FileIO.exists(filePathJavaOrig))
        {
            if (!XMLHelper.transform(Form.class.getResource(pathXslt + "Java.xslt"), pathXml, filePathJavaNew, params))
                return false;
        }
        //rename服务端Form_**.java，将package、import、类名等替换
        else
        {
            // The file is moved only when the name changed; with the same name it is rewritten in
            // place and the replacements leave the text unchanged.
            if (!origName.equals(name) && !FileIO.rename(filePathJavaOrig, filePathJavaNew))
                return false;
            String javaCodeText = FileIO.load(filePathJavaNew);

            // replaceFirst treats its first argument as a regular expression, and each pattern
            // only matches the exact header text the templates produce. If the header was edited
            // by hand, nothing matches and the file is saved unchanged.
            javaCodeText = javaCodeText.replaceFirst(String.format("package " + serverPackagePrefix + ".%s;", origSimpleName), String.format("package " + serverPackagePrefix + ".%s;", simpleName));
            javaCodeText = javaCodeText.replaceFirst(String.format("import " + serverPackagePrefix + ".%s.base.FormBase_%s", origSimpleName, origSimpleName),
                    String.format("import " + serverPackagePrefix + ".%s.base.FormBase_%s", simpleName, simpleName));
            javaCodeText = javaCodeText.replaceFirst(String.format("public class Form_%s extends FormBase_%s", origSimpleName, origSimpleName),
                    String.format("public class Form_%s extends FormBase_%s", simpleName, simpleName));
            //保存服务端Form_**.java文件
            if (!FileIO.save(filePathJavaNew, javaCodeText))
                return false;
        }

        //----------------重构 Form_**.js begin------------------
        File origFormJSPath = new File(clientFormsPackagePath, String.format("%s/Form_%s.js", origSimpleName, origSimpleName));
        // An existing client `Form_` file is renamed and its import, class and registration lines
        // are updated by literal replacement; otherwise a fresh skeleton is written.
        File formJSPath = new File(clientFormsPackagePath, String.format("%s/Form_%s.js", simpleName, simpleName));
        if (origFormJSPath.exists())
        {
            if (!origName.equals(name) && !FileIO.rename(origFormJSPath.getAbsolutePath(), formJSPath.getAbsolutePath()))
                return false;
            String codeText = FileIO.load(formJSPath.getAbsolutePath());
            codeText = codeText.replace(String.format("import FormBase_%s from './base/FormBase_%s'; ", origSimpleName, origSimpleName),
                    String.format("import FormBase_%s from './base/FormBase_%s'; ", simpleName, simpleName));
            codeText = codeText.replace(String.format("export default class Form_%s extends FormBase_%s ", origSimpleName, origSimpleName),
                    String.format("export default class Form_%s extends FormBase_%s ", simpleName, simpleName));
            // The registration pattern embeds the hosting layer, so it matches only a line that
            // was registered under the same layer.
            codeText = codeText.replace(String.format("ObjectContainer.registerClass({layerName:\"" + hostingLayer + "\",cls:Form_%s,clsName:\"Form_%s\"});", origSimpleName, origSimpleName),
                    String.format("ObjectContainer.registerClass({layerName:\"" + hostingLayer + "\",cls:Form_%s,clsName:\"Form_%s\"});", simpleName, simpleName));
            FileIO.save(formJSPath.getAbsolutePath(), codeText.toString());
        }
        else
        {
            // New skeleton: the base import plus framework imports, an empty subclass and a
            // `registerClass` call tagged with the hosting layer.
            codeBuffer = new StringBuffer();
            codeBuffer.append(String.format("import FormBase_%s from './base/FormBase_%s'; ", simpleName, simpleName)).append(lineSeparator);
            codeBuffer.append("import CommandResult from 'framework/CommandResult';").append(lineSeparator);
            codeBuffer.append("import ObjectContainer from 'framework/ObjectContainer';").append(lineSeparator);
            codeBuffer.append("import LayerUtil from 'framework/LayerUtil';").append(lineSeparator);
            codeBuffer.append(String.format("export default class Form_%s extends FormBase_%s {", simpleName, simpleName)).append(lineSeparator);
            codeBuffer.append(lineSeparator);
            codeBuffer.append("}").append(lineSeparator);
            codeBuffer.append(String.format("ObjectContainer.registerClass({layerName:\"" + hostingLayer + "\",cls:Form_%s,clsName:\"Form_%s\"});", simpleName, simpleName));
            FileIO.save(formJSPath.getAbsolutePath(), codeBuffer.toString());
        }
        //----------------重构 Form_**.js end------------------

        //----------------重构 DataSource begin------------------
        String origDataSourceJavaPath = new File(serverSourceDir, String.format("/forms/%s/datasource/Form_%s_DataSource_", origSimpleName, origSimpleName)).getAbsolutePath();
        String origDataSourceBaseJavaPath = new File(serverSourceDir, String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_", origSimpleName, origSimpleName)).getAbsolutePath();
        String dataSourceJavaPath = new File(serverSourceDir, String.format("/forms/%s/datasource/Form_%s_DataSource_", getSimpleName(), getSimpleName())).getAbsolutePath();
        String dataSourceBaseJavaPath = new File(serverSourceDir, String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_", getSimpleName(), getSimpleName())).getAbsolutePath();
        // The client prefixes are Files, turned back into strings when concatenated with the
        // data-source name below.
        File origDataSourceJSPath = new File(clientFormsPackagePath, String.format("/%s/datasource/Form_%s_DataSource_", origSimpleName, origSimpleName));
        File origDataSourceBaseJSPath = new File(clientFormsPackagePath, String.format("/%s/datasource/base/Form_%s_DataSourceBase_", origSimpleName, origSimpleName));
        File dataSourceJSPath = new File(clientFormsPackagePath, String.format("/%s/datasource/Form_%s_DataSource_", getSimpleName(), getSimpleName()));
        File dataSourceBaseJSPath = new File(clientFormsPackagePath, String.format("/%s/datasource/base/Form_%s_DataSourceBase_", getSimpleName(), getSimpleName()));
        List<Element> dataSourceElements = (List) entity.selectNodes("./FormDataSources/FormDataSource");
        // For a new form, every data source gets both Java files and both JS files generated from
        // scratch.
        if (orig == null)
        {
            for (Element dataSourceElement : dataSourceElements)
            {
                if (!createJavaFile_FormDataSource(dataSourceElement, pathXslt, dataSourceJavaPath, dataSourceBaseJavaPath, true))
                    return false;
                createJSFile_FormDataSource(dataSourceElement, dataSourceJSPath, dataSourceBaseJSPath, hostingLayer, true);
            }
        }
        else
        {
            for (Element dataSourceElement : dataSourceElements)
            {
                // Old and new data sources are paired by id, so a renamed data source still finds
                // its old files.
                Element origDataSourceEleent = (Element) orig.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']", dataSourceElement.attributeValue("id")));
                // A data source added to an existing form is generated exactly as for a new form.
                if (origDataSourceEleent == null)
                {
                    if (!createJavaFile_FormDataSource(dataSourceElement, pathXslt, dataSourceJavaPath, dataSourceBaseJavaPath, true))
                        return false;
                    createJSFile_FormDataSource(dataSourceElement, dataSourceJSPath, dataSourceBaseJSPath, hostingLayer, true);
                }
                else
                {
                    String dataSourceName = dataSourceElement.attributeValue("name");
                    String origDataSourceName = origDataSourceEleent.attributeValue("name");
                    String dataSourceSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(dataSourceName);
                    String origDataSourceSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(origDataSourceName);
                    // Old path uses the old form and data-source names, new path the current ones.
                    String origFormDataSourceJavaPath = origDataSourceJavaPath + origDataSourceSimpleName + ".java";
                    String formDataSourceJavaPath = dataSourceJavaPath + dataSourceSimpleName + ".java";
                    //服务端Form_DataSource_**.java文件的rename
                    if (!name.equals(origName) || !dataSourceName.equals(origDataSourceName))
                    {
                        // On any change of the form or data-source name, including case, the
                        // editable Java file is moved, and a failed move aborts the save.
                        if (!FileIO.rename(origFormDataSourceJavaPath, formDataSourceJavaPath))
                            return false;
                    }
                    // If no editable file is present after the move step, both Java files are
                    // regenerated. Otherwise its headers are patched and only the base is rebuilt.
                    if (!FileIO.exists(formDataSourceJavaPath))
                    {
                        if (!createJavaFile_FormDataSource(dataSourceElement, pathXslt, dataSourceJavaPath, dataSourceBaseJavaPath, true))
                            return false;
                    }
                    else
                    {
                        //替换FormDataSourceJavaFile包名、类名等信息
                        String codeText = FileIO.load(formDataSourceJavaPath);
                        // Same regex-based header rewrite as for the form class: package, class
                        // declaration, then the import of its base class.
                        codeText = codeText.replaceFirst(String.format("package " + serverPackagePrefix + ".%s.datasource;", origSimpleName),
                                String.format("package " + serverPackagePrefix + ".%s.datasource;", simpleName));
                        codeText = codeText.replaceFirst(
                                String.format("public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s", origSimpleName, origDataSourceSimpleName, origSimpleName,
                                        origDataSourceSimpleName),
                                String.format("public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s", simpleName, dataSourceSimpleName, simpleName, dataSourceSimpleName));
                        codeText = codeText.replaceFirst(
                                String.format("import " + serverPackagePrefix + ".%s.datasource.base.Form_%s_DataSourceBase_%s", origSimpleName, origSimpleName, origDataSourceSimpleName),
                                String.format("import " + serverPackagePrefix + ".%s.datasource.base.Form_%s_DataSourceBase_%s", simpleName, simpleName, dataSourceSimpleName));
                        //重命名后的服务端Form_DataSource_**.java保存
                        if (!FileIO.save(formDataSourceJavaPath, codeText))
                            return false;

                        //仅大小写不同的改名时，对FormDataSourceBase.java文件做Rename
                        String pathBaseForm = origDataSourceBaseJavaPath + origDataSourceSimpleName + ".java";
                        // The base file is moved only for a case-only change of the form or
                        // data-source name, for the same file-system reason as the form base. In
                        // every other case the regeneration that follows writes it at the new path
                        // directly.
                        String pathBaseTo = dataSourceBaseJavaPath + dataSourceSimpleName + ".java";
                        if ((!name.equals(origName) && name.equalsIgnoreCase(origName)) || (!dataSourceName.equals(origDataSourceName) && dataSourceName.equalsIgnoreCase(origDataSourceName)))
                        {
                            if (!FileIO.rename(pathBaseForm, pathBaseTo))
                                return false;
                        }
                        //服务端必须重建FormDataSourceBase.java
                        if (!createJavaFile_FormDataSource(dataSourceElement, pathXslt, dataSourceJavaPath, dataSourceBaseJavaPath, false))
                            return false;
                    }

                    //删除客户端旧的FormDataSourceBaseJS文件
                    File origFormDataSourceBaseJSPath = new File(origDataSourceBaseJSPath + origDataSourceSimpleName + ".js");
                    // The old client base is always deleted because it is rebuilt right after,
                    // possibly under a new name.
                    if (origFormDataSourceBaseJSPath.exists())
                        origFormDataSourceBaseJSPath.delete();

                    //客户端必须重建FormDataSourceBase.js
                    codeBuffer = new StringBuffer();
                    // Rebuilt client base with the instance fields of createJSFile_FormDataSource
                    // plus static `Record_Field_` constants of the form `<data source name>.<field
                    // with lower-case first letter>`. A field `Qty` in data source `Lines` gives
                    // `Qty="Qty";` and `static Record_Field_Qty="Lines.qty";`.
                    codeBuffer.append(String.format("export default class Form_%s_DataSourceBase_%s {", simpleName, dataSourceSimpleName)).append(lineSeparator);
                    List<Element> formDataSourceFieldElements = (List) dataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
                    for (Element dataSourceFieldElement : formDataSourceFieldElements)
                    {
                        String dataSourceFieldName = dataSourceFieldElement.attributeValue("name");
                        codeBuffer.append("    ").append(String.format("%s=\"%s\";", dataSourceFieldName.replace(".", "_"), dataSourceFieldName)).append(lineSeparator);
                    }
                    // Second pass so that all instance fields come before all static constants.
                    for (Element dataSourceFieldElement : formDataSourceFieldElements)
                    {
                        String dataSourceFieldName = dataSourceFieldElement.attributeValue("name");
                        codeBuffer.append("    ")
                                .append(String.format("static Record_Field_%s=\"%s.%s\";", dataSourceFieldName.replace(".", "_"), dataSourceElement.attributeValue("name"),
                                        StringHelper.lowerFirst(dataSourceFieldName)))
                                .append(lineSeparator);
                    }
                    codeBuffer.append("}").append(lineSeparator);
                    //客户端保存FormDataSourceBase.js
                    FileIO.save(new File(dataSourceBaseJSPath + dataSourceSimpleName + ".js").getAbsolutePath(), codeBuffer.toString());

                    //客户端FormDataSource相关文件Rename
                    File origFormDataSourceJSPath = new File(origDataSourceJSPath + origDataSourceSimpleName + ".js");
                    File formDataSourceJSPath = new File(dataSourceJSPath + dataSourceSimpleName + ".js");
                    // Unlike the Java file, the client data-source file is moved only when a name
                    // differs ignoring case, so a case-only rename keeps its old file name.
                    if (!name.equalsIgnoreCase(origName) || !dataSourceName.equalsIgnoreCase(origDataSourceName))
                    {
                        if (!FileIO.rename(origFormDataSourceJSPath.getAbsolutePath(), formDataSourceJSPath.getAbsolutePath()))
                            return false;
                    }
                    //客户端FormDataSource.js不存在时重新生成
                    if (!FileIO.exists(formDataSourceJSPath.getAbsolutePath()))
                    {
                        // The base was already written above, so only the editable JS file is
                        // generated.
                        createJSFile_FormDataSource(dataSourceElement, dataSourceJSPath, dataSourceBaseJSPath, hostingLayer, false);
                    }
                    else
                    {
                        String codeText = FileIO.load(formDataSourceJSPath.getAbsolutePath());
                        // Literal replacements of the import, class and registration lines, each
                        // needing the exact generated text including the trailing space in the
                        // class pattern.
                        codeText = codeText.replace(String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';", origSimpleName, origDataSourceSimpleName, origSimpleName,
                                origDataSourceSimpleName),
                                String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';", simpleName, dataSourceSimpleName, simpleName, dataSourceSimpleName));
                        codeText = codeText.replace(String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s ", origSimpleName, origDataSourceSimpleName, origSimpleName,
                                origDataSourceSimpleName), String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s ", simpleName, dataSourceSimpleName, simpleName,
                                dataSourceSimpleName));
                        codeText = codeText.replace(String.format("ObjectContainer.registerClass({layerName:\"" + hostingLayer + "\",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",
                                origSimpleName, origDataSourceSimpleName, origSimpleName, origDataSourceSimpleName),
                                String.format("ObjectContainer.registerClass({layerName:\"" + hostingLayer + "\",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",
                                        simpleName, dataSourceSimpleName, simpleName, dataSourceSimpleName));
                        FileIO.save(formDataSourceJSPath.getAbsolutePath(), codeText);
                    }
                }
            }
            // Data sources present in the stored version but missing by id from the current one
            // lose all four files, located under the old form name.
            List<Element> origDataSourceElements = (List) orig.selectNodes("./FormDataSources/FormDataSource");
            for (Element dataSourceElement : origDataSourceElements)
            {
                Element newFds = (Element) entity.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']", dataSourceElement.attributeValue("id")));
                if (newFds == null)
                {
                    String fdsName = dataSourceElement.attributeValue("name");
                    String fdsSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(fdsName);
                    FileIO.delete(origDataSourceJavaPath + fdsSimpleName + ".java");
                    FileIO.delete(origDataSourceBaseJavaPath + fdsSimpleName + ".java");
                    FileIO.delete(origDataSourceJSPath + fdsSimpleName + ".js");
                    FileIO.delete(origDataSourceBaseJSPath + fdsSimpleName + ".js");
                }
            }
        }
        //----------------重构 DataSource end------------------

        //----------------resource 迁移 begin------------
        if (!origName.equals(name) && !origName.equals(""))
        {
            //服务端重命名
            if (origName.equalsIgnoreCase(name))
            {
                // A case-only folder rename goes through a temporary name with a timestamp suffix.
                // A direct rename to a name differing only in case can be refused or ignored on
                // case-insensitive file systems, and both steps must succeed.
                File srcDir = new File(serverSourceDir, "/forms/" + origSimpleName);
                File distDir = new File(serverSourceDir, "/forms/" + simpleName);
                File middleDir = new File(distDir.getParentFile(), distDir.getName() + System.currentTimeMillis());
                boolean result = srcDir.renameTo(middleDir) && middleDir.renameTo(distDir);
                if (!result)
                {
                    log.debug(String.format("Form【%s】文件件重命名失败", origSimpleName));
                    return false;
                }
            }
            //服务器端旧文件处理
            else if (!FileIO.xDeleteFolder(serverSourceDir.getAbsolutePath() + "/forms/" + origSimpleName))
            {
                return false;
            }
        }
        //客户端旧文件删除
        if (StringUtils.isNotBlank(origName) && !origName.equals(name) && !origName.equalsIgnoreCase(name))
        {
            // The old client folder is removed only for a rename that is not case-only, since in
            // that case it would be the same folder.
            File origFormDir = new File(clientFormsPackagePath, origSimpleName);
            if (origFormDir.exists())
                FileIO.xDeleteFolder(origFormDir.getAbsolutePath());
        }
        // Rebuilds this form's import lines in the client `index.js`; a missing file starts from
        // an empty list and is created by the write.
        try
        {
            //客户端index.js文件的修改
            List<String> lines = new ArrayList<String>();
            File indexJS = new File(clientRootSourceDir, "index.js");
            if (indexJS.exists())
            {
                lines = FileUtils.readLines(indexJS, "UTF-8");
            }

            //客户端旧文件相关行删除
            if (StringUtils.isNotBlank(origSimpleName))
            {
                // Removes the form import and all its data-source imports under the old simple
                // name. On a resave with an unchanged name these are the current lines, so
                // repeated saves never duplicate them; a new form has a blank old name and nothing
                // is removed.
                ListIterator<String> iterator = lines.listIterator();
                while (iterator.hasNext())
                {
                    String line = iterator.next();
                    if (line.trim().startsWith(String.format("import Form_%s from ", origSimpleName)) || line.trim().startsWith(String.format("import Form_%s_DataSource_", origSimpleName)))
                        iterator.remove();
                }
            }
            //上次保存补充的末尾空行不保留
            while (!lines.isEmpty() && StringUtils.isBlank(lines.get(lines.size() - 1)))
                lines.remove(lines.size() - 1);
            //客户端index.js新文件相关行新增
            lines.add(String.format("import Form_%s from 'forms/%s/Form_%s';", simpleName, simpleName, simpleName));
            // One import per current data source, after the form's own import, all appended at the
            // end of the file.
            for (Element dataSourceElement : dataSourceElements)
            {
                String dataSourceName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(dataSourceElement.attributeValue("name"));
                lines.add(String.format("import Form_%s_DataSource_%s from 'forms/%s/datasource/Form_%s_DataSource_%s';", simpleName, dataSourceName, simpleName, simpleName, dataSourceName));
            }

            //补充末尾的空行
            lines.add(System.getProperty("line.separator"));
            // writeLines ends every entry with a line separator, so the added separator entry
            // leaves trailing blank lines that the next save strips before appending.
            FileUtils.writeLines(indexJS, "utf-8", lines);
        }
        catch (IOException e)
        {
            // Any read or write failure on `index.js` is logged and fails the save; the source
            // files written before remain.
            log.warn("修改Client Form index.js错误", e);
            return false;
        }
        //----------------resource 迁移 end------------

        return true;
    }

    /**
     * Besides the base update, raises each data source's `modifiedLayer` to the designer's edit
     * layer when the edit layer has a higher level. With edit level 3 and data-source level 2 it
     * is set to the edit layer; a data source already at a level of 3 or higher keeps its value.
     */
    @Override
    protected void updateModifiedLayer()
    {
        super.updateModifiedLayer();

        LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
        // The edit layer comes from the designer context, not from the entity's own modified
        // layer.
        String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();

        List<Element> formDataSources = (List) entity.selectNodes("./FormDataSources/FormDataSource");
        for (Element formDataSource : formDataSources)
        {
            String modifiedLayer = formDataSource.attributeValue("modifiedLayer");
            if (!currentLayer.equals(modifiedLayer) && layerLevelManager.getLayerLevel(currentLayer) > layerLevelManager.getLayerLevel(modifiedLayer))
            {
                formDataSource.attribute("modifiedLayer").setValue(currentLayer);
            }
        }
    }

    /**
     * On a Delete operation removes the form's server folder, its client folder and its `index.js`
     * import lines; for any other operation it does nothing and succeeds.
     */
    @Override
    protected boolean deleteOther()
    {
        try
        {
            //执行删除逻辑
            if (operation != EntityOperation.Delete)
                return true;

            File clientRootSourceDir, clientFormSourceDir;

            // 删除服务端代码
            String serverPath;
            // Folder selection mirrors saveOther, by the modified layer, except that the plugin
            // branch passes the definition's own name.
            String modifiedLayer = getModifiedLayer();
            if (isSolutionEntity())
            {
                if ("app".equals(modifiedLayer))
                {
                    serverPath = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolutionName()).getAbsolutePath() + "/forms/"
                            + getSimpleName();
                    clientRootSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceRootDir(getSolutionName());
                    clientFormSourceDir = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceDir(getSolutionName()), "/forms/"
                            + getSimpleName());
                }
                else if ("plg".equals(modifiedLayer))
                {
                    SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(getSolutionPluginName());
                    serverPath = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionName(),
                            solutionPluginDefinition.getName()).getAbsolutePath()
                            + "/forms/" + getSimpleName();
                    clientRootSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceRootDir(
                            solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName());
                    clientFormSourceDir = new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceDir(
                            solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()), "/forms/" + getSimpleName());
                }
                else if ("ext".equals(modifiedLayer))
                {
                    serverPath = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(getSolutionName())
                            .getAbsolutePath() + "/forms/" + getSimpleName();
                    clientRootSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceRootDir(getSolutionName());
                    clientFormSourceDir = new File(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceDir(getSolutionName()),
                            "/forms/" + getSimpleName());
                }
                else
                {
                    throw new ERPException("无法获取Form节点的Java路径！");
                }
            }
            else
            {
                // The File returned by the locator is joined to the sub-path through string
                // concatenation.
                serverPath = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayer) + "/forms/" + getSimpleName();
                clientRootSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(modifiedLayer);
                clientFormSourceDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(modifiedLayer), "/forms/" + getSimpleName());
            }

            // A failed server delete stops here, so the client folder and `index.js` are left
            // untouched.
            if (!FileIO.xDeleteFolder(serverPath))
            {
                log.error("xDeleteFolder(serverPath) error:" + serverPath);
                return false;
            }

            // 删除客户端代码
            if (clientFormSourceDir.exists())
                FileUtils.deleteDirectory(clientFormSourceDir);

            // 更新index.js
            File indexJS = new File(clientRootSourceDir, "index.js");
            // Drops the form import and every `Form_<name>_DataSource_` import, matching on
            // trimmed line starts; without an `index.js` there is nothing to update.
            if (indexJS.exists())
            {
                List<String> lines = FileUtils.readLines(indexJS, "utf-8");
                ListIterator<String> iterator = lines.listIterator();
                while (iterator.hasNext())
                {
                    String line = iterator.next();
                    if (line.trim().startsWith(String.format("import Form_%s from ", getSimpleName())) || line.trim().startsWith(String.format("import Form_%s_DataSource_", getSimpleName())))
                        iterator.remove();
                }
                FileUtils.writeLines(indexJS, "utf-8", lines);
                return true;
            }
            return true;
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions pass through unchanged, while checked ones such as I/O errors are
            // wrapped in ERPException.
            throw e;
        }
        catch (Exception e)
        {
            throw new ERPException(e);
        }
    }

    /**
     * Path of the regenerated server base class, `forms/<simple>/base/FormBase_<simple>` with
     * suffix `java`, for the given name.
     */
    private String getPathJavaBase(String name)
    {
        String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
        return super.getPathJava("forms/" + simpleName + "/base/FormBase_" + simpleName, "java");
    }

    /**
     * Generates the data-source base Java file, and with generateDS also the editable data-source
     * file, from XSLT. It works on a copy of the data-source element so that the added `formName`
     * attribute does not change the entity document; the copy becomes the root of a new document
     * and is serialized for the transforms.
     */
    private boolean createJavaFile_FormDataSource(Element fds, String pathXslt, String dsPath, String dsBasePath, boolean generateDS)
    {
        String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType, id);

        fds = fds.createCopy();
        fds.addAttribute("formName", name);
        Document doc = DocumentHelper.createDocument(fds);
        Reader reader = new StringReader(doc.asXML());
        // The layer is read before updateModifiedLayer runs two lines below, so parameters and
        // prefix use the value from before this call.
        String modifiedLayer = getModifiedLayer();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Layer", modifiedLayer);
        params.put("FormSimpleName", getSimpleName());
        updateModifiedLayer();
        // Lower-layer parameters depend on the data source's own `createdLayer`, not the form's,
        // and on an underlying layer existing.
        if (!fds.attributeValue("createdLayer").equals(modifiedLayer) && !lowerLayer.equals("Dravedor_ERP_No_More_Layer"))
        {
            params.put("LowerLayer", lowerLayer);
            if ("app".equals(lowerLayer))
            {
                params.put("LowerLayerPackagePrefix", getSolutionName());
            }
            else if ("plg".equals(lowerLayer))
            {
                params.put("LowerLayerPackagePrefix", getSolutionPluginName());
            }
            else if ("ext".equals(lowerLayer))
            {
                params.put("LowerLayerPackagePrefix", getSolutionName());
            }
            else
                params.put("LowerLayerPackagePrefix", "dravedor.erp");
        }

        String packagePrefix;
        // `app` takes the solution name and `plg` the plugin name. `ext` takes the plugin's owning
        // solution for plugin entities and the solution name otherwise. Every other layer takes
        // `dravedor.erp`.
        if ("app".equals(modifiedLayer))
        {
            packagePrefix = getSolutionName();
        }
        else if ("plg".equals(modifiedLayer))
        {
            packagePrefix = getSolutionPluginName();
        }
        else if ("ext".equals(modifiedLayer))
        {
            if (isSolutionPluginEntity()){
                String solutionPluginName = getSolutionPluginName();
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                        .getSolutionPlugin(solutionPluginName);
                packagePrefix = solutionPluginDefinition.getSolutionName();
            }else{
                packagePrefix = getSolutionName();
            }
        }
        else
        {
            packagePrefix = "dravedor.erp";
        }
        params.put("PackagePrefix", packagePrefix);

        String fdsSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(fds.attributeValue("name"));
        params.put("EntitySimpleName", fdsSimpleName);

        // Output file is the base prefix plus the data-source simple name, e.g.
        // `Form_Order_DataSourceBase_Lines.java`.
        if (!XMLHelper.transform(Form.class.getResource(pathXslt + "DataSourceBase.xslt"), reader, dsBasePath + fdsSimpleName + ".java", params))
        {
            log.error("transform(pathXslt) error:" + pathXslt);
            return false;
        }
        // With generateDS false only the base is rewritten, so hand edits in the editable
        // data-source class survive.
        if (generateDS)
        {
            // A fresh reader is needed because the first transform consumed the previous one.
            reader = new StringReader(doc.asXML());
            if (!XMLHelper.transform(Form.class.getResource(pathXslt + "DataSource.xslt"), reader, dsPath + fdsSimpleName + ".java", params))
            {
                log.error("transform(pathXslt) error:" + pathXslt);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the client JS for one data source: optionally its base class with one instance field
     * per data-source field, then always an editable subclass skeleton. The skeleton overwrites
     * any existing file of that name. This base has no `Record_Field_` constants, unlike the one
     * rebuilt in saveOther.
     */
    private void createJSFile_FormDataSource(Element formDataSourceElement, File dataSourceJSPath, File dataSourceBaseJSPath, String layerName, boolean generateBase)
    {
        String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
        String formDataSourceName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(formDataSourceElement.attributeValue("name"));
        String lineSeparator = System.getProperty("line.separator");
        if (generateBase)
        {
            StringBuffer codeBuffer = new StringBuffer();
            codeBuffer.append(String.format("export default class Form_%s_DataSourceBase_%s {", simpleName, formDataSourceName)).append(lineSeparator);
            List<Element> formDataSourceFieldElements = (List) formDataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
            for (Element dataSourceFieldElement : formDataSourceFieldElements)
            {
                String dataSourceFieldName = dataSourceFieldElement.attributeValue("name");
                // A field `Item.Qty` becomes `Item_Qty="Item.Qty";`, since dots are not allowed in
                // field names.
                codeBuffer.append("    ").append(String.format("%s=\"%s\";", dataSourceFieldName.replace(".", "_"), dataSourceFieldName)).append(lineSeparator);
            }
            codeBuffer.append("}").append(lineSeparator);
            FileIO.save(new File(dataSourceBaseJSPath + formDataSourceName + ".js").getAbsolutePath(), codeBuffer.toString());
        }
        StringBuffer codeBuffer = new StringBuffer();
        codeBuffer.append(String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';", simpleName, formDataSourceName, simpleName, formDataSourceName)).append(
                lineSeparator);
        codeBuffer.append("import CommandResult from 'framework/CommandResult';").append(lineSeparator);
        codeBuffer.append("import LayerUtil from 'framework/LayerUtil';").append(lineSeparator);
        codeBuffer.append("import ObjectContainer from 'framework/ObjectContainer';").append(lineSeparator);
        codeBuffer.append(String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s {", simpleName, formDataSourceName, simpleName, formDataSourceName)).append(
                lineSeparator);
        codeBuffer.append(lineSeparator);
        codeBuffer.append("}").append(lineSeparator);
        // Registers the subclass with the given layer, in the text that saveOther's replacements
        // later look for.
        codeBuffer.append(String.format("ObjectContainer.registerClass({layerName:\"" + layerName + "\"" + ",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});", simpleName,
                formDataSourceName, simpleName, formDataSourceName)).append(lineSeparator);
        FileIO.save(new File(dataSourceJSPath + formDataSourceName + ".js").getAbsolutePath(), codeBuffer.toString());
    }
}
