package dravedor.designer.services;

/**
 * 模块服务
 */
public interface ModuleService {

}
