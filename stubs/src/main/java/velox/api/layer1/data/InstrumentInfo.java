// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.data;

/** The instrument a module is attached to. */
public class InstrumentInfo {
    /** Price of one tick. */
    public final double pips;

    public InstrumentInfo(double pips) { this.pips = pips; }
}
