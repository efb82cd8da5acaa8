// Stand-in for the maker's dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl: entity ids and names of layers and solutions.
package dravedor.erp.gotmodel.core;

public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager {

	@Override
	public EntityType getEntityType(String entityId) {
		String simpleEntityId = entityId;
		if (entityId.indexOf(".") > 0)
			simpleEntityId = entityId.substring(entityId.lastIndexOf(".") + 1);

		switch (Integer.parseInt(simpleEntityId.substring(0, 2))) {
		case 10:
			return EntityType.Enum;
		case 20:
			return EntityType.DataType;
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
		case 80:
			return EntityType.Class;
		}
		return null;
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		return entityId.length() > 8 && entityId.contains(".");
	}

	@Override
	public String getEntitySimpleName(String entityName) {
		if (entityName.indexOf(".") > 0)
			return entityName.substring(entityName.lastIndexOf(".") + 1);
		return entityName;
	}
}
