/*
 * Resolves entity ids and names that may carry a dotted solution prefix, such as "sales.30000012".
 * The text after the last dot is the simple id or name, and the text before it is the hosting
 * solution. getEntityType strips the prefix first and then classifies the id by its first two
 * digits. The two getEntity overloads use that type to pick which Entity subclass to build, either
 * from an id or from a parsed dom4j Document. Looking up an id by name goes through the GOTManager
 * held in ObjectContainer.
 */
package dravedor.designer.core;

import dravedor.designer.got.DataType;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.got.Form;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.Menu;
import dravedor.designer.got.MenuItem;
import dravedor.designer.got.Report;
import dravedor.designer.got.Table;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

class GOTEntityManagerForSolutionsImpl implements GOTEntityManager{

	@Override
	public EntityType getEntityType(String entityId) {
		// Stripping the prefix first lets dotted ids work: "sales.30000012" becomes "30000012",
		// whose leading "30" maps to Table. A prefix not listed falls through to null, and fewer
		// than two characters or non-digits throw.
		String simpleEntityId = this.getEntitySimpleId(entityId);
		
		String first = simpleEntityId.substring(0, 2);
		int firstNum = Integer.parseInt(first);
		switch (firstNum) {
		case 20:
			return EntityType.DataType;
		case 10:
			return EntityType.Enum;
		case 80:
			return EntityType.Class;
		case 30:
			return EntityType.Table;
		case 40:
			return EntityType.Form;
		case 50:
			return EntityType.MenuItem;
		case 60:
			return EntityType.Menu;
		case 73:
			return EntityType.Report;
		}
		return null;
	}

	@Override
	public String getEntityId(EntityType entityType, String entityName) {
		// Asks the shared GOTManager for the entity of this type and name and returns its "id"
		// attribute.
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName).attributeValue("id");
	}

	@Override
	public Entity getEntity(EntityOperation operation, EntityType entityType, String entityId) {
		Entity entity;
		switch (entityType) {
		case Class:
			// Class and Enum are fully qualified because the bare names would resolve to
			// java.lang.Class and java.lang.Enum.
			entity = new dravedor.designer.got.Class(operation, entityId);
			break;
		case DataType:
			entity = new DataType(operation, entityId);
			break;
		case Enum:
			entity = new dravedor.designer.got.Enum(operation, entityId);
			break;
		case Table:
			entity = new Table(operation, entityId);
			break;
		case Form:
			entity = new Form(operation, entityId);
			break;
		case Menu:
			entity = new Menu(operation, entityId);
			break;
		case MenuItem:
			entity = new MenuItem(operation, entityId);
			break;
		case Report:
			entity = new Report(operation, entityId);
			break;	
		// Types outside the eight listed cases give a null entity.
		default:
			entity = null;
			break;
		}
		return entity;
	}

	@Override
	public Entity getEntity(EntityOperation operation, EntityType entityType, Document entityDoc) {
		// Same type-to-subclass mapping as the id overload, but each entity is built from an
		// already loaded document.
		Entity entity = null;
		switch (entityType) {
		case Class:
			entity = new dravedor.designer.got.Class(operation, entityDoc);
			break;
		case DataType:
			entity = new DataType(operation, entityDoc);
			break;
		case Enum:
			entity = new dravedor.designer.got.Enum(operation, entityDoc);
			break;
		case Table:
			entity = new Table(operation, entityDoc);
			break;
		case Form:
			entity = new Form(operation, entityDoc);
			break;
		case Menu:
			entity = new Menu(operation, entityDoc);
			break;
		case MenuItem:
			entity = new MenuItem(operation, entityDoc);
			break;
		case Report:
			entity = new Report(operation, entityDoc);
			break;	
		default:
			entity = null;
			break;
		}
		return entity;
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		// Both conditions are needed, so an id of eight characters or fewer, or one without a dot,
		// does not count as a solution id.
		if(entityId.length() > 8 && entityId.contains("."))
			return true;
		return false;
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {
		// Any dot counts here, even one at index 0, unlike the simple-name and simple-id methods
		// below.
		if(entityName.contains("."))
			return true;
		return false;
	}

	@Override
	public String getEntityHostingSolution(String entityId) {
		// Keeps everything before the last dot, so "a.b.30000012" gives "a.b". The id must contain
		// a dot, since lastIndexOf would return -1 and substring(0, -1) throws.
		return entityId.substring(0, entityId.lastIndexOf("."));
	}

	@Override
	public String getEntityHostingSolutionPlugin(String entityId) {
		return entityId.substring(0, entityId.lastIndexOf("."));
	}

	@Override
	public String getEntitySimpleName(String entityName) {
		// A dot at index 0 does not trigger the split, so ".Customer" comes back unchanged while
		// "a.b.Customer" gives "Customer".
		if(entityName.indexOf(".") > 0){
			String entitySimpleName = entityName.substring(entityName.lastIndexOf(".") + 1, entityName.length());
			return entitySimpleName;
		}
		return entityName;
	}

	@Override
	public String getEntitySimpleId(String entityId) {
		if(entityId.indexOf(".") > 0){
			String entitySimpleId = entityId.substring(entityId.lastIndexOf(".") + 1, entityId.length());
			return entitySimpleId;
		}
		return entityId;
	}
	

}
