// Stand-in for the phone's issue-reporting service (app.issue.IssueManager), which can't be had here:
// each report is only logged.
package app.issue;

import android.os.PersistableBundle;
import android.util.Log;

public class IssueManager {
    private static final IssueManager INSTANCE = new IssueManager();

    public static IssueManager getInstance() {
        return INSTANCE;
    }

    public void reportIssue(IssueType type, PersistableBundle bundle) {
        Log.i("IssueManager", "reportIssue " + type + " " + bundle);
    }
}
