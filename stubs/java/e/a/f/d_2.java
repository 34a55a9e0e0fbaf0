// Stand-in for the third-party line-chart library whose classes the app names e.a.*, which no registry
// serves here: a small working replacement, written from the app's calls. This is the point style.
package e.a.f;

public enum d_2 {
    CIRCLE
}
