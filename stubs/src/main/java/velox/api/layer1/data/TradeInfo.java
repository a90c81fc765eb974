// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.data;

/** Details of one trade; RalviVo reads none of them. */
public class TradeInfo {}
