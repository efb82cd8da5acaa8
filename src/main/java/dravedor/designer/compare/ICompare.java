package dravedor.designer.compare;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * 比较
 */
public interface ICompare
{
	/**
	 * Selects how compareEntity(int, String, String) reads its strings: type_path as file paths,
	 * type_content as XML text.
	 */
	public static final int type_path = 1;
	public static final int type_content = 2;
	/**
	 * 以路径，或者xml内容比较实体
	 * @param type 类型
	 * @param nowEntity
	 * @param origEntity
	 * @return
	 */
	public Object compareEntity(int type,String nowEntity,String origEntity);
	/**
	 * 比较实体
	 * @param nowEntity
	 * @param origEntity
	 * @return
	 */
	public EntityResult compareEntity(IEntity nowEntity,IEntity origEntity);
	/**
	 * 比较实体
	 * @param nowEntity
	 * @param origEntity
	 * @return
	 */
	public EntityResult compareEntity(File nowEntity,File origEntity);
	/**
	 * 比较实体
	 * @param nowEntityRoot 实体根节点
	 * @param origEntityRoot 实体根节点
	 * @return
	 */
	public EntityResult compareEntity(Element nowEntityRoot,Element origEntityRoot);
	/**
	 * 比较GOT
	 * @return 增量的实体集合
	 */
	public List<EntityResult> compareGOT(File nowGot, File origGot);
}
