/*
 * Holds one changed path of a commit: the path, a one-letter change type matching the A, D, M and
 * R constants, and any copy source path.
 */
package dravedor.designer.svn;

public class LogEntryPath
{
	public static final char	TYPE_ADDED		= 'A';
	public static final char	TYPE_DELETED	= 'D';
	public static final char	TYPE_MODIFIED	= 'M';
	public static final char	TYPE_REPLACED	= 'R';

	public String					path;
	public char						type;

	public String					copyPath;

	@Override
	public String toString()
	{
		return "LogEntryPath [path=" + path + ", type=" + type + ", copyPath=" + copyPath + "]";
	}

}
