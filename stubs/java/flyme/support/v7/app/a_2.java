// Stand-in for the maker's UI library action bar (flyme.support.v7.app.a_2), which can't be had here:
// it hands each call on to the framework action bar.
package flyme.support.v7.app;

import android.app.ActionBar;

public class a_2 {
    private final ActionBar actionBar;

    public a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the home button as "up". */
    public a_2 p(boolean enabled) {
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(enabled);
        return this;
    }

    /** Makes the home button clickable. */
    public a_2 q(boolean enabled) {
        if (actionBar != null) actionBar.setHomeButtonEnabled(enabled);
        return this;
    }

    /** Sets the title from a string resource. */
    public a_2 s(int resId) {
        if (actionBar != null) actionBar.setTitle(resId);
        return this;
    }
}
