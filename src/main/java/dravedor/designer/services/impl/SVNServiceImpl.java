/*
 * Forwards commit-history and file-content requests straight to SVNHelp's static methods, passing
 * type, name and revision unchanged and returning each result as an untyped Object.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.SVNService;
import dravedor.designer.svn.SVNHelp;

public class SVNServiceImpl implements SVNService {
    @Override
    public Object getCommitHistory(int type, String name) {
        return SVNHelp.getCommitHistory(type, name);
    }

    @Override
    public Object getFileContent(int type, String name, long reversion) {
        return SVNHelp.getFileContent(type, name, reversion);
    }
}
