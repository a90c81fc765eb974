/*
 * Builds a volume-at-price profile from live trades and publishes its local peaks as a CSV note
 * list over a small HTTP server. initialize loads saved settings, fixes the session window and
 * starts the server. onTrade adds each trade's size to its rounded price level. Once realtime data
 * starts, onInterval resets the profile after the session ends and rebuilds the CSV, which
 * handleRequest returns unchanged. The settings panels only edit widgets; Save copies them into
 * the fields, persists them, clears the profile and asks the API to reload.
 */
package ralvivo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.settings.StrategySettingsVersion;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.IntervalListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

@Layer1SimpleAttachable
@Layer1StrategyName("High Volume Node Marker")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class RalviVo implements CustomModuleAdapter, TradeDataListener, TimeListener, IntervalListener, HistoricalModeListener, CustomSettingsPanelProvider {

    /**
     * Session start hours and minutes are wall-clock times in this zone, so the session boundaries
     * follow US Eastern daylight-saving shifts.
     */
    private static final ZoneId ET_ZONE = ZoneId.of("America/New_York");
    /**
     * These values are the item indexes of presetCombo, so the stored preset and the combo
     * selection convert directly into each other.
     */
    private static final int PRESET_GLOBEX = 0, PRESET_RTH = 1, PRESET_CUSTOM = 2;

    /**
     * Sent as the first row of every non-empty response; buildCsv writes each data row in this
     * column order.
     */
    private static final String CLOUD_NOTES_HEADER = "Description,Symbol,Price Level,Note,Foreground Color,Background Color,Text Alignment,Draw Note Price Horizontal Line";

    private int sessionPreset = PRESET_GLOBEX, sessionStartHour = 18, sessionStartMinute = 0;
    private boolean autoReset = true;
    private int minDistancePoints = 5, minVolume = 0, updateIntervalMs = 1000;
    private int httpPort = 8002;
    private String httpAddress = "127.0.0.1";
    private String noteLabel = "HVN", fgColor = "#ffffff", bgColor = "#00aaff";
    private boolean drawLine = true;

    private JComboBox<String> presetCombo, hourCombo, minuteCombo;
    private JCheckBox autoResetCheckbox;
    private JSpinner minDistanceSpinner, minVolumeSpinner;
    private JTextField addressField, portField;
    private JTextField labelField;
    private JButton fgBtn, bgBtn;
    private JCheckBox drawLineCheckbox;

    private Api api;
    private String alias;
    private double pips;
    private boolean isRealtime = false;

    private long currentTimestampNs, sessionStartNs, sessionEndNs;
    /**
     * Maps a rounded price level to the total traded size there. It is a concurrent map because
     * trade callbacks add to it while the Swing handler in applySettings can clear it.
     */
    private final Map<Integer, Long> volumeProfile = new ConcurrentHashMap<>();
    private HttpServer httpServer;
    /**
     * Replaced whole by buildCsv and read by the HTTP handler thread; volatile makes each new
     * string visible there without locking.
     */
    private volatile String latestCsv = "";

    /**
     * Persisted through api.getSettings and api.setSettings. Its field defaults match the instance
     * defaults, so a missing or unreadable copy leaves the add-on in the same state.
     */
    @StrategySettingsVersion(currentVersion = 1, compatibleVersions = {})
    public static class RalviVoSettings {
        public int sessionPreset = PRESET_GLOBEX, sessionStartHour = 18, sessionStartMinute = 0;
        public boolean autoReset = true;
        public int minDistancePoints = 5, minVolume = 0, updateIntervalMs = 1000, httpPort = 8002;
        public String httpAddress = "127.0.0.1";
        public String noteLabel = "HVN", fgColor = "#ffffff", bgColor = "#00aaff";
        public boolean drawLine = true;
    }

    @Override
    public void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState) {
        this.alias = alias; this.pips = info.pips; this.api = api;
        try {
            // A null result or any exception keeps the field defaults. The session window is
            // computed only after loading, so a saved start time is the one that applies.
            RalviVoSettings s = api.getSettings(RalviVoSettings.class);
            if (s != null) {
                sessionPreset = s.sessionPreset; sessionStartHour = s.sessionStartHour; sessionStartMinute = s.sessionStartMinute;
                autoReset = s.autoReset; minDistancePoints = s.minDistancePoints; minVolume = s.minVolume;
                updateIntervalMs = s.updateIntervalMs; httpPort = s.httpPort; httpAddress = s.httpAddress;
                noteLabel = s.noteLabel; fgColor = s.fgColor; bgColor = s.bgColor; drawLine = s.drawLine;
            }
        } catch (Exception e) { System.out.println("[High Volume Node Marker] Using default settings."); }
        computeSessionBoundaries();
        startHttpServer();
        System.out.println("[High Volume Node Marker] Init: " + alias + " | "
                + sessionStartHour + ":" + String.format("%02d", sessionStartMinute)
                + " ET | http://" + httpAddress + ":" + httpPort + "/hvn_levels.csv");
    }

    @Override public void stop() { stopHttpServer(); }
    /**
     * Trades from the historical phase are already in the profile, so the first CSV is built here
     * rather than waiting for the next interval.
     */
    @Override public void onRealtimeStart() {
        isRealtime = true;
        System.out.println("[High Volume Node Marker] Realtime | " + volumeProfile.size() + " levels");
        buildCsv();
    }

    private void startHttpServer() {
        try {
            // A backlog of 0 uses the system default. A bind failure or a bad address is logged,
            // and httpServer stays null, so stopHttpServer has nothing to stop.
            httpServer = HttpServer.create(new InetSocketAddress(httpAddress, httpPort), 0);
            httpServer.createContext("/hvn_levels.csv", this::handleRequest);
            // A null executor selects the default one, which runs handleRequest on the server's
            // own dispatcher thread.
            httpServer.setExecutor(null);
            httpServer.start();
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[High Volume Node Marker] HTTP failed: " + e.getMessage());
        }
    }
    private void stopHttpServer() { if (httpServer != null) { httpServer.stop(0); httpServer = null; } }
    private void handleRequest(HttpExchange ex) throws IOException {
        // latestCsv is read once into a local, so the length header and the body come from the
        // same string even if buildCsv swaps it meanwhile.
        byte[] r = latestCsv.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/csv; charset=UTF-8");
        ex.sendResponseHeaders(200, r.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r); }
    }

    @Override public void onTimestamp(long nanoseconds) { currentTimestampNs = nanoseconds; }
    @Override public void onTrade(double price, int size, TradeInfo tradeInfo) {
        // Trades older than the session start are dropped, for example earlier days in the
        // historical replay. Until the first timestamp arrives (value 0) every trade is counted,
        // and trades after sessionEndNs are still counted until a reset.
        if (currentTimestampNs > 0 && currentTimestampNs < sessionStartNs) return;
        // The key is later multiplied by pips in formatPrice, so it works as a tick index: a price
        // of 18000.4 goes into level 18000.
        int priceLevel = (int) Math.round(price);
        volumeProfile.merge(priceLevel, (long) size, Long::sum);
    }

    /**
     * Converts milliseconds to nanoseconds in long arithmetic: 1000 ms gives 1,000,000,000 ns.
     */
    @Override public long getInterval() { return updateIntervalMs * 1_000_000L; }
    @Override public void onInterval() {
        // A reset happens only in realtime, so a historical replay never clears the profile. The
        // event timestamp is compared with an end time derived from the wall clock.
        if (autoReset && isRealtime && currentTimestampNs > sessionEndNs) performAutoReset();
        if (isRealtime) buildCsv();
    }

    private void performAutoReset() {
        volumeProfile.clear(); latestCsv = "";
        computeSessionBoundaries();
        System.out.println("[High Volume Node Marker] Auto-reset -- new session.");
    }

    /**
     * Picks the latest start time that is not later than now. At 10:00 ET with an 18:00 start, the
     * window runs from 18:00 yesterday to 18:00 today. At 19:00 it runs from 18:00 today to 18:00
     * tomorrow. plusDays keeps the local time, so a window spanning a DST change lasts 23 or 25
     * hours.
     */
    private void computeSessionBoundaries() {
        ZonedDateTime now = ZonedDateTime.now(ET_ZONE);
        ZonedDateTime start = now.withHour(sessionStartHour).withMinute(sessionStartMinute).withSecond(0).withNano(0);
        if (start.isAfter(now)) start = start.minusDays(1);
        sessionStartNs = start.toInstant().toEpochMilli() * 1_000_000L;
        sessionEndNs   = start.plusDays(1).toInstant().toEpochMilli() * 1_000_000L;
    }

    private void buildCsv() {
        if (volumeProfile.isEmpty()) { latestCsv = ""; return; }
        // Converts the point distance to ticks with a floor of 1. Pips 0.25 with 5 points gives 20
        // ticks. Pips 10 with 1 point rounds to 0, which is raised to 1.
        int minDistTicks = Math.max(1, (int)Math.round(minDistancePoints / pips));
        // A sorted copy taken once gives ordered range queries and a stable view while trades keep
        // merging into the live map.
        TreeMap<Integer, Long> sorted = new TreeMap<>(volumeProfile);
        List<int[]> nodes = new ArrayList<>();
        for (Map.Entry<Integer, Long> entry : sorted.entrySet()) {
            int tick = entry.getKey(); long vol = entry.getValue();
            // Only candidate levels are filtered by minVolume. Lower-volume neighbours still take
            // part in the window comparison below.
            if (vol < minVolume) continue;
            boolean isMax = true;
            // The window is inclusive on both sides. Example with 20 ticks: volumes 500 at 18000,
            // 800 at 18010 and 300 at 18040. 18000 loses to 18010 inside [17980,18020]. 18010 is
            // kept. 18040 is kept because its window [18020,18060] holds only itself.
            Integer from = sorted.ceilingKey(tick - minDistTicks), to = sorted.floorKey(tick + minDistTicks);
            if (from == null) from = sorted.firstKey(); if (to == null) to = sorted.lastKey();
            for (Map.Entry<Integer, Long> nb : sorted.subMap(from, true, to, true).entrySet()) {
                // The Integer key is unboxed before comparing with the int tick, so this is a
                // numeric test. Only a strictly larger neighbour disqualifies a level, so equal
                // peaks within range are both kept.
                if (nb.getKey() != tick && nb.getValue() > vol) { isMax = false; break; }
            }
            if (isMax) nodes.add(new int[]{tick, (int)vol});
        }
        nodes.sort((a, b) -> Integer.compare(a[0], b[0]));
        StringBuilder sb = new StringBuilder();
        sb.append(CLOUD_NOTES_HEADER).append("\n");
        // The column order must match CLOUD_NOTES_HEADER: description, symbol, price, note,
        // foreground, background, alignment, line flag. A label holding a comma or a quote is
        // quoted with its quotes doubled; other values are written unquoted.
        String dl = drawLine ? "TRUE" : ""; // blank = no line
        String lbl = noteLabel.contains(",") || noteLabel.contains("\"") ? "\"" + noteLabel.replace("\"", "\"\"") + "\"" : noteLabel;
        for (int[] n : nodes) {
            sb.append(csvRow(lbl, alias, formatPrice(n[0]), lbl, fgColor, bgColor, dl));
        }
        // The finished text is published in one assignment, so requests see either the old list or
        // the new one, never a partial one.
        latestCsv = sb.toString();
    }

    /**
     * Text alignment is always written as Center. Only the label is quoted by the caller; the
     * symbol and colour values are inserted as given.
     */
    private String csvRow(String desc, String sym, String price, String note, String fg, String bg, String dl) {
        return desc + "," + sym + "," + price + "," + note + "," + fg + "," + bg + ",Center," + dl + "\n";
    }

    private String formatPrice(int priceLevel) {
        // The number of decimals comes from the plain textual form of pips (no exponent, so 0.00005
        // gives 5) with trailing zeros removed. The point is always '.', whatever the locale.
        // Example: pips 0.25 gives 2 decimals, so level 18000 prints as "4500.00". Pips 1.0
        // becomes "1." and gives 0 decimals.
        String ps = BigDecimal.valueOf(pips).toPlainString(); int dec = 0;
        if (ps.contains(".")) { ps = ps.replaceAll("0+$", ""); dec = ps.length() - ps.indexOf('.') - 1; }
        return String.format(Locale.ROOT, "%." + dec + "f", priceLevel * pips);
    }

    @Override
    public StrategyPanel[] getCustomSettingsPanels() {
        // Panel 1: Session
        StrategyPanel p1 = new StrategyPanel("Session");
        // Each panel uses its own GridBagLayout with label cells in column 0 and editors in column
        // 1.
        p1.setLayout(new GridBagLayout());
        // gbc returns a fresh constraints object. Since cells copy the constraints when added, one
        // object g can be reused by changing gridx and gridy between adds.
        GridBagConstraints g = gbc(); g.gridx = 0; g.gridy = 0;
        p1.add(new JLabel("Session Type:"), g);
        presetCombo = new JComboBox<>(new String[]{"Globex (18:00)", "RTH (09:30)", "Custom"});
        presetCombo.setSelectedIndex(sessionPreset);
        presetCombo.addActionListener(e -> onPresetChanged());
        g.gridx = 1; p1.add(presetCombo, g);
        g.gridx = 0; g.gridy = 1; p1.add(new JLabel("Start Hour (ET):"), g);
        String[] hrs = new String[24];
        for (int i = 0; i < 24; i++) hrs[i] = String.format("%02d:00", i);
        // The items run from 00:00 to 23:00, so the item index equals the start hour. The hour can
        // be edited only under the Custom preset.
        hourCombo = new JComboBox<>(hrs); hourCombo.setSelectedIndex(sessionStartHour); hourCombo.setEnabled(sessionPreset == PRESET_CUSTOM);
        g.gridx = 1; p1.add(hourCombo, g);
        g.gridx = 0; g.gridy = 2; p1.add(new JLabel("Start Minute:"), g);
        minuteCombo = new JComboBox<>(new String[]{"00","15","30","45"});
        // Selects the item whose minute matches the saved one. A saved minute outside 0, 15, 30
        // and 45 matches none, and the combo keeps its default first item.
        for (int i = 0; i < 4; i++) if (Integer.parseInt(minuteCombo.getItemAt(i)) == sessionStartMinute) minuteCombo.setSelectedIndex(i);
        minuteCombo.setEnabled(sessionPreset == PRESET_CUSTOM);
        g.gridx = 1; p1.add(minuteCombo, g);
        g.gridx = 0; g.gridy = 3; p1.add(new JLabel("Auto-Reset:"), g);
        autoResetCheckbox = new JCheckBox("", autoReset); g.gridx = 1; p1.add(autoResetCheckbox, g);
        g.gridx = 0; g.gridy = 4; g.gridwidth = 2;
        JLabel sn = new JLabel("<html>Profile resets at session boundary. HVNs build<br>from cumulative volume at each price level.</html>");
        sn.setForeground(Color.GRAY); p1.add(sn, g);

        // Panel 2: Filters
        StrategyPanel p2 = new StrategyPanel("Filters");
        p2.setLayout(new GridBagLayout());
        g = gbc(); g.gridx = 0; g.gridy = 0; p2.add(new JLabel("Min Distance (pts):"), g);
        // The model bounds the minimum distance to 1 to 200 points in steps of 1. The volume
        // spinner below ranges from 0 to 1,000,000 in steps of 100.
        minDistanceSpinner = new JSpinner(new SpinnerNumberModel(minDistancePoints, 1, 200, 1));
        g.gridx = 1; p2.add(minDistanceSpinner, g);
        g.gridx = 0; g.gridy = 1; p2.add(new JLabel("Min Volume:"), g);
        minVolumeSpinner = new JSpinner(new SpinnerNumberModel(minVolume, 0, 1000000, 100));
        g.gridx = 1; p2.add(minVolumeSpinner, g);
        g.gridx = 0; g.gridy = 2; g.gridwidth = 2;
        JLabel fn = new JLabel("<html>Min Distance: a level must be the highest volume<br>within X points on both sides to qualify as HVN.<br>Min Volume: ignore levels below this threshold.</html>");
        fn.setForeground(Color.GRAY); p2.add(fn, g);

        // Panel 3: Cloud Notes Server
        StrategyPanel p3 = new StrategyPanel("Cloud Notes Server");
        p3.setLayout(new GridBagLayout());
        g = gbc(); g.gridx = 0; g.gridy = 0; p3.add(new JLabel("Address:"), g);
        addressField = new JTextField(httpAddress, 15); g.gridx = 1; p3.add(addressField, g);
        g.gridx = 0; g.gridy = 1; p3.add(new JLabel("Port:"), g);
        portField = new JTextField(String.valueOf(httpPort), 6); g.gridx = 1; p3.add(portField, g);
        g.gridx = 0; g.gridy = 2; g.gridwidth = 2; p3.add(new JLabel("URL (copy this into Cloud Notes):"), g);
        g.gridy = 3;
        // Built from the current address and port when the panel is created, so it does not change
        // while the fields are edited before Save.
        JTextField uf = new JTextField("http://" + httpAddress + ":" + httpPort + "/hvn_levels.csv");
        uf.setEditable(false); uf.setForeground(Color.CYAN); p3.add(uf, g);
        g.gridy = 4;
        JLabel cn = new JLabel("<html>Cloud Notes polls at ~1 min intervals.<br>Paste the URL above into Cloud Notes settings.</html>");
        cn.setForeground(Color.GRAY); p3.add(cn, g);

        // Panel 4: Appearance
        StrategyPanel p4 = new StrategyPanel("Appearance");
        p4.setLayout(new GridBagLayout());
        g = gbc(); g.gridx = 0; g.gridy = 0; p4.add(new JLabel("Label:"), g);
        // The label field spans two columns and takes the spare width. The span and weight are
        // reset on the next line so the colour rows use single cells.
        labelField = new JTextField(noteLabel, 20); g.gridx = 1; g.gridwidth = 2; g.fill = GridBagConstraints.HORIZONTAL; g.weightx = 1.0; p4.add(labelField, g);
        g.gridwidth = 1; g.weightx = 0;
        g.gridx = 0; g.gridy = 1; p4.add(new JLabel("Text Color:"), g);
        fgBtn = colorBtn(fgColor); g.gridx = 1; p4.add(fgBtn, g);
        g.gridx = 0; g.gridy = 2; p4.add(new JLabel("BG Color:"), g);
        bgBtn = colorBtn(bgColor); g.gridx = 1; p4.add(bgBtn, g);
        g.gridx = 0; g.gridy = 3; p4.add(new JLabel("Draw Line:"), g);
        drawLineCheckbox = new JCheckBox("", drawLine); g.gridx = 1; p4.add(drawLineCheckbox, g);
        g.gridx = 0; g.gridy = 4; g.gridwidth = 3;
        JLabel an = new JLabel("<html>Each HVN gets a Cloud Note with the label above.<br>Draw Line adds a horizontal line at the price.</html>");
        an.setForeground(Color.GRAY); p4.add(an, g);

        // Panel 5: Apply
        StrategyPanel p5 = new StrategyPanel("Apply");
        p5.setLayout(new GridBagLayout());
        // Nothing typed into the panels takes effect until this button runs applySettings.
        g = gbc(); JButton ab = new JButton("Save Settings"); ab.addActionListener(e -> applySettings()); p5.add(ab, g);

        // Panel 6: About
        StrategyPanel p6 = new StrategyPanel("About");
        p6.setLayout(new GridBagLayout());
        // The heading rows are centred across two columns. The contact rows switch to single
        // columns, with the label right-aligned and the read-only value left-aligned.
        g = gbc(); g.gridx = 0; g.gridy = 0; g.gridwidth = 2; g.anchor = GridBagConstraints.CENTER;
        g.insets = new Insets(2, 5, 2, 5);
        JLabel tl = new JLabel("High Volume Node Marker");
        tl.setFont(tl.getFont().deriveFont(Font.BOLD, 14f));
        tl.setForeground(Color.CYAN);
        p6.add(tl, g);
        g.gridy = 1;
        JLabel vl = new JLabel("Version 1.0.0");
        vl.setForeground(Color.GRAY);
        p6.add(vl, g);
        g.gridy = 2;
        g.insets = new Insets(8, 5, 2, 5);
        p6.add(new JLabel("Free tool by Example Tools"), g);
        g.gridy = 3;
        g.gridwidth = 1;
        g.insets = new Insets(2, 5, 2, 5);
        g.anchor = GridBagConstraints.EAST;
        p6.add(new JLabel("Website:"), g);
        g.gridx = 1;
        g.anchor = GridBagConstraints.WEST;
        JTextField wf = new JTextField("tools.example");
        wf.setEditable(false); wf.setForeground(Color.CYAN); wf.setBorder(null); wf.setOpaque(false);
        p6.add(wf, g);
        g.gridx = 0;
        g.gridy = 4;
        g.anchor = GridBagConstraints.EAST;
        p6.add(new JLabel("Email:"), g);
        g.gridx = 1;
        g.anchor = GridBagConstraints.WEST;
        JTextField ef = new JTextField("contact@tools.example");
        ef.setEditable(false); ef.setForeground(Color.CYAN); ef.setBorder(null); ef.setOpaque(false);
        p6.add(ef, g);
        g.gridx = 0;
        g.gridy = 5;
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.CENTER;
        g.insets = new Insets(10, 5, 2, 5);
        JLabel disc = new JLabel("<html><center>Free tool. Use at own risk. No support provided.<br>Bookmap support will not assist with this addon.</center></html>");
        disc.setForeground(Color.ORANGE);
        disc.setFont(disc.getFont().deriveFont(10f));
        p6.add(disc, g);
        g.gridy = 6;
        g.insets = new Insets(6, 5, 2, 5);
        JLabel clbl = new JLabel("\u00A9 2026 Example Tools. All rights reserved.");
        clbl.setForeground(Color.GRAY);
        clbl.setFont(clbl.getFont().deriveFont(10f));
        p6.add(clbl, g);

        return new StrategyPanel[]{p1, p2, p3, p4, p5, p6};
    }

    /**
     * Default constraints for every panel: small insets, left anchor and horizontal fill.
     */
    private GridBagConstraints gbc() { GridBagConstraints g = new GridBagConstraints(); g.insets = new Insets(3,5,3,5); g.anchor = GridBagConstraints.WEST; g.fill = GridBagConstraints.HORIZONTAL; return g; }
    /**
     * The button's background holds the chosen colour and applySettings reads it from there. The
     * tooltip shows the hex text. Cancelling the chooser returns null, which keeps the previous
     * colour.
     */
    private JButton colorBtn(String hex) { JButton b = new JButton(); b.setPreferredSize(new Dimension(45,22)); b.setBackground(hexToColor(hex)); b.setOpaque(true); b.setBorderPainted(true); b.setToolTipText(hex); b.addActionListener(e -> { Color c = JColorChooser.showDialog(b, "Choose Color", b.getBackground()); if (c != null) { b.setBackground(c); b.setToolTipText(colorToHex(c)); } }); return b; }
    /**
     * Globex sets 18:00 and RTH sets 09:30; minute index 2 is "30". Both presets lock the time
     * combos, and Custom unlocks them but keeps the current values.
     */
    private void onPresetChanged() { int sel = presetCombo.getSelectedIndex(); if (sel == PRESET_GLOBEX) { hourCombo.setSelectedIndex(18); minuteCombo.setSelectedIndex(0); hourCombo.setEnabled(false); minuteCombo.setEnabled(false); } else if (sel == PRESET_RTH) { hourCombo.setSelectedIndex(9); minuteCombo.setSelectedIndex(2); hourCombo.setEnabled(false); minuteCombo.setEnabled(false); } else { hourCombo.setEnabled(true); minuteCombo.setEnabled(true); } }

    private void applySettings() {
        // The hour is the combo index, per the item list built in getCustomSettingsPanels.
        sessionPreset = presetCombo.getSelectedIndex(); sessionStartHour = hourCombo.getSelectedIndex();
        sessionStartMinute = Integer.parseInt((String)minuteCombo.getSelectedItem());
        autoReset = autoResetCheckbox.isSelected(); minDistancePoints = (Integer)minDistanceSpinner.getValue();
        minVolume = (Integer)minVolumeSpinner.getValue();
        noteLabel = labelField.getText().trim();
        fgColor = colorToHex(fgBtn.getBackground()); bgColor = colorToHex(bgBtn.getBackground());
        drawLine = drawLineCheckbox.isSelected();
        String na = addressField.getText().trim(); int np;
        // The server is restarted only when the port or address changes. A non-numeric port skips
        // the whole block, so the old address and port stay, even if only the address was edited.
        try { np = Integer.parseInt(portField.getText().trim()); if (np != httpPort || !na.equals(httpAddress)) { httpPort = np; httpAddress = na; stopHttpServer(); startHttpServer(); } } catch (NumberFormatException ignored) {}
        RalviVoSettings s = new RalviVoSettings();
        s.sessionPreset = sessionPreset; s.sessionStartHour = sessionStartHour; s.sessionStartMinute = sessionStartMinute;
        s.autoReset = autoReset; s.minDistancePoints = minDistancePoints; s.minVolume = minVolume;
        // updateIntervalMs has no panel control, so the current value is saved unchanged.
        s.updateIntervalMs = updateIntervalMs; s.httpPort = httpPort; s.httpAddress = httpAddress;
        s.noteLabel = noteLabel; s.fgColor = fgColor; s.bgColor = bgColor; s.drawLine = drawLine;
        api.setSettings(s);
        // Volume collected under the old session start or filters is dropped, and the window is
        // computed again from the new start time before the reload.
        volumeProfile.clear(); latestCsv = ""; computeSessionBoundaries();
        System.out.println("[High Volume Node Marker] Applied: " + (sessionPreset==PRESET_GLOBEX?"Globex":sessionPreset==PRESET_RTH?"RTH":"Custom") + " " + sessionStartHour + ":" + String.format("%02d", sessionStartMinute) + " ET");
        api.reload();
    }

    /**
     * Any text Color.decode cannot parse shows as green instead of failing panel creation.
     */
    private static Color hexToColor(String hex) { try { return Color.decode(hex); } catch (Exception e) { return Color.GREEN; } }
    /**
     * Writes uppercase RGB and drops alpha: Color(0,170,255) gives "#00AAFF", so a saved lowercase
     * default comes back in uppercase after Save.
     */
    private static String colorToHex(Color c) { return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()); }
}
