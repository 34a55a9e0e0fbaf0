// Stand-in for the maker's UI library activity (flyme.support.v7.app.d_2), which can't be had here:
// a plain framework Activity whose action bar is the framework's.
package flyme.support.v7.app;

import android.app.Activity;

public class d_2 extends Activity {
    private a_2 actionBar;

    /** The action bar of this activity. */
    public a_2 w() {
        if (actionBar == null) {
            actionBar = new a_2(getActionBar());
        }
        return actionBar;
    }

    /** The library's split action bar behaviour; the framework action bar has none, so nothing changes. */
    public void B(int behavior) {
    }
}
