// Stand-in for the host platform's API, which no registry serves: only what RalviVo uses.
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** A settings panel; its title shows as its border. */
public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) { setBorder(BorderFactory.createTitledBorder(title)); }
}
