package dravedor.designer.got.tracing;

/**
 * Entry points for the designer tree. Both pass true, so references and extends are traced to full
 * depth.
 */
public class NodeHelper {

	/**
	 * 查询引用列表
	 * 
	 * @param nodeType 节点类型
	 * @param entityId 模型id
	 * @param innerId  模型节点id
	 */
	public static String getNodeRef(String nodeType, String entityId, String innerId) {
		return ReferenceListHelp.getInstance().referenceList(nodeType, entityId, innerId, true);
	}

	/**
	 * 扩展追踪
	 * 
	 * @param nodeType 节点类型
	 * @param entityId 模型id
	 * @param innerId  模型节点id
	 */
	public static String getNodeExtends(String nodeType, String entityId, String innerId) {
		return ExtendsTraceHelp.getInstance().extendsTrace(nodeType, entityId, innerId, true);
	}
}
