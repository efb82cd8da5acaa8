/*
 * Edits and lists the Java methods behind designer entities (tables, forms and form data sources)
 * through a remote CodeOperation object found over RMI. Each public method first looks up that
 * object. When the lookup fails it does nothing and returns true or an empty list.
 * getEntityFullyQualifiedName turns a classId of the form "entityId-Kind-subId" into a class name,
 * using the entity's layer attributes and whether it belongs to a solution or a solution plugin.
 * Parameter type lists cross this boundary as one '@'-joined string: they are split before remote
 * calls and rebuilt in the method listings.
 */
package dravedor.designer.services.impl;

import dravedor.designer.got.GOTManager;
import dravedor.designer.rmi.CodeOperation;
import dravedor.designer.services.CodeService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import info.dravedor.cfg.Configuration;

import java.lang.reflect.Modifier;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class CodeServiceImpl implements CodeService {
	private static Logger log = Logger.getLogger(CodeServiceImpl.class);

	/**
	 * Asks the remote editor to open the entity's class, passing a null method name and null
	 * parameter types. It returns true whether or not the remote object was found. Any Throwable,
	 * including one raised while resolving the class name, is wrapped in an ERPException.
	 */
	@Override
	public boolean addMethod(String classId) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				operation.openMethodInEditor(getEntityFullyQualifiedName(classId), null, null);
			} catch (Throwable e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return true;
	}

	/**
	 * Asks the remote object to delete one overload from the entity's class. The '@'-joined types
	 * are split first, so "java.lang.String@int" becomes two entries; a null or blank string is
	 * sent as an empty array. Returns true even when no remote object was found.
	 */
	@Override
	public boolean deleteMethod(String classId, String methodName, String parameterTypes) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String[] methodPatameterTypes = new String[0];
				if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
					// A string without '@' names a single parameter type and becomes a one-element
					// array without a split.
					if (parameterTypes.indexOf('@') == -1) {
						methodPatameterTypes = new String[] { parameterTypes };
					} else {
						methodPatameterTypes = parameterTypes.split("@");
					}
				}
				String fullyQualifiedName = getEntityFullyQualifiedName(classId);
				operation.deleteMethod(fullyQualifiedName, methodName, methodPatameterTypes);
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return true;
	}

	/**
	 * Uses the same parameter parsing as deleteMethod, but asks the remote editor to open the
	 * named overload instead of deleting it.
	 */
	@Override
	public boolean editMethod(String classId, String methodName, String parameterTypes) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String[] methodPatameterTypes = new String[0];
				if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
					if (parameterTypes.indexOf('@') == -1) {
						methodPatameterTypes = new String[] { parameterTypes };
					} else {
						methodPatameterTypes = parameterTypes.split("@");
					}
				}
				String fullyQualifiedName = getEntityFullyQualifiedName(classId);
				operation.openMethodInEditor(fullyQualifiedName, methodName, methodPatameterTypes);
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return true;
	}

	/**
	 * Fetches from the remote object the methods of the entity's type that are not yet
	 * implemented. It then rewrites each result map so the caller gets readable text: the modifier
	 * becomes a word and the parameter types become an '@'-joined string, the same format the
	 * other methods here parse.
	 */
	@Override
	public Object getMethodsCanbeOverride(String classId, String nodeName) {
		List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				// The entity id is the part of classId before the first '-'; the entity's "name"
				// attribute is sent to the remote call alongside the resolved class name.
				String entityId = classId.split("-")[0];
				Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
				String fullyQualifiedName = getEntityFullyQualifiedName(classId);
				methods = operation.getTypeUnImplementMethods(entityElement.attributeValue("name"),
						fullyQualifiedName, nodeName);
				for (Map<String, Object> method : methods) {
					// The modifier must arrive as an Integer of java.lang.reflect.Modifier bits,
					// for example 1 becomes "public" and 4 becomes "protected". Any other value is
					// left as its number.
					int modifier = (Integer) method.get("modifier");
					if (Modifier.isPublic(modifier)) {
						method.put("modifier", "public");
					} else if (Modifier.isProtected(modifier)) {
						method.put("modifier", "protected");
					}
					String[] parameterTypes = (String[]) method.get("parameterTypes");
					// For ["String","int"] the buffer grows to "@String@int@" and substring(1,
					// length-1) yields "String@int". With no types it stays "@", length 1, and
					// yields "".
					StringBuffer buff = new StringBuffer("@");
					for (String parameterType : parameterTypes) {
						buff.append(parameterType + "@");
					}
					method.put("parameterTypes", buff.length() > 1 ? buff.substring(1, buff.length() - 1) : "");
				}
				return methods;
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		// Reached only when no remote object was found, so the caller gets an empty list.
		return methods;
	}

	/**
	 * Same reshaping as getMethodsCanbeOverride, but lists the methods the type already implements
	 * and wraps any Throwable rather than only Exceptions.
	 */
	@Override
	public Object getMethodsImplemented(String classId, String nodeName) {
		List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String entityId = classId.split("-")[0];
				Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
				String fullyQualifiedName = getEntityFullyQualifiedName(classId);
				methods = operation.getTypeImplementMethods(entityElement.attributeValue("name"), fullyQualifiedName,
						nodeName);
				for (Map<String, Object> method : methods) {
					int modifier = (Integer) method.get("modifier");
					if (Modifier.isPublic(modifier)) {
						method.put("modifier", "public");
					} else if (Modifier.isProtected(modifier)) {
						method.put("modifier", "protected");
					}
					String[] parameterTypes = (String[]) method.get("parameterTypes");
					StringBuffer buff = new StringBuffer("@");
					for (String parameterType : parameterTypes) {
						buff.append(parameterType + "@");
					}
					method.put("parameterTypes", buff.length() > 1 ? buff.substring(1, buff.length() - 1) : "");
				}
				return methods;
			} catch (Throwable e) {
				throw new ERPException("获取未实现方法异常", e);
			}
		}
		return methods;
	}

	/**
	 * Parses the '@'-joined types as deleteMethod does, then asks the remote object to override
	 * the named method, also passing nodeName through. Returns true even when no remote object was
	 * found.
	 */
	@Override
	public boolean overrideMethod(String classId, String methodName, String nodeName, String parameterTypes) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String[] methodPatameterTypes = new String[0];
				if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
					if (parameterTypes.indexOf('@') == -1) {
						methodPatameterTypes = new String[] { parameterTypes };
					} else {
						methodPatameterTypes = parameterTypes.split("@");
					}
				}
				String fullyQualifiedName = getEntityFullyQualifiedName(classId);
				operation.overrideMethod(fullyQualifiedName, methodName, nodeName, methodPatameterTypes);
			} catch (Throwable e) {
				throw new ERPException("覆盖方法异常", e);
			}
		}
		return true;
	}

	private CodeOperation getCodeOperation() {
		CodeOperation operation = null;
		// Try the RMI lookup up to three times, logging only the last failure
		for (int errorCount = 0; operation == null && errorCount < 3; errorCount++) {
			try {
				String baseURI = "rmi://" + Configuration.getRMIHost() + ":" + Configuration.getRMIPort();
				operation = (CodeOperation) Naming.lookup(baseURI + "/code");
			} catch (Exception e) {
				// errorCount 2 is the third and last attempt, so earlier failures pass silently.
				if (errorCount >= 2) {
					log.error("获取远程绑定对象【" + CodeOperation.class.getName() + "】异常", e);
				}
			}
		}
		return operation;
	}

	/**
	 * Reads the entity's createdLayer and modifiedLayer, then builds a class name according to the
	 * entity type. It returns null for types other than Table and Form, and for form classIds
	 * whose second part is neither "Form" nor "FormDataSource".
	 */
	private String getEntityFullyQualifiedName(String classId) {
		String entityFullyQualifiedName = null;
		String[] classIdArray = classId.split("-");
		String entityId = classIdArray[0];
		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		String createdLayer = entityElement.attributeValue("createdLayer");
		String modifiedLayer = entityElement.attributeValue("modifiedLayer");
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		EntityType entityType = entityManager.getEntityType(entityId);
		if (entityType == EntityType.Table) {
			Element tableElement = GOTHelper.getTable(entityId);
			String tableName = tableElement.attributeValue("name");
			// The layer in the class name comes from the table element's own modifiedLayer, not
			// from the entity element read above.
			String hostingLayer = tableElement.attributeValue("modifiedLayer");
			if (entityManager.isSolutionEntityId(entityId)) {
				// Entities created in "plg" and modified in "ext" take their solution name from
				// the plugin definition registered under the id prefix. For example, entityId
				// "a.b.Tbl" looks up plugin "a.b".
				if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
					String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
					SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					String solutionName = solutionPluginDefinition.getSolutionName();
					entityFullyQualifiedName = String.format("%s.layers.%s.tables.%s", solutionName, hostingLayer,
							tableName.substring(tableName.lastIndexOf(".") + 1));
				} else {
					// Here the solution name is simply the id before its last '.'. entityId
					// "sol.Cust" with layer "ext" and table name "sol.Cust" gives
					// "sol.layers.ext.tables.Cust".
					String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
					entityFullyQualifiedName = String.format("%s.layers.%s.tables.%s", solutionName, hostingLayer,
							tableName.substring(tableName.lastIndexOf(".") + 1));
				}
			} else {
				// Non-solution tables keep their full table name under the fixed
				// "dravedor.erp.layers" package.
				entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.tables.%s", hostingLayer, tableName);
			}
		} else if (entityType == EntityType.Form) {
			Element formElement = GOTHelper.getForm(entityId);
			String formName = formElement.attributeValue("name");
			String hostingLayer = formElement.attributeValue("modifiedLayer");
			// Form classIds need a second '-' part; without one this index throws.
			if ("Form".equals(classIdArray[1])) {
				if (entityManager.isSolutionEntityId(entityId)) {
					if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
						String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class)
								.getSolutionPlugin(solutionPluginName);
						String solutionName = solutionPluginDefinition.getSolutionName();
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						// Form "sol.Order" in layer "ext" gives
						// "sol.layers.ext.forms.Order.Form_Order".
						entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s", solutionName,
								hostingLayer, formSimpleName, formSimpleName);
					} else {
						String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s", solutionName,
								hostingLayer, formSimpleName, formSimpleName);
					}
				} else {
					entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.forms.%s.Form_%s", hostingLayer,
							formName, formName);
				}
			} else if ("FormDataSource".equals(classIdArray[1])) {
				// The third classId part is the data source id matched by this XPath. If no node
				// matches, reading its name below fails with a NullPointerException.
				Element formDataSourceElement = (Element) formElement.selectSingleNode(
						String.format("FormDataSources/FormDataSource[@id='%s']", classIdArray[2]));
				if (entityManager.isSolutionEntityId(entityId)) {
					if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
						String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class)
								.getSolutionPlugin(solutionPluginName);
						String solutionName = solutionPluginDefinition.getSolutionName();
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						String formDataSourceSimpleName = formDataSourceElement.attributeValue("name");
						if (formDataSourceSimpleName.contains(".")) {
							formDataSourceSimpleName = formDataSourceSimpleName
									.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
						}

						// Form "Order" with data source "x.Lines" gives
						// "...forms.Order.datasource.Form_Order_DataSource_Lines", with only the
						// part after the last '.' kept.
						entityFullyQualifiedName = String.format(
								"%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solutionName, hostingLayer,
								formSimpleName, formSimpleName, formDataSourceSimpleName);
					} else {
						String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
						String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
						String formDataSourceSimpleName = formDataSourceElement.attributeValue("name");
						if (formDataSourceSimpleName.contains(".")) {
							formDataSourceSimpleName = formDataSourceSimpleName
									.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
						}

						entityFullyQualifiedName = String.format(
								"%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solutionName, hostingLayer,
								formSimpleName, formSimpleName, formDataSourceSimpleName);
					}
				} else {
					// Outside solutions neither the form name nor the data source name is
					// shortened.
					entityFullyQualifiedName = String.format(
							"dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", hostingLayer, formName,
							formName, formDataSourceElement.attributeValue("name"));
				}
			}
		}
		return entityFullyQualifiedName;
	}
}
