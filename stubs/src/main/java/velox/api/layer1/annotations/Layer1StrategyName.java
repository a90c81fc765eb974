// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.api.layer1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The module's name as the host shows it. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Layer1StrategyName { String value(); }
