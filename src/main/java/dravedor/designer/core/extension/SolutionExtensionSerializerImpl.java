/*
 * Packs a solution extension into one .app.ext archive. The model files are zipped into a .got
 * file in the model folder of a fresh staging directory under the temp directory. The
 * SolutionExtensionSourcePacker then writes the Java resources into its binary folder. Finally,
 * the whole staging directory is zipped into BakProject under the Dravedor directory. The steps
 * must run in this order because the last one zips whatever the first two left behind. The staging
 * directory is deleted afterwards whether or not packing succeeded.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SolutionExtensionSerializerImpl implements SolutionExtensionSerializer {
	
	private static Logger log = Logger.getLogger(SolutionExtensionSerializerImpl.class);
	
	/* (non-Javadoc)
	 * @see dravedor.designer.core.extension.SolutionExtensionSerializer#packSolutionExtension(java.lang.String)
	 */
	@Override
	public void packSolutionExtension(String solutionName) {
		log.info(String.format("开始将方案扩展包%s序列化为私有协议的二进制包", solutionName));
		
		log.info("检查方案扩展包的合法性及一致性");
		
		//进行GOT资源打包
		File targetPath = new File(FileUtils.getTempDirectory(), "SolutionExtensionPack" + UUID.randomUUID().toString());
		targetPath.mkdirs();
		try {
			packGOTResource(solutionName, new File(targetPath, "model"));
			//打包Java资源
			packJavaResource(solutionName, new File(targetPath, "binary"));
			//打包方案扩展包的整体ext包
			packSolutionExtensionPackage(solutionName, targetPath);
		} finally{
			try {
				// A failed cleanup is only logged, so it does not replace an exception thrown by
				// the packing steps.
				FileUtils.deleteDirectory(targetPath);
			} catch (IOException e) {
			    log.info(String.format("删除方案扩展包打包中间过程资源目录异常：%s", targetPath.getAbsolutePath()), e);
			}
		}
	}
	
	/**
	 * 进行GOT资源的打包
	 * @param solutionName 指定了打包模型资源的方案扩展包名称
	 * @throws ERPException 操作失败时会抛出异常
	 */
	private void packGOTResource(String solutionName, File targetPath){
		log.info(String.format("开始打包%s方案扩展包的GOT资源", solutionName));
		final File solutionExtensionPath = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionModelDir(solutionName);
		// A missing model directory, or a path that is not a directory, stops packing with a
		// WARN-level exception before anything is zipped.
		if(!solutionExtensionPath.exists() || !solutionExtensionPath.isDirectory())
			throw new ERPException(ERPExceptionType.WARN, String.format("指定位置不存在方案扩展包的模型及资源文件：%s", solutionExtensionPath.getAbsolutePath()));
		File gotPack = new File(targetPath, solutionName + ".got");
		gotPack.getParentFile().mkdirs();
		try {
			// The model directory's children are passed to the zip, not the directory itself; an
			// IOException is rethrown as an ERPException.
			ZipUtil.zipFiles(gotPack, "", solutionExtensionPath.listFiles());
			log.info(String.format("成功打包方案扩展包的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException("将方案扩展包导出为GOT包时出现错误！", e);
		}
		
	}
	
	/**
	 * 进行Java资源的打包
	 * @param solutionName 指定了打包Java资源的方案扩展包名称
	 * @throws ERPException 操作失败时会抛出异常
	 */
	private void packJavaResource(String solutionName, File targetPath){
		log.info(String.format("开始打包%s方案扩展包的Java资源", solutionName));
		SolutionExtensionSourcePacker solutionExtensionSourcePacker =  ObjectContainer.getInstance(SolutionExtensionSourcePacker.class);
		solutionExtensionSourcePacker.packSolutionExtensionSource(solutionName, targetPath);
		log.info(String.format("成功打包方案扩展包的Java资源，jar包位于：%s", targetPath.getAbsoluteFile()));
	}	
	
	
	
	/**
	 * 打包方案扩展包的整体部署包
	 * @throws ERPException 打包为部署包过程中抛出的异常
	 */
	private void packSolutionExtensionPackage(String solutionName, File targetPath){
		try{
			log.info(String.format("开始打包%s方案扩展包的ext包资源", solutionName));
			File solutionExtensionPack = new File(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject"), solutionName + ".app.ext");
			// An existing archive with the same name is never overwritten; packing fails instead,
			// after the staging work is already done.
			if(solutionExtensionPack.exists())
				throw new ERPException(String.format("扩展包文件已存在：%s", solutionExtensionPack.getAbsolutePath()));
			if(!solutionExtensionPack.getParentFile().exists())
				solutionExtensionPack.getParentFile().mkdirs();
			// Zips the contents of the staging directory, meaning whatever the two earlier steps
			// wrote into it.
			ZipUtil.zipFiles(solutionExtensionPack, "", targetPath.listFiles());
			log.info(String.format("成功打包方案扩展包的ext包资源，ext包位于：%s", solutionExtensionPack.getAbsoluteFile()));
		}catch(IOException e){
			throw new ERPException(String.format("打包方案扩展包%s的整体部署包时出现错误：", solutionName), e);
		}			
	}
	
	
	
}
