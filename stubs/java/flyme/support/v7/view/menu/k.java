// Stand-in for the maker's UI library menu item (flyme.support.v7.view.menu.k), which can't be had here.
// The framework inflates plain menu items, so no item is one of these.
package flyme.support.v7.view.menu;

import android.content.res.ColorStateList;
import android.view.MenuItem;

public interface k extends MenuItem {
    /** Sets the item's text colour. */
    void B(ColorStateList colors);
}
