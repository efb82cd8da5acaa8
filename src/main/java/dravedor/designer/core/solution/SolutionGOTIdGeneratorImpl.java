/*
 * Hands out the next entity id for a solution from the counter file got/Ids.xml. It first requires
 * edit rights on the solution. It then finds the counter element for the entity type, either
 * directly under the root or under the edit user's User element when the root type is multi-user.
 * It returns solutionName.next and writes next+1 back. The result is "-1" when no counter matches
 * or the save fails.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionGOTIdGeneratorImpl implements SolutionGOTIdGenerator {

	/* (non-Javadoc)
	 * @see dravedor.designer.core.solution.SolutionGOTIdGenerator#getId(java.lang.String, dravedor.erp.gotmodel.core.EntityType)
	 */
	@Override
	public String getId(String solutionName, EntityType entityType) {
		//check authorization
		if(!ObjectContainer.getInstance(SolutionAuthorizationManager.class).canEdit(solutionName))
			throw new ERPException(ERPExceptionType.WARN, String.format("您并没有%s方案的编辑权限！", solutionName));
		
		//path
		File solutionPath = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName).getSolutionModelDir();
		// The counter file always sits at got/Ids.xml inside the solution's model directory.
		String pathIds = new File(solutionPath, "got/Ids.xml").getAbsolutePath();
		//read xml dom
		Document doc = FileIOXML.loadDocument(pathIds);		
		String str_xpath;
		// With no type attribute the file is single-user, and its counters are Id elements keyed
		// by the EntityType's string form.
		if(doc.getRootElement().attribute("type") == null)  // single user
			str_xpath = String.format("Id[@type='%s']", entityType);
		else{
			String type_user = doc.getRootElement().attribute("type").getValue();
			// Any type value other than multi-user is rejected as a malformed file.
			if("multi-user".equals(type_user)){           // multi-user
				String userId = ObjectContainer.getInstance(DesignerContext.class).getEditUserId();
				// In multi-user mode the counter is chosen by the user id from DesignerContext, so
				// each user draws from their own range.
				str_xpath = String.format("User[@id='%s']/Id[@type='%s']", userId, entityType);
			}else{
				throw new ERPException("Ids.xml文件的格式不正确");
			}
		}
		
		Element eId  = (Element)doc.getRootElement().selectSingleNode(str_xpath);
		if(eId != null){
			String sId = eId.attribute("next").getValue();
			// If an entity already has the counter's current id, an error is raised instead of
			// moving the counter past it.
			if(ObjectContainer.getInstance(GOTManager.class).getEntity(solutionName + "." + sId) != null)
				throw new ERPException("与之前的entityId存在重复:\n" + sId + "...");
			// For example, next="1000" in solution demo returns demo.1000 and stores 1001. A
			// non-numeric next throws NumberFormatException.
			Long nId = Long.valueOf(sId);
			//update Ids.xml
			nId++;
			eId.attribute("next").setValue(nId.toString());			
			// The id is returned only after the incremented counter is saved, so a failed save
			// hands out no id.
			if(FileIOXML.saveDocument(pathIds, doc)){
				return solutionName + "." + sId;
			}				
		}  // id exist!
		
		// This is reached when no counter element matches or the save returns false.
		return "-1";
	}

}
