/*
 * Implements the entity diff on top of AbstractCompare. Nodes of the two entities are matched by
 * the identifier EntityBuilder computed, and each match is checked for a parent change and then
 * for attribute and property differences. compareGOT applies this to two directories: it matches
 * entities by id, wraps each pair's node diff in an EntityResult, and gives unmatched entities
 * whole-entity Add or Delete results.
 */
package dravedor.designer.compare;

import core.util.StringUtil;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.result.AttributeResult;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.Grade;
import dravedor.designer.compare.result.IResult;
import dravedor.designer.compare.result.NodeResult;
import dravedor.designer.compare.result.PropertyResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 比较实体
 */
public class EntityCompare extends AbstractCompare
{	
	public EntityResult compareEntity(IEntity nowEntity, IEntity origEntity)
	{
		// The result takes its id, name and type from the current entity, not the original.
		EntityResult result = new EntityResult(nowEntity.getId(),nowEntity.getEntityName(),nowEntity.getEntityType());		
		result.setNodeResult(this.compareNode(nowEntity, origEntity));
		return result;
	}
	
	private List<NodeResult> compareNode(IEntity nowEntity, IEntity origEntity)
	{		
		List<NodeResult> nodeResults = new ArrayList<NodeResult>();
		for(Node origNode : origEntity.getNodes())
		{
			Node nowNode = nowEntity.findNode(origNode.getIdentifier());
			if(nowNode == null){
				// A removed node is reported only if its parent still exists in the current
				// entity, so a removed subtree yields one Delete for its top node. Example: orig
				// A>B>C, now A alone: B is reported, and C is skipped because B is gone.
				if(nowEntity.findNode(origNode.getParentIdentifier()) != null){
					NodeResult nodeResult = new NodeResult(IResult.ResultType_Delete, Grade.WARNING, origNode.getIdentifier(), origNode.getIdentifierType());
					nodeResults.add(nodeResult);
				}else{
					continue;
				}
			}else{
				// Parents are compared only when at least one is non-empty. Inside, the two null
				// checks run first, so equals is reached only with a non-null original parent.
				if(!StringUtil.isEmpty(origNode.getParentIdentifier())||
						!StringUtil.isEmpty(nowNode.getParentIdentifier())){
					//任意一个 parentId不为null且不为空，比较
					if((origNode.getParentIdentifier() == null && nowNode.getParentIdentifier() != null)
							||(origNode.getParentIdentifier() != null && nowNode.getParentIdentifier() == null)
							||(!origNode.getParentIdentifier().equals(nowNode.getParentIdentifier()))){
						//parentId不一致
						NodeResult nodeResult = new NodeResult(IResult.ResultType_ParentChange,Grade.WARNING,nowNode.getIdentifier(),nowNode.getIdentifierType());
						nodeResult.setOrigParentIdentifier(origNode.getParentIdentifier());
						nodeResult.setNowParentIdentifier(nowNode.getParentIdentifier());
						nodeResults.add(nodeResult);
					}
				}
				// A node whose parent and content both changed yields two NodeResults; this one
				// carries only the attribute and property diffs.
				List<AttributeResult> attributeResults = this.compareAttribute(nowNode.getAttributes(), origNode.getAttributes());
				List<PropertyResult> propertyResults = this.compareProperty(nowNode.getPropertys(), origNode.getPropertys());
				if(!attributeResults.isEmpty() || !propertyResults.isEmpty())
				{
					NodeResult nodeResult = new NodeResult();
					nodeResult.setIdentifier(nowNode.getIdentifier());
					nodeResult.setIdentifierType(nowNode.getIdentifierType());
					nodeResult.addAttributeResults(attributeResults);
					nodeResult.addPropertyResult(propertyResults);
					nodeResults.add(nodeResult);
				}
				
			}
		}
		// Unlike deletions, every current node missing from the original is reported, so a new
		// subtree adds one result per node.
		for(Node nowNode : nowEntity.getNodes())
		{
			Node origNode = origEntity.findNode(nowNode.getIdentifier());
			if(origNode == null)
			{
				NodeResult nodeResult = new NodeResult(IResult.ResultType_Add, Grade.WARNING, nowNode.getIdentifier(), nowNode.getIdentifierType());
				nodeResults.add(nodeResult);
			}
		}
		return nodeResults;
	}

	@Override
	public List<EntityResult> compareGOT(File nowGot, File origGot)
	{
		try{
			List<EntityResult> results = new ArrayList<EntityResult>();
			List<IEntity> nowEntitys = this.getEntities(nowGot);
			List<IEntity> origEntitys = this.getEntities(origGot);
			
			// Results follow the original list's order, then the additions. A matched entity is
			// added even when its node result list is empty.
			for(IEntity origEntity: origEntitys){
				IEntity nowEntity = this.findEntityById(origEntity.getId(), nowEntitys);
				if(nowEntity == null){
					EntityResult entityResult = new EntityResult(origEntity.getId(), origEntity.getEntityName(), origEntity.getEntityType());
					entityResult.setResultType(IResult.ResultType_Delete);
					results.add(entityResult);
					continue;
				}
				results.add(this.compareEntity(nowEntity, origEntity));
			}
			
			for(IEntity nowEntity: nowEntitys){
				IEntity origEntity = this.findEntityById(nowEntity.getId(), origEntitys);
				if(origEntity == null){
					EntityResult entityResult = new EntityResult(nowEntity.getId(), nowEntity.getEntityName(), nowEntity.getEntityType());
					entityResult.setResultType(IResult.ResultType_Add);
					results.add(entityResult);
					continue;
				}
			}
			return results;
		}catch(IOException e){
			throw new RuntimeException("比较失败：", e);
		}
	}
	
}
