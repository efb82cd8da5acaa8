/*
 * Packs a solution into one .app archive inside a target directory. It makes a uniquely named
 * temporary staging directory and zips the solution's model directory into model/<name>.got.
 * SolutionSourcePacker then puts the Java output under binary, and the staging contents are zipped
 * into targetDir/<name>.app. A finally block removes the staging directory whether packing
 * succeeds or fails.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SolutionSerializerImpl implements SolutionSerializer {
	
	private static Logger log = Logger.getLogger(SolutionSerializerImpl.class);
	
	/* (non-Javadoc)
	 * @see dravedor.designer.core.solution.SolutionSerializer#packSolution(java.lang.String, java.io.File)
	 */
	@Override
	public void packSolution(String solutionName, File targetDir) {
		log.info(String.format("开始将方案%s序列化为私有协议的二进制包", solutionName));
		
		//进行GOT资源打包
		File targetPath = new File(FileUtils.getTempDirectory(), "SolutionPack" + UUID.randomUUID().toString());
		// The random UUID in the staging name gives every pack call its own directory, so
		// concurrent packs do not mix files.
		targetPath.mkdirs();
		try {
			// The steps must run in this order, because the final archive zips whatever model and
			// binary hold when it runs.
			packGOTResource(solutionName, new File(targetPath, "model"));
			//打包Java资源
			packJavaResource(solutionName, new File(targetPath, "binary"));
			//打包方案的整体app包
			packSolutionPackage(solutionName, targetPath, targetDir);
		} finally{
			try {
				FileUtils.deleteDirectory(targetPath);
			} catch (IOException e) {
			    // A failed cleanup is only logged and swallowed, so it cannot replace an exception
			    // thrown by the packing steps.
			    log.info(String.format("删除方案打包中间过程资源目录异常：%s", targetPath.getAbsolutePath()), e);
			}
		}
	}
	
	/**
	 * 进行GOT资源的打包
	 * @param solutionName 指定了打包模型资源的方案名称
	 * @throws ERPException 操作失败时会抛出异常
	 */
	private void packGOTResource(String solutionName, File targetPath){
		log.info(String.format("开始打包%s方案的GOT资源", solutionName));
		final File solutionPath = ObjectContainer.getInstance(SolutionLocator.class).getSolutionModelDir(solutionName);
		// A missing or non-directory model path raises a WARN-level error before anything is
		// zipped.
		if(!solutionPath.exists() || !solutionPath.isDirectory())
			throw new ERPException(ERPExceptionType.WARN, String.format("指定位置不存在方案的模型及资源文件：%s", solutionPath.getAbsolutePath()));
		File gotPack = new File(targetPath, solutionName + ".got");
		// Creates the model folder inside the staging directory so the .got file can be written
		// there.
		gotPack.getParentFile().mkdirs();
		try {
			ZipUtil.zipFiles(gotPack, "", solutionPath.listFiles());
			log.info(String.format("成功打包方案的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException("将方案导出为GOT包时出现错误！", e);
		}
	}
	
	/**
	 * 进行Java资源的打包
	 * @param solutionName 指定了打包Java资源的方案名称
	 * @throws ERPException 操作失败时会抛出异常
	 */
	private void packJavaResource(String solutionName, File targetPath){
		log.info(String.format("开始打包%s方案的Java资源", solutionName));
		SolutionSourcePacker solutionSourcePacker = ObjectContainer.getInstance(SolutionSourcePacker.class);
		// The packer is handed the binary folder, and whatever it writes there ends up in the .app
		// archive.
		solutionSourcePacker.packSolutionSource(solutionName, targetPath);
		log.info(String.format("成功打包方案的Java资源，jar包位于：%s", targetPath.getAbsoluteFile()));
	}
	
	/**
	 * 打包方案的整体部署包
	 * @throws ERPException 打包为部署包过程中抛出的异常
	 */
	private void packSolutionPackage(String solutionName, File targetPath, File targetDir){
		try{
			log.info(String.format("开始打包%s方案的app包资源", solutionName));
			File solutionPack = new File(targetDir, solutionName + ".app");
			// An existing .app is never overwritten; packing fails here, and the caller's finally
			// block still removes the staging directory.
			if(solutionPack.exists())
				throw new ERPException(String.format("方案包文件已存在：%s", solutionPack.getAbsolutePath()));
			if(!solutionPack.getParentFile().exists())
				solutionPack.getParentFile().mkdirs();
			// The archive takes the staging directory's top-level entries, which are the model and
			// binary folders.
			ZipUtil.zipFiles(solutionPack, "", targetPath.listFiles());
			log.info(String.format("成功打包方案的app包资源，app包位于：%s", solutionPack.getAbsoluteFile()));
		}catch(IOException e){
			throw new ERPException(String.format("打包方案%s的整体部署包时出现错误：", solutionName), e);
		}			
	}

}
