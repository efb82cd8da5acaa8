/*
 * Plain data holder for one SVN commit: author, date and time as text, message, revision number,
 * and the changed paths appended through addLogEntryPath in arrival order.
 */
package dravedor.designer.svn;

import java.util.LinkedList;
import java.util.List;

public class LogEntry
{
	public String					author;
	public String					date;
	public String					time;
	public String					message;
	public long						revision;
	public List<LogEntryPath>	changedPaths	= new LinkedList<LogEntryPath>();

	public void addLogEntryPath(LogEntryPath logEntryPath)
	{
		changedPaths.add(logEntryPath);
	}

	@Override
	public String toString()
	{
		return "LogEntry [author=" + author + ", date=" + date + ", time=" + time + ", message=" + message
				+ ", revision=" + revision + "]";
	}

}
