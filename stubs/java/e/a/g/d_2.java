// Stand-in for the third-party line-chart library whose classes the app names e.a.*, which no registry
// serves here: a small working replacement, written from the app's calls. This is one series of points.
package e.a.g;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public d_2(String title) {
        this.title = title;
    }

    /** Adds the point (x, y). */
    public synchronized void a(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** A copy of the points, each {x, y}. */
    public synchronized List<double[]> points() {
        return new ArrayList<>(points);
    }

    public String getTitle() {
        return title;
    }
}
