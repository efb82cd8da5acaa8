/*
 * Looks up commit history and file content by a type code and name.
 */
package dravedor.designer.services;

/**
 * GOT文件的SVN历史服务
 */
public interface SVNService {

	Object getCommitHistory(int type, String name);

	Object getFileContent(int type, String name, long reversion);

}
