// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.simplified;

/** The state handed to initialize; RalviVo reads nothing of it. */
public class InitialState {}
