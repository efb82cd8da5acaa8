/*
 * Wraps one GOT entity's XML element and carries out the designer's save, update, delete, revert,
 * sync and promote operations on it across layers. Each instance holds the edited element (entity)
 * and the stored copy that GOTManager returns for the same id (orig). A save validates the edit
 * against orig, raises the version, stamps creator and modifier properties and replaces the stored
 * entity. It then rewrites the XML file and regenerates a Java source file through an XSLT
 * transform. File paths and package names depend on the modified layer ("app", "plg", "ext" or
 * another layer) and on whether the id belongs to a solution. When a save renames an entity,
 * saveRelation rewrites the referencing properties in other entities and saves those entities in
 * turn.
 */
package dravedor.designer.got;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Entity {
	private static Logger log = Logger.getLogger(Entity.class);
	/**
	 * Operation the instance was built for; validateSave, validateDelete and validateSync each
	 * reject the call unless it is Save, Delete or Sync respectively.
	 */
	protected EntityOperation operation;
	/**
	 * Client document when built from XML; null when built by id, in which case saveXML writes a
	 * clone of entity instead.
	 */
	protected Document doc;
	/**
	 * Element being edited: the client document's root, or the stored element when built by id,
	 * and after a revert the underlying layer's element.
	 */
	protected Element entity;
	/**
	 * Derived from the root tag name through EntityType.valueOf, so a root tag that matches no
	 * constant makes the constructor throw IllegalArgumentException; it also selects the schema,
	 * the XSLT and the package suffix.
	 */
	protected EntityType entityType;
	/**
	 * 实体ID
	 */
	protected String id;
	/**
	 * 实体名称
	 */
	protected String name;
	/**
	 * 当前版本
	 */
	private String version;
	/**
	 * 原始版本
	 */
	protected Element orig;
	protected List<String> listFilesForSVN;
	/**
	 * Visibility and lock flags: both constructors force public and unlocked when the entity was
	 * created in the current edit layer, otherwise they parse the visible and locked attributes,
	 * where an absent attribute gives false.
	 */
	private boolean isPublic;
	private boolean isFinal;

	/**
	 * 框架层面的验证<br>
	 * 通过验证时返回“true”
	 */
	private String validateFramework() {
		// Both branches return "true", so save and deleteEntity, which stop on any other string,
		// always pass this check.
		if (orig == null) {
			return "true";
		}

		return "true";
	}

	/**
	 * Builds from a client document; id, name and version come from the root attributes, and the
	 * createdLayer attribute must be present because equals is called on it.
	 */
	public Entity(EntityOperation operation, Document doc) {
		this.operation = operation;
		this.doc = doc;
		entity = doc.getRootElement();

		entityType = EntityType.valueOf(entity.getName());

		id = entity.attributeValue("id");
		name = entity.attributeValue("name");
		version = entity.attributeValue("version");
		
		if(entity.attributeValue("createdLayer").equals(ObjectContainer.getInstance(DesignerContext.class).getEditLayer())){
			isPublic = true;
			isFinal = false;
		}else{
			isPublic = Boolean.valueOf(entity.attributeValue("visible"));
			isFinal = Boolean.valueOf(entity.attributeValue("locked"));
		}

		// Fetched after id is assigned because the lookup is by id; null means nothing is stored
		// under that id yet, which the save path treats as a new entity.
		orig = getOrig();
	}

	/**
	 * Builds from the stored entity by id with no client document, so entity and orig are the same
	 * element and save and updateAlone skip the remove-and-add step.
	 */
	public Entity(EntityOperation _opr, EntityType _type, String _id) {
		operation = _opr;
		doc = null;
		entityType = _type;
		id = _id;

		entity = getOrig();
		// Unknown id: name and version stay null and the entity counts as new, public and
		// unlocked.
		if (entity == null) {
			name = null;
			version = null;
			isPublic = true;
			isFinal = false;
			orig = null;
		} else {
			name = entity.attributeValue("name");
			version = entity.attributeValue("version");
			
			if(entity.attributeValue("createdLayer").equals(ObjectContainer.getInstance(DesignerContext.class).getEditLayer())){
				isPublic = true;
				isFinal = false;
			}else{
				isPublic = Boolean.valueOf(entity.attributeValue("visible"));
				isFinal = Boolean.valueOf(entity.attributeValue("locked"));
			}

			orig = entity;
		}
	}
	
	public boolean isPublic(){
		return this.isPublic;
	}
	
	public boolean isFinal(){
		return this.isFinal;
	}
 
	public boolean isSolutionEntity() {
		// The answer decides between solution directories and layer directories in every path and
		// package lookup below.
		return ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(id);
	}
	
	public boolean isSolutionPluginEntity(){
		// A plugin entity is a solution entity whose createdLayer attribute is "plg".
		if(isSolutionEntity() && "plg".equals(getCreatedLayer())) return true;
		return false;
	}
	
	public String getSolutionName() {
	    // For a plugin entity the solution comes from the definition of its hosting plugin;
	    // otherwise GOTEntityManager maps the id to its hosting solution directly.
	    if (isSolutionPluginEntity()) {
                String solutionPluginName = getSolutionPluginName();
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                return solutionPluginDefinition.getSolutionName();
            }
        return ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(id);
	}
	
	public String getSolutionPluginName(){
	    return ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolutionPlugin(id);
	}

	protected String getSimpleId() {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleId(id);
	}

	protected String getSimpleName() {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
	}

	private Element getOrig() {
		// Returns null when no entity is stored under id.
		return ObjectContainer.getInstance(GOTManager.class).getEntity(id);
	}

	/**
	 * revert current layer entity,<br>
	 * removes the entity files of the current layer and applies the revertable underlying layer entity
	 * 
	 * @param force
	 *            whether to bypass the precondition validation
	 * @return entity xml followed by the relation save results if succeeds,<br>
	 *         otherwise the validation or error message
	 */
	protected String revertEntity(boolean force) {
		// Fetched before the current layer files are removed, so the underlying layer's version is
		// already in hand when it is re-added below.
		Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertalbeEntity(entityType, id);
		if (!force) {
			String validateMsg = validateRevert();
			if (!"true".equals(validateMsg))
				return validateMsg;
		}
		// Removes only the current layer's Java and XML files, backing up orig's XML first;
		// removeOrig is not called here, and addEntity below registers the reverted element under
		// the same id.
		String strDelete = removeEntityInCurrentLayer();
		if (!strDelete.equals("true"))
			return strDelete;
		
		// From here on the instance represents the reverted element; name is refreshed so that
		// saveRelation compares referencing values against the reverted name.
		entity = revertableEntity;
		name = entity.attributeValue("name");
		if (!addEntity())
			return ProjectConst.ERROR("add entity");
		
		// Updates the reference index in RefGOT for the reverted element: an addition when nothing
		// was stored, otherwise an update against orig.
		if (orig == null)
			RefGOT.addEntity(entity);
		else
			RefGOT.updateEntity(entity, orig);
		
		// saveRelation may save other entities whose references changed; their results are
		// appended after this entity's XML.
		String strSaveRelation = saveRelation();
		RefGOT.removeNotExistInner(entity);
		return entity.asXML() + strSaveRelation;
	}

	/**
	 * Stamps audit properties inside the Properties element: the Created ones only when orig is
	 * null, meaning a first save, and the Modified ones on every save. Each Property named in the
	 * XPaths must exist with a Value child, otherwise setText is called on null. Date and time
	 * come from the same instant, formatted as yyyy-MM-dd and HH:mm:ss.
	 */
	private void appendCreatedModifiedDateAndUser(Element ps) {
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		// if this entity had no original version entity,
		// the current user is the creator
		if (orig == null) {
			String xpath = "Property[Name/text()='CreatedDate']";
			Element createdDate = (Element) ps.selectSingleNode(xpath);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			createdDate.element("Value").setText(sdf.format(now));

			xpath = "Property[Name/text()='CreatedTime']";
			Element createdTime = (Element) ps.selectSingleNode(xpath);
			sdf = new SimpleDateFormat("HH:mm:ss");
			createdTime.element("Value").setText(sdf.format(now));

			xpath = "Property[Name/text()='CreatedBy']";
			Element createdBy = (Element) ps.selectSingleNode(xpath);
			String userId = ObjectContainer.getInstance(DesignerContext.class).getEditUserId();
			createdBy.element("Value").setText(userId);
		}

		String xpath = "Property[Name/text()='ModifiedDate']";
		Element modifiedDate = (Element) ps.selectSingleNode(xpath);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		modifiedDate.element("Value").setText(sdf.format(now));

		xpath = "Property[Name/text()='ModifiedTime']";
		Element modifiedTime = (Element) ps.selectSingleNode(xpath);
		sdf = new SimpleDateFormat("HH:mm:ss");
		modifiedTime.element("Value").setText(sdf.format(now));

		xpath = "Property[Name/text()='ModifiedBy']";
		Element modifiedBy = (Element) ps.selectSingleNode(xpath);
		String userId = ObjectContainer.getInstance(DesignerContext.class).getEditUserId();
		modifiedBy.element("Value").setText(userId);
	}

	/**
	 * Chooses the PackagePrefix passed to the XSLT. "app" uses the hosting solution and "plg" the
	 * hosting plugin name. "ext" uses the solution that owns the plugin for plugin entities,
	 * otherwise the hosting solution. Any other layer uses the fixed base package.
	 */
	protected String getLayerPackage() {
		String modifiedLayer = getModifiedLayer();
		String layerPackage;
		if ("app".equals(modifiedLayer))
			layerPackage = getSolutionName();
		else if ("plg".equals(modifiedLayer))
			layerPackage = getSolutionPluginName();
		else if ("ext".equals(modifiedLayer)) {
		    if(isSolutionPluginEntity()){
		        String solutionPluginName = getSolutionPluginName();
		        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
		        layerPackage = solutionPluginDefinition.getSolutionName(); 
		    }else{
		        layerPackage = getSolutionName();
		    }
		} else
			layerPackage = "dravedor.erp";
		
		return layerPackage;
	}

	/**
	 * Builds a package name from the entity type and the modified layer. Form and Report append
	 * the simple name, so each form or report gets its own package. Types without a case leave
	 * packageFormat null, and the method then returns null. Example: a solution Class entity in
	 * layer "app" hosted by solution "s1" gives "s1.layers.app.classes".
	 */
	protected String getEntityPackage(String entitySimpleName) {
		String entityTypePackage = null;
		String packageFormat = null;

		if (isSolutionEntity()) {
			switch (entityType) {
			case Class:
				packageFormat = "%s.layers.%s.classes";
				break;
			case DataType:
				packageFormat = "%s.layers.%s.datatypes";
				break;
			case Enum:
				packageFormat = "%s.layers.%s.enums";
				break;
			case Table:
				packageFormat = "%s.layers.%s.tables";
				break;
			case Form:
				packageFormat = "%s.layers.%s.forms." + entitySimpleName;
				break;
			case MenuItem:
				packageFormat = "%s.layers.%s.menuitems";
				break;
			case Report:
				packageFormat = "%s.layers.%s.reports."+  entitySimpleName;;
				break;
			default:
				break;

			}
		} else {
			switch (entityType) {
			case Class:
				packageFormat = "dravedor.erp.layers.%s.classes";
				break;
			case DataType:
				packageFormat = "dravedor.erp.layers.%s.datatypes";
				break;
			case Enum:
				packageFormat = "dravedor.erp.layers.%s.enums";
				break;
			case Table:
				packageFormat = "dravedor.erp.layers.%s.tables";
				break;
			case Form:
				packageFormat = "dravedor.erp.layers.%s.forms." + entitySimpleName;
				break;
			case MenuItem:
				packageFormat = "dravedor.erp.layers.%s.menuitems";
				break;
			case Report:
				packageFormat = "dravedor.erp.layers.%s.reports."+  entitySimpleName;;
				break;
			default:
				break;

			}
		}

		if (StringUtils.isNotBlank(packageFormat)) {
			String modifiedLayer = getModifiedLayer();
			if ("app".equals(modifiedLayer))
				entityTypePackage =  String.format(packageFormat, getSolutionName(), modifiedLayer);
			else if ("plg".equals(getModifiedLayer()))
				entityTypePackage = String.format(packageFormat, getSolutionPluginName(), modifiedLayer);
			else if ("ext".equals(getModifiedLayer()))
				entityTypePackage = String.format(packageFormat, getSolutionName(), modifiedLayer);
			else
				entityTypePackage = String.format(packageFormat, modifiedLayer);
		}
		return entityTypePackage;
	}

	/**
	 * save xml file,<br>
	 * if this.doc is not null, save this.doc, otherwise a copy of this.entity
	 */
	protected boolean saveXML() {
		Document _doc;
		if (doc != null)
			_doc = doc;
		else
			_doc = DocumentHelper.createDocument((Element) entity.clone());

		// The path is derived from the current name, so after modifyNameWithSolutionPrefix the
		// file carries the prefixed name.
		return FileIOXML.saveDocument(getPathXml(name), _doc);
	}

	/**
	 * Regenerates the Java source by transforming the saved XML file with the type's XSLT into the
	 * .java path. The transform receives Layer, an optional LowerLayer, PackagePrefix and
	 * EntitySimpleName as parameters.
	 */
	protected boolean saveOther() {
		String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType, id);
		Map<String, Object> params = new HashMap<String, Object>();
		// Layer is captured before updateModifiedLayer runs; on the save path the layer was
		// already raised, so both values agree there.
		params.put("Layer", getModifiedLayer());

		updateModifiedLayer();
		
		// LowerLayer is passed only when the underlying layer lookup does not return the
		// no-more-layer marker and the entity was not created in its modified layer, i.e. when it
		// overrides a lower layer's version.
		if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer()))
			params.put("LowerLayer", lowerLayer);
		URL sourceUrl;
		try {
			// The transform reads the XML file back from disk, so saveXML must run before this
			// method.
			sourceUrl = new File(getPathXml(name)).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new ERPException(e);
		}
		params.put("PackagePrefix", getLayerPackage());
		params.put("EntitySimpleName",ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name));

		return XMLHelper.transform(getPathXslt(), sourceUrl, getPathJava(name,"java"), params);
	}

	/**
	 * Sets version to orig's version plus one, or 1 for a new entity; a stored version of 7 gives
	 * 8. It also drops any saved attribute and stamps the audit properties. A non-numeric stored
	 * version throws NumberFormatException, which is rethrown unchanged as a RuntimeException.
	 */
	protected boolean updateEntity() {
		try {
			Long origVersion;
			if (orig != null)
				origVersion = Long.parseLong(orig.attributeValue("version"));
			else
				origVersion = Long.valueOf(0);
			entity.attribute("version").setValue(
					Long.valueOf(origVersion + 1).toString());
			Attribute attribute = entity.attribute("saved");
			if (attribute != null)
				entity.remove(attribute);
			Element ps = entity.element("Properties");
			appendCreatedModifiedDateAndUser(ps);
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected boolean addEntity() {
		// Registers the serialized element under id in GOTManager and always reports success.
		ObjectContainer.getInstance(GOTManager.class).addEntity(id, entity.asXML());
		return true;
	}

	protected boolean removeOrig() {
		// Removes by orig's own id attribute; nothing happens for a new entity.
		if (orig != null)
			ObjectContainer.getInstance(GOTManager.class).removeEntity(orig.attributeValue("id"));
		return true;
	}

	/**
	 * Hook called before validation in save; it does nothing here and is overridable.
	 */
	protected void beforeSaveForSVN() {
		return;
	}

	/**
	 * Hook called after a successful save, just before the result is returned; it does nothing
	 * here.
	 */
	protected void afterSaveForSVN() {
		return;
	}

	/**
	 * Permission checks throw rather than return. Any validation failure returns its message
	 * before updateEntity changes the element and before any file is touched. After that, the old
	 * Java and XML files are deleted and the stored entity is swapped. References are updated, the
	 * new XML and Java files are written, and dependent entities are saved. The result is this
	 * entity's XML followed by the results of those dependent saves.
	 */
	public String save() {
	    //验证编辑层与当前的layer层权限
        String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
        if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",currentLayer));
        }
        
        //只有是可编辑的实体，才可以进行编辑操作。
        if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
            throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
        }
        
		// 保存前为方案节点添加前缀
		if (isSolutionEntity()) {
			// Done before validation, so the duplicate-name check and all file names use the
			// prefixed name.
			modifyNameWithSolutionPrefix();
		}
		
		// File paths follow the modified layer, so raising it here makes the deletes and writes
		// below target the edit layer's directories and leaves a lower layer's files in place.
		updateModifiedLayer();

		beforeSaveForSVN();
		String strValidateFramework = validateFramework();
		if (!"true".equals(strValidateFramework))
			return strValidateFramework;
		String strValidate;
		if (!(strValidate = validateSave()).equals("true"))
			return strValidate;
		if (!updateEntity())
			return ProjectConst.ERROR("update entity");
		if (!deleteOther())
			return ProjectConst.ERROR("delete other");
		if (!deleteXML())
			return ProjectConst.ERROR("delete xml");
		// entity and orig are the same object only when built by id; then the stored copy is kept
		// as is.
		if (!entity.equals(orig)) {
			if (!removeOrig())
				return ProjectConst.ERROR("remove orig");
			if (!addEntity())
				return ProjectConst.ERROR("add entity");
		}
		if (orig == null)
			RefGOT.addEntity(entity);
		else
			RefGOT.updateEntity(entity, orig);
		if (!saveXML())
			return ProjectConst.ERROR("save xml");
		if (!saveOther())
			return ProjectConst.ERROR("save other");
		String strSaveRelation = saveRelation();
		RefGOT.removeNotExistInner(entity);
		String result = entity.asXML() + strSaveRelation;
		
		afterSaveForSVN();
		return result;
	}

	private void modifyNameWithSolutionPrefix() {
	    // Prefixes name with the hosting solution and a dot unless GOTEntityManager already treats
	    // it as solution-qualified; solution "s1" and name "Order" become "s1.Order". The name
	    // attribute is written only after the 64-character limit check passes.
	    if (isSolutionEntity() && !ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityName(name)) {
            String solution = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(id);
            name = solution + "." + name;
            if(name.length() > 64){
                throw new ERPException("命名空间+实体名称总长度不允许超过64位");
            }
            entity.attribute("name").setValue(name);
        }
	}

	/**
	 * Rewrites only the stored entity and its XML file. It uses the same permission checks as save
	 * but skips validation, the version bump, reference updates and Java regeneration.
	 */
	public String updateAlone() {
		// 验证编辑层与当前的layer层权限
		String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！", currentLayer));
		}

		// 只有是可编辑的实体，才可以进行编辑操作。
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		updateModifiedLayer();

		if (!deleteXML())
			return ProjectConst.ERROR("delete xml");
		if (!entity.equals(orig)) {
			if (!removeOrig())
				return ProjectConst.ERROR("remove orig");
			if (!addEntity())
				return ProjectConst.ERROR("add entity");
		}
		if (!saveXML())
			return ProjectConst.ERROR("save xml");

		return entity.asXML();
	}

	public String getCreatedLayer() {
		// Returns null when the attribute is absent, as dom4j does for any missing attribute.
		return entity.attributeValue("createdLayer");
	}

	public String getModifiedLayer() {
		return entity.attributeValue("modifiedLayer");
	}

	/**
	 * Raises modifiedLayer to the edit layer only when the edit layer's level is higher, so it
	 * never lowers the layer. When it raises the layer, nextInnerId is lifted to at least level
	 * times 10000: at level 3 an id of 120 becomes 30000, while an id of 30500 is kept.
	 */
	protected void updateModifiedLayer() {
		String originalModifiedLayer = getModifiedLayer();
		String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
		if (layerLevelManager.getLayerLevel(originalModifiedLayer) < layerLevelManager.getLayerLevel(currentLayer)) {
			entity.attribute("modifiedLayer").setValue(currentLayer);

			Integer nextInnerId = Integer.parseInt(entity.attributeValue("nextInnerId"));
			int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(currentLayer);
			if (nextInnerId < layerLevel * 10000) {
				nextInnerId = layerLevel * 10000;
				entity.attribute("nextInnerId").setValue(nextInnerId.toString());
			}
		}
	}

	/**
	 * Propagates a rename. It groups every referencing property by its owning entity and sets each
	 * property's Value to the new name. Each owning entity with a changed value is then saved
	 * through a Save-operation Entity from GOTEntityManager. Returns the concatenated results of
	 * those saves, or "" when needRelation is false.
	 */
	protected String saveRelation() {
		if (!needRelation())
			return "";
		StringBuffer buffer = new StringBuffer();
		List<Element> list = RefGOT.getRefEntity(id).getRefElements();
		// Grouping ensures each referencing entity is saved once even when it references this
		// entity several times.
		HashMap<String, ComplexElement> map = getEntityMap(list.iterator());
		Iterator<ComplexElement> it = map.values().iterator();
		while (it.hasNext()) {
			boolean changed = false;
			ComplexElement complexElement = it.next();
			Iterator iterator = complexElement.propertyList.iterator();
			while (iterator.hasNext()) {
				Element property = (Element) iterator.next();
				if (!property.element("Value").getText().equals(name)) {
					property.element("Value").setText(name);
					changed = true;
				}
			}
			if (!changed)
				continue;
			Entity _entity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Save, EntityType.valueOf(complexElement.entity.getName()),complexElement.entity.getDocument());
			// A null wrapper is logged with the owning entity's XML and skipped, so the remaining
			// entities are still processed.
			if (_entity == null) {
				log.error(complexElement.entity.asXML());
				continue;
			}
			// Each nested save runs the full save path, including permission checks that throw and
			// its own saveRelation.
			buffer.append(_entity.save());
		}

		return buffer.toString();
	}

	/**
	 * Deletes the XML file under orig's name, because the stored file still carries the old name
	 * when a save renames the entity. First it writes orig's XML to a backup under the temp
	 * gotlogs folder of the installation directory, named id_version_simpleName.xml; id E1,
	 * version 4 and simple name Order give E1_4_Order.xml.
	 */
	protected boolean deleteXML() {
		String _name;
		if (orig == null) {
			_name = name;
		} else {
			_name = orig.attributeValue("name");
			String _id = orig.attributeValue("id");
			String _version = orig.attributeValue("version");
			String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
			String fileName = "/Temp/designer/tmp/gotlogs/" + _id + "_"+ _version + "_" + simpleName + ".xml";
			DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
			File backupFile = new File(environment.getDravedorDir(),fileName);
			FileIO.save(backupFile.getAbsolutePath(), orig.asXML());
		}
		return FileIO.delete(getPathXml(_name));
	}

	/**
	 * Same naming rule as deleteXML: orig's name is used when a stored copy exists, otherwise the
	 * current name.
	 */
	protected boolean deleteOther() {
		String enittyName;
		if (orig == null) {
			enittyName = name;
		} else {
			enittyName = orig.attributeValue("name");
		}

		return FileIO.delete(getPathJava(enittyName, "java"));
	}

	/**
	 * delete the entity,<br>
	 * if the entity was created in the current layer, delete it,<br>
	 * if it was created in a lower layer and modified in the current layer, revert it<br>
	 * 
	 * @param force
	 *            whether to bypass the precondition validation
	 * @return "true" or the revert result if succeeds,<br>
	 *         otherwise the validation or error message
	 */
	public String delete(boolean force) {
        //验证编辑层与当前的layer层权限
        String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
        if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",currentLayer));
        }
        
        //只有是可删除的实体，才可以进行删除操作。
        if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canDelete(this)) {
            throw new ERPException("当前GOT实体不能编辑删除，或您并没有当前实体的删除权限！");
        }

		// An entity created in the edit layer is deleted outright. One created lower and modified
		// in the edit layer is reverted to its underlying version. Every other case throws.
		if (currentLayer.equals(getCreatedLayer())) {
			return deleteEntity(force);
		}

		LayerLevelManager layerLevelManager = ObjectContainer
				.getInstance(LayerLevelManager.class);

		if (layerLevelManager.getLayerLevel(getCreatedLayer()) < layerLevelManager
				.getLayerLevel(currentLayer)) {
			// 层内修改的实体时，则进行撤销
			if (currentLayer.equals(getModifiedLayer())) {
				return revertEntity(force);
			}
			// 不允许删除下层创建的实体
			else {
				throw new ERPException(
						String.format(
								"当前运行层为：%s，节点的创建层为：%s，不允许删除下层创建的节点！",
								currentLayer, getCreatedLayer()));
			}
		} else {
			// 创建层位于当前层之上，属非法操作
			throw new ERPException(
					String.format(
							"非法的节点层次结构编辑操作，当前运行层为：%s，节点的创建层为：%s，创建层位于当前层的上方！",
							currentLayer, getCreatedLayer()));
		}
	}

	public Element get() {
		// Returns the live element rather than a copy, so changes made by callers affect this
		// instance.
		return entity;
	}

	/**
	 * 验证是否能够提交同步
	 */
	protected String preSync() {
	    String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		// Sync is allowed for a new entity or for one whose stored copy was last modified in the
		// edit layer.
		if(orig != null && !currentLayer.equals(orig.attributeValue("modifiedLayer"))){
			return ProjectConst.FALSE("非当前层创建的或者未提升到当前层的节点，不允许同步");
		}
		
		return "true";
	}
	
	/**
	 * Rewrites the files of an unchanged entity, since validateSync requires the client and stored
	 * content to match. Permission is checked against the entity's modified layer rather than the
	 * edit layer. The files are always deleted, but they are written again only when orig's
	 * modified layer equals the entity's modified layer.
	 */
	public String sync() {
		String strValidate;
		if (!(strValidate = preSync()).equals("true"))
			return strValidate;
		String hostingLayer = getModifiedLayer();
		//验证编辑层与当前的layer层权限
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(hostingLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！",hostingLayer));
		}
		
		//只有是可编辑的实体，才可以进行同步操作。
        if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
            throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
        }
        
        
		if (!(strValidate = validateSync()).equals("true"))
			return strValidate;
		if (!deleteOther())
			return ProjectConst.FALSE("delete other");
		if (!deleteXML())
			return ProjectConst.FALSE("delete xml");

		// orig is non-null here because validateSync returns early when it is null.
		String locationLayer = orig.attributeValue("modifiedLayer");
		if (locationLayer.equals(hostingLayer)) {
			if (!saveXML())
				return ProjectConst.FALSE("save xml");
			if (!saveOther())
				return ProjectConst.FALSE("save other");
		}

		return "true";
	}

	/**
	 * promote the entity to the current layer by saving it
	 * 
	 * @return the result of save()
	 */
	public String promote() {
		 // save raises modifiedLayer to the edit layer through updateModifiedLayer, which moves
		 // the entity up.
		 return save();
	}

	public String deploy() {
		return deployEntity();
	}

	/**
	 * Returns "true" here; deploy delegates to it so that a type can supply its own deployment
	 * step.
	 */
	protected String deployEntity() {
		return "true";
	}

	/**
	 * 获取当前节点的父节点
	 */
	protected Element getParent() {
		return null;
	}

	protected String validateRevert() {
		return "true";
	}

	/**
	 * Runs its checks in order and returns the first failure's message. The operation must be Save
	 * and the element present, then the client version must equal the stored one as a string;
	 * client 5 against stored 6 fails. Schema, reference, type-specific and relation checks
	 * follow. Finally the name must be unique within the type.
	 */
	private String validateSave() {
		if (operation != EntityOperation.Save) {
			return ProjectConst.ERROR("opr not sync");
		}
		if (entity == null) {
			return ProjectConst.ERROR("entity null");
		}
		if (orig != null && !orig.attributeValue("version").equals(version)) {
			log.error("version compare error: " + orig.getName() + ","
					+ orig.attributeValue("name") + ", origVersion"
					+ orig.attributeValue("version") + " clientVersion"
					+ version);
			return ProjectConst.ERROR("version compare");
		}
		if (!validateSchema()) {
			return ProjectConst.ERROR("validate schema ");
		}
		if (!validateBrother()) {
			return ProjectConst.ERROR("validate brother");
		}
		if (!validateRefBy())
			return ProjectConst.ERROR("validate refBy");
		String strValidateSaveOther = validateSaveOther();
		if (!strValidateSaveOther.equals(""))
			return ProjectConst.ERROR(strValidateSaveOther);
		String strValidate;
		if (!(strValidate = validateSaveRelation()).equals("true")) {
			return strValidate;
		}
		// A match with the same name but a different id is rejected as a duplicate; a match on
		// this entity's own id passes.
		Element _element = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, name);
		if (_element != null && !id.equals(_element.attributeValue("id")))
			return ProjectConst.ERROR("节点名称重复");
		return "true";
	}

	/**
	 * Validation before save. Subclass can override this method to add its own specific validation.
	 * 
	 * @return "true" represents validation OK. Otherwise the validation message to client is returned.
	 */
	protected String validateSaveRelation() {
		if (ObjectContainer.getInstance(GOTManager.class).isSafeMode()) {
			return "true";
		}
		return "true";
	}

	/**
	 * Builds a slash path from just below the root down to item. Property and Properties levels
	 * are skipped, and each node contributes its name attribute, or its tag name when it has none.
	 * A Property under a Field named "Qty" inside an unnamed Fields element gives "/Fields/Qty".
	 */
	protected String getPathInfo(Element item) {
		try {
			StringBuffer buffer = new StringBuffer();
			while (!item.isRootElement()) {
				String _name = item.getName();
				if (_name.equals("Property") || _name.equals("Properties")) {
					item = item.getParent();
					continue;
				}
				String nodeName;
				if (item.attribute("name") == null)
					nodeName = _name;
				else
					nodeName = item.attributeValue("name");
				buffer.insert(0, nodeName);
				buffer.insert(0, "/");
				item = item.getParent();
			}
			return buffer.toString();
		} catch (NullPointerException e) {
			throw e;
		}
	}

	/**
	 * After validation, removes the Java and XML files (backing up orig) and drops the stored
	 * entity. It then removes the entity's references from RefGOT. With force, the operation,
	 * version and reference checks in validateDelete are skipped.
	 */
	private String deleteEntity(boolean force) {
		// 后置验证
		String strValidateFramework = validateFramework();
		if (!"true".equals(strValidateFramework))
			return strValidateFramework;
		
		if (!force) {
			String strValidate;
			if (!(strValidate = validateDelete()).equals("true"))
				return strValidate;
		}
		
		if (!deleteOther())
			return ProjectConst.FALSE("delete other");
		if (!deleteXML())
			return ProjectConst.FALSE("delete xml");
		
		removeOrig();
		RefGOT.removeEntity(orig);
		return "true";
	}

	/**
	 * Deletes files only; the revert path re-adds the underlying element itself.
	 */
	private String removeEntityInCurrentLayer() {
		if (!deleteOther())
			return ProjectConst.FALSE("delete other");
		if (!deleteXML())
			return ProjectConst.FALSE("delete xml");
		return "true";
	}

	/**
	 * Deletion requires a stored copy whose version equals the client's, plus no remaining
	 * references to the entity.
	 */
	private String validateDelete() {
		if (operation != EntityOperation.Delete) {
			return ProjectConst.FALSE("opr not delete");
		}
		if (orig == null) {
			return ProjectConst.FALSE("orig not found");
		}
		if (!orig.attributeValue("version").equals(version)) {
			log.error("version compare error: " + orig.getName() + ","
					+ orig.attributeValue("name") + ", origVersion"
					+ orig.attributeValue("version") + " clientVersion"
					+ version);
			return ProjectConst.FALSE("version compare");
		}
		if (!validateDeleteOther()) {
			return ProjectConst.FALSE("validate other");
		}
		String strValidate;
		if (!(strValidate = validateDeleteRelation()).equals("true")) {
			return strValidate;
		}
		return "true";
	}

	private boolean validateRefBy() {
		return validateRefBy(entity);
	}

	/**
	 * A property without refentityid passes; one with it passes only if GOTManager still holds
	 * that entity. refinnerid does not affect the result.
	 */
	private boolean validateRefById(String refentityid, String refinnerid) {
		if (refentityid == null)
			return true;
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
		if (element == null)
			return false;
		return true;
	}

	/**
	 * Walks the tree recursively. For a Properties element only its direct children are checked
	 * and the walk does not descend further, so each Properties block ends its branch.
	 */
	private boolean validateRefBy(Element node) {
		List<Element> childs = node.elements();
		for (Element child : childs) {
			if (child.getName().equals("Properties")) {
				List<Element> ps = child.elements();
				for (Element p : ps) {
					String refentityid = p.attributeValue("refentityid");
					String refinnerid = p.attributeValue("refinnerid");
					if (!validateRefById(refentityid, refinnerid))
						return false;
				}
				continue;
			}
			if (!validateRefBy(child))
				return false;
		}
		return true;
	}

	private boolean validateBrother() {
		return true;
	}

	/**
	 * Inserts the GOT namespace declaration after the root tag name in the serialized XML, so that
	 * elements fall under the namespace the per-type schema expects. It then reparses and
	 * validates. Only the first occurrence of "<" plus the type name is replaced, and that is the
	 * root because serialization starts with it. Any parse or validation exception becomes a
	 * RuntimeException naming the id.
	 */
	protected boolean validateSchema() {
		try {
			String xml = entity.asXML();
			String strHead = "<" + entityType.toString();
			xml = xml.replaceFirst(strHead, String.format("%s xmlns='%s' ",strHead, "http://www.dravedor.info/GOT"));
			Document _doc = DocumentHelper.parseText(xml);
			return XMLHelper.schemaVerify(_doc, getSchemaResource());
		} catch (Exception e) {
			throw new RuntimeException(String.format("%s节点Schema校验失败",id), e);
		}
	}

	/*
	 * 扩充字符串返回方便控制信息返回
	 */
	protected String validateSaveOther() {
		return "";
	}

	protected boolean validateDeleteOther() {
		return true;
	}

	/**
	 * With references present, the failure message is "related entity: " followed by one line per
	 * referencing element, each rendered by getPathInfo.
	 */
	protected String validateDeleteRelation() {
		RefEntity refEntity = RefGOT.getRefEntity(id);
		if (refEntity == null || refEntity.getRefElements().size() == 0)
			return "true";

		StringBuffer buffer = new StringBuffer(200);
		buffer.append("related entity: ");
		for (Element item : refEntity.getRefElements()) {
			buffer.append("\n").append(getPathInfo(item));
		}

		return ProjectConst.FALSE(buffer.toString());
	}

	protected boolean validateSyncOther() {
		return true;
	}

	/**
	 * Besides the version match, the submitted content must equal the stored content according to
	 * XMLHelper.compareContent, so a sync never carries edits.
	 */
	private String validateSync() {
		if (operation != EntityOperation.Sync) {
			return ProjectConst.FALSE("opr not sync");
		}
		if (orig == null) {
			return ProjectConst.FALSE("orig not found");
		}
		if (!orig.attributeValue("version").equals(version)) {
			log.error("version compare error: " + orig.getName() + ","
					+ orig.attributeValue("name") + ", origVersion"
					+ orig.attributeValue("version") + " clientVersion"
					+ version);
			return ProjectConst.FALSE("version compare");
		}
		if (!XMLHelper.compareContent(entity, orig)) {
			return ProjectConst.FALSE("server client not same");
		}
		if (!validateSchema()) {
			return ProjectConst.FALSE("validate schema ");
		}
		if (!validateBrother()) {
			return ProjectConst.FALSE("validate brother");
		}
		if (!validateSyncOther()) {
			return ProjectConst.FALSE("validate other");
		}
		return "true";
	}

	private URL getSchemaResource() {
		// Resolved on the classpath per entity type; Table gives /Schema/GOT/Table.xsd, and a
		// missing resource yields null.
		String path = "/Schema/GOT/";
		path += entityType.toString() + ".xsd";
		return Entity.class.getResource(path);
	}

	protected URL getPathXslt() {
		// Same per-type lookup under /Xslt/GOT/, for example Form.xslt for Form entities.
		String path = "/Xslt/GOT/";
		path += entityType.toString() + ".xslt";
		return Entity.class.getResource(path);
	}

	/**
	 * Solution entities go to the solution, plugin or solution-extension GOT directory according
	 * to the modified layer, and any other layer throws for them. Other entities go to the layer's
	 * GOT directory. The file name is the full entity name plus .xml.
	 */
	protected String getPathXml(String entityName) {
		String layerName = getModifiedLayer();
		
		if(isSolutionEntity()){
		    if ("app".equals(layerName)) {
                return ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(getSolutionName()).getAbsolutePath()
                        + "/" + entityName + ".xml";
            } else if ("plg".equals(layerName)){
                String solutionPluginName = getSolutionPluginName();
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                return ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName).getAbsolutePath() + "/" + entityName + ".xml";
            } else if ("ext".equals(layerName)){
                String solutionName;
                
                    if(isSolutionPluginEntity()){
                        String solutionPluginName = getSolutionPluginName();
                        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                        solutionName = solutionPluginDefinition.getSolutionName(); 
                    } else {
                        solutionName = getSolutionName();
                    } 
                
                return ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solutionName).getAbsolutePath() + "/" + entityName + ".xml";
            } else {
                throw new ERPException("无法获取节点的XML路径！");
            }
		}
		return ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layerName) + "/" + entityName + ".xml";
	}

	/**
	 * Uses the same layer rule as getPathXml but source directories, and names the file from
	 * GOTEntityManager's simple name plus the given suffix.
	 */
	protected String getPathJava(String name, String suffix) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		
		String modifiedLayerName = getModifiedLayer();
		if(isSolutionEntity()){
		    if("app".equals(modifiedLayerName)){
		        return ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolutionName()).getAbsolutePath() + "/" + simpleName + "." + suffix;
		    } else if ("plg".equals(modifiedLayerName)){
                String solutionPluginName = getSolutionPluginName();
		        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
		        return ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName).getAbsolutePath() + "/" + simpleName + "." + suffix;
		    } else if ("ext".equals(modifiedLayerName)){
		        return ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(getSolutionName()).getAbsolutePath() + "/" + simpleName + "." + suffix;
		    } else {
		        throw new ERPException("无法获取节点的Java路径！");
		    }
		}
		File sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayerName);
		File file = new File(sourceDir, simpleName + "." + suffix);
		return file.getAbsolutePath();
	}

	/**
	 * Groups referencing properties by the id of the entity that contains them. The first property
	 * of an entity is kept as given. Later ones are looked up again by property path inside that
	 * first entity element. This way all properties in a group belong to the element tree that
	 * saveRelation later saves.
	 */
	protected HashMap<String, ComplexElement> getEntityMap(
			Iterator<Element> list) {
		HashMap<String, ComplexElement> map = new HashMap<String, ComplexElement>();
		while (list.hasNext()) {
			Element property = list.next();
			Element entityElement = GOTHelper.getEntityElement(property);
			String entityId = entityElement.attributeValue("id");
			ComplexElement complexElement = map.get(entityId);
			if (complexElement == null) {
				complexElement = new ComplexElement();
				complexElement.entity = entityElement;
				complexElement.propertyList = new ArrayList<Element>();
				complexElement.propertyList.add(property);
				map.put(entityId, complexElement);
				continue;
			}
			String propertyPath = GOTHelper.getPropertyPath(property);
			Element p = (Element) complexElement.entity
					.selectSingleNode(propertyPath);
			complexElement.propertyList.add(p);
		}
		return map;
	}

	/**
	 * A rename is propagated only outside safe mode, for an entity with a stored copy that is
	 * referenced by others. The edited element must also be a different object from orig and carry
	 * a name different from orig's.
	 */
	private boolean needRelation() {
		if (ObjectContainer.getInstance(GOTManager.class).isSafeMode()) {
			return false;
		}
		if (orig == null) {
			return false;
		}
		if (!RefGOT.ifRefExists(id)) {
			return false;
		}
		if (!entity.equals(orig) && !name.equals(orig.attributeValue("name"))) {
			return true;
		}
		return false;
	}
}
