// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.simplified;

public interface IntervalListener {
    /** Nanoseconds between two onInterval calls. */
    long getInterval();
    void onInterval();
}
