/*
 * Builds Table descriptions from the in-memory entity store. parseTable passes the table XML to
 * the factory with GOTManager.getEntity as the resolver for referenced entity ids, and readerTable
 * first looks the table up by name.
 */
package dravedor.designer.utils;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.Table;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryFactory;

import org.dom4j.Element;

/**
 * 设计器的数据字典：基于当前GOTManager内存中的GOT模型（而非磁盘上的数据字典目录）
 */
public class DesignerDatadictionaryImpl implements Datadictionary {

	@Override
	public Table parseTable(Element tableEntity) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		return DatadictionaryFactory.parseTable(tableEntity, gotManager::getEntity);
	}

	@Override
	public Table readerTable(String tableEntityName) {
		Element tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
		// An unknown table name returns null instead of failing.
		return tableEntity == null ? null : parseTable(tableEntity);
	}
}
