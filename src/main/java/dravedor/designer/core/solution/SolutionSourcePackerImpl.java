/*
 * Packages a solution for distribution into the target directory as a compiled-classes jar, a
 * source jar, a javadoc jar and a copy of the solution's lib directory. The public entry point
 * calls the three jar builders in a fixed order. Each builder gets the solution's directories from
 * the object container, walks them, and turns each path relative to the walked root into a
 * '/'-separated jar entry name. The javadoc step runs an external javadoc process on the source
 * tree, using a classpath gathered from framework, server and layer libraries, and then jars its
 * generated output. Any failure in the chain surfaces as one warning-level ERPException.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class SolutionSourcePackerImpl
  implements SolutionSourcePacker
{
  /**
   * Shared by the stream-draining threads in packDoc, which log through it by its class-qualified
   * name.
   */
  private static Logger log = Logger.getLogger(SolutionSourcePackerImpl.class);
  
  /**
   * Creates targetPath if needed, then writes <name>.jar, <name>-source.jar and <name>-javadoc.jar
   * into it; if a later step fails, the jars already written stay in place. Checked IOExceptions
   * and javadoc failures are wrapped with the solution name, so callers see a single unchecked
   * exception type.
   */
  @Override
  public void packSolutionSource(String solutionName, File targetPath)
  {
    try
    {
      if (!targetPath.exists()) {
        targetPath.mkdirs();
      }
      log.debug("pack class");
      packClass(solutionName, targetPath);
      
      log.debug("pack source");
      packSource(solutionName, targetPath);
      
      log.debug("pack doc");
      packDoc(solutionName, targetPath);
      
      log.debug("pack lib");
      // copyDirectoryToDirectory places the lib folder itself inside targetPath as a subfolder
      // rather than merging its files into targetPath; a solution without a lib directory simply
      // gets none.
      File libDir = ObjectContainer.getInstance(SolutionLocator.class)
        .getSolutionLibDir(solutionName);
      if (libDir.exists()) {
        FileUtils.copyDirectoryToDirectory(libDir, targetPath);
      }
    }
    catch (Exception ex)
    {
      throw new ERPException(ERPExceptionType.WARN, String.format("打包扩展源码时出现错误：%s", solutionName), ex);
    }
  }
  
  /**
   * Jars the solution's compiled classes directory, both files and directories, under a manifest
   * that marks the jar sealed and records the running framework version. Entry names are paths
   * relative to the classes root: with root C:\s\classes, the file C:\s\classes\a\B.class gives
   * "a\B.class" and then "a/B.class".
   */
  @SuppressWarnings("unchecked")
  private void packClass(String solutionName, File targetPath)
    throws IOException
  {
    SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    File classToFile = new File(targetPath, solutionName + ".jar");
    classToFile.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    Attributes mainAttributes = manifest.getMainAttributes();
    mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mainAttributes.put(Attributes.Name.SEALED, "true");
    mainAttributes.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
    try (JarOutputStream target = new JarOutputStream(new FileOutputStream(classToFile), manifest))
    {
      File root = ObjectContainer.getInstance(SolutionLocator.class)
        .getSolutionClassesDir(solution.getSolutionName());
      Collection<File> files = FileUtils.listFilesAndDirs(root, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
      // listFilesAndDirs includes the root itself, and its path has no character after the root
      // prefix, so the substring below would throw if the root were kept.
      files.remove(root);
      Iterator<File> iterator = files.iterator();
      String name;
      while (iterator.hasNext())
      {
    	  File source =  iterator.next();
        name = source.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
        // isPack rejects only blank relative paths, so in practice every file and subdirectory is
        // packed.
        if (isPack(name, solutionName))
        {
          if (source.isFile())
          {
            JarEntry entry = new JarEntry(name.replace(File.separatorChar, '/'));
            // File contents are streamed in 4 KB chunks after putNextEntry; the entry is closed
            // implicitly by the next putNextEntry or by closing the stream.
            entry.setMethod(JarOutputStream.DEFLATED);
            entry.setTime(source.lastModified());
            target.putNextEntry(entry);
            
            byte[] buffer = new byte[4096];
            try (InputStream in = new FileInputStream(source))
            {
              int count;
              while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                target.write(buffer, 0, count);
              }
            }
          }
          else
          {
            // directory entries are stored uncompressed with a trailing slash
            JarEntry entry = new JarEntry(name.replace(File.separatorChar, '/') + "/");
            entry.setMethod(JarOutputStream.STORED);
            // A STORED entry must have its size and CRC set before putNextEntry or the zip stream
            // rejects it; for an empty directory entry both are zero.
            entry.setSize(0L);
            entry.setCrc(0L);
            entry.setTime(source.lastModified());
            target.putNextEntry(entry);
          }
        }
      }
    }
  }
  
  /**
   * Works like packClass but over the source root, producing <name>-source.jar without the
   * framework version attribute.
   */
  @SuppressWarnings("unchecked")
  private void packSource(String solutionName, File targetPath)
    throws IOException
  {
    SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    File classToFile = new File(targetPath, solutionName + "-source.jar");
    classToFile.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    Attributes mainAttributes = manifest.getMainAttributes();
    mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mainAttributes.put(Attributes.Name.SEALED, "true");
    try (JarOutputStream target = new JarOutputStream(new FileOutputStream(classToFile), manifest))
    {
      File root = ObjectContainer.getInstance(SolutionLocator.class)
        .getSolutionSourceRootDir(solution.getSolutionName());
      Collection<File> files = FileUtils.listFiles(root, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
      for (File source : files) {
        if (isPack(source.getAbsolutePath().substring(root.getAbsolutePath().length() + 1), solutionName))
        {
          // The entry name is built before the file/directory test because both branches share it;
          // unlike packClass, no trailing slash is added here.
          JarEntry entry = new JarEntry(source.getAbsolutePath().substring(root.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
          if (source.isFile())
          {
            entry.setMethod(JarOutputStream.DEFLATED);
            entry.setTime(source.lastModified());
            target.putNextEntry(entry);
            
            byte[] buffer = new byte[4096];
            try (InputStream in = new FileInputStream(source))
            {
              int count;
              while ((count = in.read(buffer, 0, 
                buffer.length)) != -1) {
                target.write(buffer, 0, 
                  count);
              }
            }
          }
          else
          {
            entry.setMethod(JarOutputStream.STORED);
            entry.setSize(0L);
            entry.setCrc(0L);
            entry.setTime(source.lastModified());
            target.putNextEntry(entry);
          }
        }
      }
    }
  }
  
  private void packDoc(String solutionName, File targetPath)
    throws Exception
  {
    // The current layer's name is the starting point of the layer walk below and also titles the
    // generated docs.
    String layerName = ObjectContainer.getInstance(LayerDefinationManager.class)
      .getCurrentLayer().getLayerName();
    SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    File docToFile = new File(targetPath, solutionName + "-javadoc.jar");
    docToFile.getParentFile().mkdirs();
    File tempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
    File argumentFile = File.createTempFile("javadoc-arguments", ".tmp");
    
    ArrayList<String> arguments = new ArrayList<String>();
    arguments.add("-d");
    arguments.add(quote(tempDir.getAbsolutePath()));
    
    File sourceRoot = ObjectContainer.getInstance(SolutionLocator.class)
      .getSolutionSourceRootDir(solution.getSolutionName());
    arguments.add("-sourcepath");
    arguments.add(quote(sourceRoot.getAbsolutePath()));
    
    arguments.add("-classpath");
    // Classpath order is: jars directly in the base lib folder, the solution's compiled classes,
    // the framework and tomcat jars under the lib dir, then each layer's library jars.
    StringBuffer bufClasspath = new StringBuffer();
    Collection<File> classPaths = FileUtils.listFiles(
      new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"), new String[] { "jar" }, false);
    classPaths.add(ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solutionName));
    classPaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class)
      .getLibDir(), "framework"), new String[] { "jar" }, false));
    classPaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class)
      .getLibDir(), "tomcat"), new String[] { "jar" }, false));
    // Walks from the current layer downward via getLowerLayer until getLayer returns null or the
    // lower layer name equals the end marker. The marker check comes after the add, so the last
    // layer's jars are still included. Layers named app, plg and ext contribute no jars.
    for (LayerDefination layer = 
      ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName); layer != null; layer = 
      ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer())) {
      if ((!layer.getLayerName().equals("app")) && 
        (!layer.getLayerName().equals("plg")) && 
        (!layer.getLayerName().equals("ext"))) {
        classPaths.addAll(FileUtils.listFiles(ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layer.getLayerName()), new String[] { "jar" }, true));
      }
      if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
        break;
      }
    }
    // Each entry is prefixed with the path separator and the leading one is dropped afterwards;
    // for example, a.jar and b.jar give ";a.jar;b.jar" and then "a.jar;b.jar" on Windows. An empty
    // list yields an empty quoted string.
    for (File file : classPaths) {
      bufClasspath.append(File.pathSeparatorChar).append(
      file.getAbsolutePath());
    }
    arguments.add(quote(bufClasspath.length() > 0 ? bufClasspath.substring(1) : ""));

    arguments.add("-protected");
    // Arguments are joined with spaces in the file, so an entry such as "-source 1.7" becomes two
    // javadoc tokens; the titles use single quotes so that the layer name plus " API" stays one
    // token.
    arguments.add("-source 1.7");
    arguments.add("-encoding UTF-8");
    arguments.add("-docencoding UTF-8");
    arguments.add("-doctitle '" + layerName + " API'");
    arguments.add("-windowtitle '" + layerName + " API'");
    arguments.add("-use");
    arguments.add("-version");
    arguments.add("-author");
    arguments.add("-splitindex");
    
    // Using FalseFileFilter for files and TrueFileFilter for directories lists every directory
    // under the source root. Each directory that directly holds .java files is treated as a
    // package; for example, sourceRoot\com\x becomes "com.x".
    Collection<File> files = FileUtils.listFilesAndDirs(sourceRoot, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
    for (File file : files) {
      if (!FileUtils.listFiles(file, new String[] { "java" }, false).isEmpty())
      {
        String packageName = file.getAbsolutePath().substring(sourceRoot.getAbsolutePath().length() + 1);
        if (isPack(packageName, solutionName)) {
          arguments.add(packageName.replace(File.separatorChar, '.'));
        }
      }
    }
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argumentFile), "UTF-8"));
    try
    {
      for (int i = 0; i < arguments.size(); i++)
      {
        String curr = arguments.get(i);
        writer.write(curr);
        writer.write(' ');
      }
    }
    finally
    {
      writer.close();
    }
    // The javadoc executable is taken from the JDK bundled under the environment's directory and
    // is given only the argument file.
    Process process = Runtime.getRuntime().exec(new String[] {
      new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe")
      .getAbsolutePath(), "@" + argumentFile.getAbsolutePath() });
    
    // Stdout and stderr are each drained on their own thread so that javadoc cannot stall on a
    // full pipe before waitFor returns. Both threads decode the bytes as GBK and log the whole
    // text only once the stream ends.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        InputStream in = null;
        StringBuffer buffer = new StringBuffer();
        try
        {
          in = process.getInputStream();
          byte[] buf = new byte[2048];
          int len = -1;
          while ((len = in.read(buf)) != -1) {
            buffer.append(new String(buf, 0, len, "GBK"));
          }
          SolutionSourcePackerImpl.log.info(buffer.toString());
        }
        catch (IOException e)
        {
          try
          {
            in.close();
          }
          catch (IOException e1) {}
        }
        finally
        {
          try
          {
            in.close();
          }
          catch (IOException e) {}
        }
      }
    }).start();
    // Anything javadoc writes to stderr, warnings included, is logged at info level under the
    // error message.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        InputStream in = null;
        try
        {
          StringBuffer errorBuffer = new StringBuffer();
          in = process.getErrorStream();
          byte[] buf = new byte[2048];
          int len = -1;
          while ((len = in.read(buf)) != -1) {
            errorBuffer.append(new String(buf, 0, len, "GBK"));
          }
          if (errorBuffer.length() > 0) {
            SolutionSourcePackerImpl.log.info(String.format("打包方案的JavaDoc时出现错误：%s", 
              errorBuffer.toString()));
          }
        }
        catch (IOException e)
        {
          try
          {
            in.close();
          }
          catch (IOException e1) {}
        }
        finally
        {
          try
          {
            in.close();
          }
          catch (IOException e) {}
        }
      }
    }).start();
    // Blocks until javadoc exits; the jar below is then built from whatever ended up in tempDir.
    process.waitFor();
    argumentFile.delete();
    

    Manifest manifest = new Manifest();
    Attributes mainAttributes = manifest.getMainAttributes();
    mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    try (JarOutputStream target = new JarOutputStream(new FileOutputStream(docToFile), manifest))
    {
      // Every generated file, searched recursively, becomes a compressed entry named relative to
      // tempDir; directories get no entries of their own.
      Collection<File> results = FileUtils.listFiles(tempDir, null, true);
      for (File source : results)
      {
        JarEntry entry = new JarEntry(source.getAbsolutePath().substring(tempDir.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
        entry.setMethod(JarOutputStream.DEFLATED);
        entry.setTime(source.lastModified());
        target.putNextEntry(entry);
        

        byte[] buffer = new byte[4096];
        try (InputStream in = new FileInputStream(source))
        {
          int count = -1;
          while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            target.write(buffer, 0, count);
          }
        }
      }
    }
    // Cleanup failures are swallowed so that a finished javadoc jar is not lost to an exception.
    try {
      if ((tempDir != null) && (tempDir.exists())) {
        FileUtils.deleteDirectory(tempDir);
      }
    }
    catch (Exception ignored) {}
    try {
      argumentFile.delete();
    }
    catch (Exception ignored) {}
  }
  
  // 参数文件中的路径以双引号括起，其中的反斜杠写为两个
  private static String quote(String path)
  {
    return "\"" + path.replace("\\", "\\\\") + "\"";
  }
  
  /**
   * Filter shared by all three jar builders; only blank relative paths are excluded, and
   * solutionName does not affect the result.
   */
  private boolean isPack(String relativePath, String solutionName)
  {
    if (StringHelper.isBlank(relativePath)) {
      return false;
    }
    return true;
  }
}
