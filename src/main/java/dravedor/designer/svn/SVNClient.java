/*
 * Wraps one SVNKit repository bound at construction with basic authentication, and reads from it:
 * the full log of a path, a file's content at a revision, and a directory's entries at the newest
 * revision. Paths are relative to the URL given at construction. Each call gathers the whole
 * result in memory before returning.
 */
package dravedor.designer.svn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * SVN客户端（基于SVNKit），相对路径相对于构造时给出的仓库地址
 */
public class SVNClient
{
	static
	{
		// Registers the http(s), svn and file protocol factories once per class load, so
		// SVNRepositoryFactory.create accepts any of those URL schemes.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	private SVNRepository	repository;

	/**
	 * @param online 为true时立即连接仓库进行校验
	 */
	public SVNClient(String userName, String password, String url, boolean online) throws SVNException
	{
		repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		// A null password becomes an empty char array.
		repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(userName,
				password == null ? new char[0] : password.toCharArray()));
		// When online is false no connection is made here, so bad credentials or an unreachable
		// server show up only at the first read.
		if (online)
		{
			repository.testConnection();
		}
	}

	/**
	 * 路径的全部提交记录（含变更路径），按版本从旧到新
	 */
	public List<SVNLogEntry> getCommitHistory(String path) throws SVNException
	{
		List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();
		// Revisions 0 to -1 span from the first revision to the newest. The two true flags request
		// changed paths and strict node history, so copies are not followed back to their sources.
		repository.log(new String[] { path }, 0, -1, true, true, entry -> entries.add(entry));
		return entries;
	}

	/**
	 * 文件在指定版本的内容
	 */
	public ByteArrayOutputStream getFileContent(String path, long revision) throws SVNException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Properties are read into a throwaway object; only the file bytes are returned.
		repository.getFile(path, revision, new SVNProperties(), content);
		return content;
	}

	/**
	 * 目录在最新版本的条目
	 */
	public Collection<SVNDirEntry> getDir(String path) throws SVNException
	{
		List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>();
		// -1 means the newest revision, a null properties argument leaves directory properties
		// unread, and DIRENT_ALL requests every entry field.
		repository.getDir(path, -1, null, SVNDirEntry.DIRENT_ALL, entries);
		return entries;
	}
}
