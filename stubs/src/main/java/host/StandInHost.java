// Stand-in for the host platform, which is not to be had here: it loads RalviVo, keeps its settings in memory,
// feeds it trades read from standard input, calls it on its interval and shows its settings panels.
package host;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ralvivo.RalviVo;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

public class StandInHost implements Api {
    public final RalviVo module = new RalviVo();
    /** The host's one thread: every call into the module runs on it. */
    public final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final String alias;
    private final InstrumentInfo info;
    /** Every trade fed so far, to feed again on reload. */
    private record Trade(long timestampNs, double ticks, int size) {}
    private final List<Trade> trades = new ArrayList<>();
    private Object settings;

    public StandInHost(String alias, double pips) { this.alias = alias; this.info = new InstrumentInfo(pips); }

    @Override public <T> T getSettings(Class<T> settingsClass) { return settingsClass.cast(settings); }
    @Override public void setSettings(Object settings) { this.settings = settings; }
    @Override public void reload() {
        thread.execute(() -> {
            module.stop();
            start();
            for (Trade t : trades) feed(t);
            module.onRealtimeStart();
        });
    }

    public void start() { module.initialize(alias, info, this, new InitialState()); }

    /** Feeds one trade, its price in price units, stamped with the current time. */
    public void trade(double price, int size) {
        Instant now = Instant.now();
        Trade t = new Trade(now.getEpochSecond() * 1_000_000_000L + now.getNano(), price / info.pips, size);
        trades.add(t);
        feed(t);
    }

    private void feed(Trade t) { module.onTimestamp(t.timestampNs); module.onTrade(t.ticks, t.size, new TradeInfo()); }

    public static void main(String[] args) throws Exception {
        StandInHost host = new StandInHost(args.length > 0 ? args[0] : "ES", args.length > 1 ? Double.parseDouble(args[1]) : 0.25);
        RalviVo m = host.module;
        host.thread.submit(() -> { host.start(); m.onRealtimeStart(); }).get();
        long interval = host.thread.submit(m::getInterval).get();
        host.thread.scheduleAtFixedRate(m::onInterval, interval, interval, TimeUnit.NANOSECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { host.thread.submit(m::stop).get(2, TimeUnit.SECONDS); } catch (Exception e) { m.stop(); }
        }));
        if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeLater(() -> {
            JFrame f = new JFrame(RalviVo.class.getAnnotation(Layer1StrategyName.class).value());
            JPanel all = new JPanel();
            all.setLayout(new BoxLayout(all, BoxLayout.Y_AXIS));
            for (StrategyPanel p : m.getCustomSettingsPanels()) all.add(p);
            f.add(new JScrollPane(all));
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.pack(); f.setVisible(true);
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                String[] p = line.split(",");
                double price = Double.parseDouble(p[0].trim());
                int size = Integer.parseInt(p[1].trim());
                host.thread.execute(() -> host.trade(price, size));
            } catch (RuntimeException e) {
                System.err.println("Skipped input line, not price,size: " + line);
            }
        }
        // Standard input has ended: the host thread goes on serving until the window closes or the process is interrupted.
    }
}
