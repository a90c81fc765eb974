// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface CustomModuleAdapter {
    void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState);
    void stop();
}
