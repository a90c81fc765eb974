/*
 * Tests RalviVo end to end: each test starts it through StandInHost on a free port, feeds trades
 * as a timestamp then a trade, calls onRealtimeStart and compares the CSV fetched over HTTP with
 * exact text. The host field is replaced on each start, so the after-each hook stops whichever
 * host started last. Trades fed with host.trade are recorded and fed again on reload; trades fed
 * straight to the module are not.
 */
package ralvivo;

import static org.junit.jupiter.api.Assertions.*;

import host.StandInHost;
import java.awt.Component;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Locale;
import java.util.function.Consumer;
import javax.swing.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import velox.api.layer1.data.TradeInfo;
import velox.gui.StrategyPanel;

/** Drives RalviVo as the stand-in host joins it and reads the levels over HTTP on 127.0.0.1. */
class RalviVoTest {
    /**
     * Each expected body is this header plus one row per node; with no nodes the body is empty,
     * not even the header.
     */
    static final String HEADER = "Description,Symbol,Price Level,Note,Foreground Color,Background Color,Text Alignment,Draw Note Price Horizontal Line\n";
    StandInHost host;
    int port;

    /** Starts the module through the host with a free port and the tweaked settings. */
    RalviVo start(double pips, Consumer<RalviVo.RalviVoSettings> tweak) throws IOException {
        // freePort closes its socket before returning, so the module can bind the port the system
        // picked.
        port = freePort();
        host = new StandInHost("ES", pips);
        RalviVo.RalviVoSettings s = new RalviVo.RalviVoSettings();
        // The port is set before the tweak, so a tweak may still replace it, as
        // serverStopsAndTakenPortIsOnlyLogged does.
        s.httpPort = port; tweak.accept(s);
        // The settings are stored before start, so they are already in place when initialize runs.
        host.setSettings(s);
        host.start();
        return host.module;
    }

    static int freePort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    @AfterEach void stop() { host.module.stop(); host.thread.shutdownNow(); }

    /**
     * When nothing listens on the port, getResponseCode throws ConnectException, which two tests
     * expect.
     */
    String get(int port) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hvn_levels.csv").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("text/csv; charset=UTF-8", c.getContentType());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /**
     * The timestamp goes first, so the trade carries ts.
     */
    static void trade(RalviVo m, long ts, double ticks, int size) { m.onTimestamp(ts); m.onTrade(ticks, size, new TradeInfo()); }
    /**
     * Epoch milliseconds times 1,000,000 give the nanoseconds that onTimestamp takes.
     */
    static long now() { return System.currentTimeMillis() * 1_000_000L; }

    @Test void loadsAndServesNodes() throws Exception {
        RalviVo m = start(0.25, s -> {});
        // 5 points = 20 ticks: 4500.50 and 4506.00 each have a larger level within reach.
        trade(m, now(), 18001, 300); trade(m, now(), 18002, 120); trade(m, now(), 18024, 50); trade(m, now(), 18040, 250);
        m.onRealtimeStart();
        // With 0.25 per tick, 18001 is 4500.25 (300) and 18040 is 4510.00 (250). 18002 (4500.50,
        // 120) lies 1 tick from the larger 18001, and 18024 (4506.00, 50) lies 16 ticks from
        // 18040, so neither becomes a row.
        assertEquals(HEADER + "HVN,ES,4500.25,HVN,#ffffff,#00aaff,Center,TRUE\nHVN,ES,4510.00,HVN,#ffffff,#00aaff,Center,TRUE\n", get(port));
        stop();
        // A decimal-comma locale and a tick whose text form has an exponent (5.0E-5).
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            m = start(0.00005, s -> {});
            trade(m, now(), 21001, 300);
            m.onRealtimeStart();
            // 21001 × 0.00005 = 1.05005, written with a point even under the German locale.
            assertEquals(HEADER + "HVN,ES,1.05005,HVN,#ffffff,#00aaff,Center,TRUE\n", get(port));
        } finally { Locale.setDefault(was); }
    }

    @Test void nodeRules() throws Exception {
        RalviVo m = start(1.0, s -> { s.minVolume = 100; s.drawLine = false; });
        // 100 and 103 are 3 ticks apart with equal volume, so neither hides the other.
        trade(m, now(), 100, 200); trade(m, now(), 103, 200); // equal within 5 ticks: both nodes
        trade(m, now(), 200, 90); // under min volume: no node
        m.onRealtimeStart();
        // With 1.0 per tick the prices have no decimals, and drawLine off leaves the last column
        // empty.
        assertEquals(HEADER + "HVN,ES,100,HVN,#ffffff,#00aaff,Center,\nHVN,ES,103,HVN,#ffffff,#00aaff,Center,\n", get(port));
    }

    @Test void sessionWindowAndAutoReset() throws Exception {
        for (boolean autoReset : new boolean[]{true, false}) {
            RalviVo m = start(0.25, s -> s.autoReset = autoReset);
            // 100 ticks × 0.25 = 25.00, the single row expected below.
            m.onTrade(100, 10, new TradeInfo()); // before any timestamp: counted
            trade(m, 1_000L, 200, 50); // stamped in 1970, before the session: left out
            m.onRealtimeStart();
            String one = HEADER + "HVN,ES,25.00,HVN,#ffffff,#00aaff,Center,TRUE\n";
            assertEquals(one, get(port));
            // 2 × 86,400 seconds in nanoseconds, two days ahead of now.
            m.onTimestamp(now() + 2 * 86_400_000_000_000L); // past the session end
            m.onInterval();
            assertEquals(autoReset ? "" : one, get(port));
            stop();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T widget(StrategyPanel p, Class<T> type, int n) {
        // n is compared before it is decremented and counts only widgets of the given type, so n =
        // 1 picks the second such widget in component order.
        for (Component c : p.getComponents()) if (type.isInstance(c) && n-- == 0) return (T) c;
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test void settingsPanels() throws Exception {
        RalviVo m = start(0.25, s -> {});
        host.trade(4500.25, 300); host.trade(4510.00, 250);
        m.onRealtimeStart();
        StrategyPanel[] p = m.getCustomSettingsPanels();
        JComboBox<?> preset = widget(p[0], JComboBox.class, 0), hour = widget(p[0], JComboBox.class, 1), minute = widget(p[0], JComboBox.class, 2);
        // Preset 1 fixes the start at 09:00 and 30 and disables both boxes, while preset 2 enables
        // them.
        preset.setSelectedIndex(1);
        assertEquals("09:00", hour.getSelectedItem()); assertEquals("30", minute.getSelectedItem());
        assertFalse(hour.isEnabled()); assertFalse(minute.isEnabled());
        preset.setSelectedIndex(2);
        assertTrue(hour.isEnabled()); assertTrue(minute.isEnabled());
        preset.setSelectedIndex(1);

        int oldPort = port;
        port = freePort();
        widget(p[1], JSpinner.class, 1).setValue(260);
        widget(p[3], JTextField.class, 0).setText("POC");
        widget(p[2], JTextField.class, 1).setText(String.valueOf(port));
        JButton save = widget(p[4], JButton.class, 0);
        save.doClick();
        // The single thread runs tasks in order, so waiting on an empty task waits for the reload
        // that save queued.
        host.thread.submit(() -> {}).get(); // the reload runs on the host's thread
        RalviVo.RalviVoSettings saved = host.getSettings(RalviVo.RalviVoSettings.class);
        assertEquals(1, saved.sessionPreset); assertEquals(9, saved.sessionStartHour); assertEquals(30, saved.sessionStartMinute);
        assertEquals(260, saved.minVolume); assertEquals("POC", saved.noteLabel); assertEquals(port, saved.httpPort);
        // Cleared before the reload fed the trades again: 4510.00 (250) stays under 260.
        assertEquals(HEADER + "POC,ES,4500.25,POC,#FFFFFF,#00AAFF,Center,TRUE\n", get(port));
        // After the save the module listens on the new port only.
        assertThrows(ConnectException.class, () -> get(oldPort));

        widget(p[2], JTextField.class, 0).setText("localhost");
        widget(p[2], JTextField.class, 1).setText("abc");
        save.doClick();
        host.thread.submit(() -> {}).get();
        saved = host.getSettings(RalviVo.RalviVoSettings.class);
        assertEquals("127.0.0.1", saved.httpAddress); assertEquals(port, saved.httpPort);
        assertEquals(HEADER + "POC,ES,4500.25,POC,#FFFFFF,#00AAFF,Center,TRUE\n", get(port));
    }

    @Test void serverStopsAndTakenPortIsOnlyLogged() throws Exception {
        RalviVo m = start(0.25, s -> {});
        m.onRealtimeStart();
        assertEquals("", get(port));
        stop();
        assertThrows(ConnectException.class, () -> get(port));
        try (ServerSocket taken = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertDoesNotThrow(() -> start(0.25, s -> s.httpPort = taken.getLocalPort()));
        }
    }
}
