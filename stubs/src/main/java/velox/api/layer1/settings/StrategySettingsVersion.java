// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a settings class with its version and the older versions it can still read. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface StrategySettingsVersion {
    int currentVersion();
    int[] compatibleVersions();
}
