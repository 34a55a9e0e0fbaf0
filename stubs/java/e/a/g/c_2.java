// Stand-in for the third-party line-chart library whose classes the app names e.a.*, which no registry
// serves here: a small working replacement, written from the app's calls. This is the data set: the series in drawing order.
package e.a.g;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {
    private final List<d_2> series = new CopyOnWriteArrayList<>();

    /** Adds a series. */
    public void a(d_2 s) {
        series.add(s);
    }

    /** Removes every series. */
    public void b() {
        series.clear();
    }

    /** The number of series. */
    public int e() {
        return series.size();
    }

    public List<d_2> series() {
        return series;
    }
}
