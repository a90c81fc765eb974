// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.simplified;

/** What the host offers a module: its stored settings and a reload. */
public interface Api {
    <T> T getSettings(Class<T> settingsClass);
    void setSettings(Object settings);
    /** Stops the module and starts it again with the stored settings. */
    void reload();
}
