// Stand-in for the third-party line-chart library whose classes the app names e.a.*, which no registry
// serves here: a small working replacement, written from the app's calls. This is the look of one series.
package e.a.h;

public class e_2 {
    public int color = 0xff0000ff;
    public float lineWidth = 1;
    public float pointStrokeWidth = 1;
    public e.a.f.d_2 pointStyle;
    public boolean fillPoints;

    /** Line and point colour. */
    public void k(int color) {
        this.color = color;
    }

    /** Line width. */
    public void r(float width) {
        this.lineWidth = width;
    }

    /** Stroke width of points that are not filled. */
    public void s(float width) {
        this.pointStrokeWidth = width;
    }

    /** Point style; none draws no points. */
    public void t(e.a.f.d_2 style) {
        this.pointStyle = style;
    }

    /** Whether points are filled. */
    public void q(boolean fill) {
        this.fillPoints = fill;
    }
}
