/*
 * Reads SVN history, file contents and tag copies for designer entities by mapping an entity type
 * code and name onto a repository path under the current layer. The class-load block opens one
 * shared client that every query method uses, while an offline client is built lazily on request.
 * getCommitHistory and getFileContent prefix the path with trunk, whereas getFileTags looks for
 * the same relative path under each directory in /tags. Results come back as Object: a list of
 * LogEntry, a byte array, or a list of Entry.
 */
package dravedor.designer.svn;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;
import info.dravedor.cfg.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;

/**
 * 相对路径全部相对于仓库trunk目录的相对路径
 */
public class SVNHelp
{
	private static SVNClient	svnClient;
	private static SVNClient	svnClientOffLine;

	/**
	 * Runs once at class load; if the connection fails, the RuntimeException aborts class
	 * initialization, so any later use of this class fails as well.
	 */
	static
	{
		try
		{
			svnClient = new SVNClient(Configuration.getSVNUser(), Configuration.getSVNPassword(),
					Configuration.getSVNUrl(), true);
		} catch (SVNException ex)
		{
			throw new RuntimeException("SVN连接失败", ex);
		}
	}

	/**
	 * Builds the offline client on the first call and reuses it afterwards. On SVNException it
	 * returns null and leaves the field unset, so the next call tries again.
	 */
	public static SVNClient getSVNClientOffLine()
	{
		try
		{
			if (svnClientOffLine == null)
				svnClientOffLine = new SVNClient(Configuration.getSVNUser(), Configuration.getSVNPassword(),
						Configuration.getSVNUrl(), false);
			return svnClientOffLine;
		} catch (SVNException e)
		{
			return null;
		}
	}

	/**
	 * 描述：根据具体的实体类型及实体名称，获取实体的SVN修改记录
	 */
	public static Object getCommitHistory(int entityType, String name)
	{
		// Example: entity type 1 named Foo in layer L gives
		// trunk/DravedorERP/layers/L/got/forms/Foo.
		String url = "trunk" + getRelativePath(entityType, name);
		List<LogEntry> logEntrys = new LinkedList<LogEntry>();
		try
		{
			List<SVNLogEntry> histories = svnClient.getCommitHistory(url);
			for (SVNLogEntry history : histories)
			{
				LogEntry entry = new LogEntry();
				entry.author = history.getAuthor();
				// The date field and the time field come from the same commit timestamp in
				// milliseconds, which the helpers split into a date part and a time part.
				entry.date = SysDateHelper.simpleDate(history.getDate().getTime()).toString();
				entry.time = SysTimeHelper.simpleTime(history.getDate().getTime()).toString();
				entry.message = history.getMessage();
				entry.revision = history.getRevision();
				// Each changed path of the commit is copied into a LogEntryPath as the log reports
				// it, with no conversion to the trunk-relative form.
				for (SVNLogEntryPath svnLogEntryPath : history.getChangedPaths().values())
				{
					LogEntryPath logEntryPath = new LogEntryPath();
					logEntryPath.path = svnLogEntryPath.getPath();
					logEntryPath.copyPath = svnLogEntryPath.getCopyPath();
					logEntryPath.type = svnLogEntryPath.getType();
					entry.addLogEntryPath(logEntryPath);
				}
				logEntrys.add(entry);
			}
			return logEntrys;
		} catch (SVNException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * 描述：根据具体的实体类型、实体名称及SVN版本号获取文件的内容
	 */
	public static Object getFileContent(int entityType, String name, long revision)
	{
		String url = "trunk" + getRelativePath(entityType, name);
		ByteArrayOutputStream content = null;
		try
		{
			// Returns the whole file at the given revision as one byte array.
			content = svnClient.getFileContent(url, revision);
			return content.toByteArray();
		} catch (Exception ex)
		{
			throw new RuntimeException(ex);
		} finally
		{
			if (content != null)
			{
				try
				{
					content.close();
				} catch (IOException e)
				{
				}
				content = null;
			}
		}
	}

	/**
	 * 获取指定entityType所有带tag
	 * 
	 */
	public static Object getFileTags(int entityType, String name)
	{
		// Unlike the other queries, this path gets no trunk prefix, because each tag directory
		// serves as the root instead.
		String path = getRelativePath(entityType, name);
		List<Entry> tagEntrys = new LinkedList<Entry>();
		try
		{
			for (SVNDirEntry entry : svnClient.getDir("/tags"))
			{
				if (entry.getKind() == SVNNodeKind.DIR)
				{
					// Example: tag v1 and path /x/forms/Foo give /tags/v1/x/forms, the folder that
					// should hold Foo. Backslashes are turned back into slashes because File joins
					// parts with the platform separator.
					String relativePath = new File("/tags/" + entry.getName() + path).getParent().replace("\\", "/");
					// A tag whose folder cannot be listed is skipped silently, and the search
					// moves on to the next tag.
					try
					{
						for (SVNDirEntry fileEntry : svnClient.getDir(relativePath))
							if (name.equals(fileEntry.getName()))
							{
								Entry tagEntry = new Entry();
								tagEntry.author = fileEntry.getAuthor();
								// A missing commit message is stored as an empty string.
								tagEntry.message = fileEntry.getCommitMessage() == null ? "" : fileEntry
										.getCommitMessage();
								tagEntry.date = fileEntry.getDate();
								tagEntry.revision = fileEntry.getRevision();
								tagEntry.tagName = entry.getName();
								tagEntry.url = fileEntry.getURL().toDecodedString();
								tagEntrys.add(tagEntry);
							}
					} catch (Exception ex)
					{
					}
				}
			}
		} catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		return tagEntrys;
	}

	/**
	 * Any type code other than 1 to 9 throws a RuntimeException. The name is appended unchanged as
	 * the last path segment.
	 */
	private static String getRelativePath(int entityType, String name)
	{
		StringBuilder path = new StringBuilder("/DravedorERP/layers/");
		path.append(getLayer()).append("/got/");
		switch (entityType)
		{
			case 1:
				path.append("forms/");
				break;
			case 2:
				path.append("menuitems/");
				break;
			case 3:
				path.append("menus/");
				break;
			case 4:
				path.append("queries/");
				break;
			case 5:
				path.append("reports/");
				break;
			case 6:
				path.append("datadictionary/datatypes/");
				break;
			case 7:
				path.append("datadictionary/enums/");
				break;
			case 8:
				path.append("datadictionary/maps/");
				break;
			case 9:
				path.append("datadictionary/tables/");
				break;
			default:
				throw new RuntimeException("未知类型");
		}
		path.append(name);
		return path.toString();
	}

	/**
	 * Reads the current layer from the shared container on every call, so a layer switch changes
	 * the paths of later queries.
	 */
	private static String getLayer()
	{
		LayerDefinationManager layerDefinationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		return layerDefinationManager.getCurrentLayer().getLayerName();
	}

	/**
	 * One hit of getFileTags: the tag folder name, plus the author, date, message, revision and
	 * decoded URL of the matching file inside that tag.
	 */
	public static class Entry
	{
		public String	tagName;
		public String	author;
		public Date		date;
		public String	message;
		public long		revision;
		public String	url;

		@Override
		public String toString()
		{
			return "Entry [tagName=" + tagName + ", author=" + author + ", date=" + date + ", message=" + message
					+ ", revision=" + revision + ", url=" + url + "]";
		}

	}

}
