// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.simplified;

public interface HistoricalModeListener { void onRealtimeStart(); }
