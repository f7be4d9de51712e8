/*
 * Holds the dark theme: the colour palette, the chosen font family, UIManager defaults, factories
 * for styled Swing components, and text formatting for values, times and statistics. install()
 * sets UIManager defaults, which only reach components created after it. The factories return
 * ordinary Swing components with custom rounded painting. They also tweak layout so that rows and
 * cards stretch across a vertical BoxLayout column but keep their preferred height. Numbers are
 * formatted with Czech decimal commas, while clock times use US formatting.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Tmavé téma aplikace: barvy, písma, komponenty a formátování. */
final class Theme {

    /**
     * Static members only; no instances.
     */
    private Theme(){}

    static final Color BG      = new Color(0x0D141A);
    static final Color CARD    = new Color(0x16212B);
    static final Color CARD2   = new Color(0x1C2A36);
    static final Color BORDER  = new Color(0x273744);
    static final Color TEXT    = new Color(0xEEF5FA);
    static final Color MUTED   = new Color(0x93A7B7);
    static final Color ACCENT  = new Color(0x51E0C5);
    static final Color AMBER   = new Color(0xFFBC64);
    static final Color RED     = new Color(0xFF7A7A);
    static final Color GREEN   = new Color(0x6EDC8C);

    static final Color[] SERIES = {new Color(0x51E0C5), new Color(0xFFBC64), new Color(0xB39DFF),
            new Color(0xFF7AA0)};

    /** České formátování čísel (desetinná čárka). */
    static final Locale CS = Locale.forLanguageTag("cs-CZ");

    /** První dostupné písmo ze seznamu, jinak SansSerif. */
    static final String FAMILY = pickFamily();

    /**
     * Tries the wanted families in list order, not in installed order, matches them ignoring case,
     * and returns the installed spelling; this runs once, when the class is initialised.
     */
    private static String pickFamily() {
        String[] available = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        for (String want : new String[]{"Segoe UI", "Noto Sans", "DejaVu Sans", "Arial"}) {
            for (String name : available) if (name.equalsIgnoreCase(want)) return name;
        }
        return "SansSerif";
    }

    static Font font(float size) {
        // The size is rounded to a whole point size, e.g. 12.5f gives 13 and 12.4f gives 12.
        return new Font(FAMILY, Font.PLAIN, Math.round(size));
    }

    static Font bold(float size) {
        return new Font(FAMILY, Font.BOLD, Math.round(size));
    }

    static Font mono(float size) {
        // Ignores FAMILY and always uses the logical monospaced font.
        return new Font(Font.MONOSPACED, Font.PLAIN, Math.round(size));
    }

    static void install() {
        // If the cross-platform look and feel cannot be set, the failure is ignored and the
        // current look and feel stays.
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
        catch (Exception ignored) {}
        Font base = font(13f);
        for (String k : new String[]{"Label", "Button", "ComboBox", "CheckBox", "TextField",
                "Table", "TableHeader", "List", "MenuItem", "PopupMenu", "OptionPane",
                "TabbedPane", "ToolTip", "RadioButton", "Slider", "TextArea", "EditorPane"}) {
            // Every listed component type gets the same 13 pt base font; types not listed keep the
            // look-and-feel font.
            UIManager.put(k + ".font", base);
        }
        UIManager.put("Panel.background", BG);
        UIManager.put("OptionPane.background", CARD);
        UIManager.put("OptionPane.messageForeground", TEXT);
        UIManager.put("Label.foreground", TEXT);
        UIManager.put("CheckBox.background", CARD);
        UIManager.put("CheckBox.foreground", TEXT);
        UIManager.put("ComboBox.background", CARD2);
        UIManager.put("ComboBox.foreground", TEXT);
        UIManager.put("ComboBox.selectionBackground", ACCENT);
        UIManager.put("ComboBox.selectionForeground", BG);
        UIManager.put("TextField.background", CARD2);
        UIManager.put("TextField.foreground", TEXT);
        UIManager.put("TextField.caretForeground", TEXT);
        UIManager.put("Table.background", CARD);
        UIManager.put("Table.foreground", TEXT);
        UIManager.put("Table.selectionBackground", new Color(0x285A54));
        UIManager.put("Table.selectionForeground", TEXT);
        UIManager.put("Table.gridColor", BORDER);
        UIManager.put("TableHeader.background", CARD2);
        UIManager.put("TableHeader.foreground", MUTED);
        UIManager.put("ScrollPane.background", BG);
        UIManager.put("Viewport.background", BG);
        UIManager.put("PopupMenu.background", CARD2);
        UIManager.put("MenuItem.background", CARD2);
        UIManager.put("MenuItem.foreground", TEXT);
        UIManager.put("MenuItem.selectionBackground", ACCENT);
        UIManager.put("MenuItem.selectionForeground", BG);
        UIManager.put("Slider.background", BG);
        UIManager.put("ToolTip.background", CARD2);
        UIManager.put("ToolTip.foreground", TEXT);
        UIManager.put("Button.select", ACCENT.darker());
        // A fully transparent focus colour means no focus outline is visible.
        UIManager.put("Button.focus", new Color(0, 0, 0, 0));
        UIManager.put("ScrollBar.thumb", BORDER);
        UIManager.put("ScrollBar.track", BG);
        UIManager.put("ScrollBar.width", 12);
    }

    // --- Komponenty --------------------------------------------------------

    static JLabel label(String text, float size, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font(size));
        l.setForeground(color);
        return l;
    }

    static JLabel title(String text, float size) {
        JLabel l = new JLabel(text);
        l.setFont(bold(size));
        l.setForeground(TEXT);
        return l;
    }

    /** Tmavé nebo plné (primary) zaoblené tlačítko. */
    static JButton button(String text, boolean primary) {
        // The anonymous subclass paints its own rounded background and then lets the superclass
        // paint only the text on top.
        JButton b = new JButton(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                Color fill = primary ? ACCENT : BORDER;
                // State priority is disabled, then pressed, then rollover; a disabled button keeps
                // its hue at alpha 90 of 255.
                if (!isEnabled()) fill = new Color(fill.getRed(), fill.getGreen(),
                        fill.getBlue(), 90);
                else if (getModel().isPressed()) fill = fill.darker();
                else if (getModel().isRollover())
                    fill = primary ? ACCENT.brighter() : new Color(0x344858);
                g2.setColor(fill);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                // g2 is a copy, so the antialiasing hint is disposed with it and does not leak
                // into the text painted through g.
                g2.dispose();
                super.paintComponent(g);
            }
        };
        b.setFont(font(13f));
        b.setForeground(primary ? BG : TEXT);
        // Without these four settings, the standard button painting would draw a rectangle and
        // border over the rounded shape.
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setOpaque(false);
        b.setBorder(new EmptyBorder(8, 14, 8, 14));
        b.setRolloverEnabled(true);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    static JButton chip(String text, boolean primary) {
        // Same painting as button(), with a smaller font and tighter padding for compact controls.
        JButton b = button(text, primary);
        b.setFont(font(12f));
        b.setBorder(new EmptyBorder(5, 12, 5, 12));
        return b;
    }

    static JPanel card() {
        // Vertical BoxLayout card; the empty border is inner padding drawn inside the rounded
        // fill.
        JPanel p = new RoundPanel(CARD, 16);
        p.setBorder(new EmptyBorder(14, 16, 14, 16));
        return p;
    }

    static JPanel column() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    static JPanel row(int hgap) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0)) {
            // Width may grow without limit, but height is capped at the preferred height, so a
            // BoxLayout column never stretches the row vertically.
            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        p.setOpaque(false) ;
        return p;
    }

    static <T extends JComponent> T left(T c) {
        // BoxLayout on the Y axis positions children by alignmentX; mixed alignments shift
        // children sideways, so the factories' results are passed through here.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    static Component gap(int h) {
        // The 1-pixel width makes this a purely vertical spacer.
        return Box.createRigidArea(new Dimension(1, h));
    }

    /** Sloupec, který se v rolovacím panelu táhne na šířku viewportu. */
    static final class WidthPanel extends JPanel implements Scrollable {
        /**
         * Used by scroll() as the viewport view that wraps the content.
         */
        WidthPanel() {
            super(new BorderLayout());
            setBackground(BG);
        }
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation,
                                                         int direction) {
            // Fixed 24-pixel steps for arrow and wheel scrolling.
            return 24;
        }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation,
                                                          int direction) {
            // A page step is the visible height less 48 px of overlap, at least 24: a visible
            // height of 400 gives 352, and 60 gives 24.
            return Math.max(24, visible.height - 48);
        }
        /**
         * Tracking the viewport width forces content to the viewport's width, so it never scrolls
         * sideways; height is not tracked, so taller content scrolls.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** Rolovatelné tělo obsahu bez vodorovného posouvání. */
    static JScrollPane scroll(JComponent content) {
        JPanel wrap = new WidthPanel();
        // NORTH keeps the content at its preferred height at the top instead of stretching it to
        // fill the viewport.
        wrap.add(content, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(wrap, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getViewport().setBackground(BG);
        // Matches WidthPanel's unit increment for the scrollbar's own step.
        sp.getVerticalScrollBar().setUnitIncrement(24);
        sp.setBackground(BG);
        return sp;
    }

    /** Tmavý vzhled rozbalovacího seznamu. */
    static void style(JComboBox<?> combo) {
        combo.setBackground(CARD2);
        combo.setForeground(TEXT);
        combo.setFont(font(13f));
        combo.setBorder(new LineBorder(BORDER, 1, true));
        combo.setFocusable(false);
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                // cellHasFocus is forced to false so no focus border is drawn; the colours are
                // then overridden.
                super.getListCellRendererComponent(list, value, index, isSelected, false);
                // Index -1 is the closed combo's display cell, so the highlight appears only in
                // the open popup list.
                boolean sel = isSelected && index >= 0;
                setBackground(sel ? ACCENT : CARD2);
                setForeground(sel ? BG : TEXT);
                setBorder(new EmptyBorder(4, 8, 4, 8));
                return this;
            }
        });
    }

    // --- Formátování --------------------------------------------------------

    static String format(double v, int decimals) {
        // NaN and infinities show as an em dash instead of Java's text for them.
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        // The pattern is built from decimals, e.g. format(3.14159, 2) gives "3,14" in the Czech
        // locale, without grouping.
        return String.format(CS, "%." + decimals + "f", v);
    }

    static String value(Metric m, double v) {
        // Only NaN becomes a dash here; the unit follows after a space only when it is not empty.
        return Double.isNaN(v) ? "—" : m.format(v) + (m.unit.isEmpty() ? "" : " " + m.unit);
    }

    static String time(long ms) {
        // Milliseconds are cut to whole seconds and negatives clamp to 0; 3 725 000 ms gives
        // "1:02:05", and 125 000 ms gives "2:05".
        long s = Math.max(0, ms / 1_000);
        return s >= 3_600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3_600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    static String stats(Metric m, Telemetry.Stat s) {
        // With no samples a plain placeholder is returned; otherwise HTML splits the text over two
        // lines inside a JLabel.
        if (s == null || s.count == 0) return "min — · ø — · max —";
        return "<html>Min " + m.format(s.min) + " · Max " + m.format(s.max)
                + "<br>Průměr " + m.format(s.average()) + "</html>";
    }

    /** Panel se zaoblenými rohy a volitelným obrysem. */
    static class RoundPanel extends JPanel {
        private final Color fill;
        private final int radius;
        /**
         * Package-visible and mutable, set after construction; null draws no outline.
         */
        Color outline;
        RoundPanel(Color fill, int radius) {
            this.fill = fill;
            this.radius = radius;
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }
        /**
         * Same height cap as row(), so cards keep their height in a column.
         */
        @Override public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fill);
            // Width and height are reduced by 1 so the antialiased edge stays inside the component
            // bounds.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            if (outline != null) {
                g2.setColor(outline);
                g2.setStroke(new BasicStroke(2f));
                // The 2-pixel stroke is centred on a path inset by 1 px, so it is not clipped at
                // the edges.
                g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, radius, radius);
            }
            g2.dispose();
            // The panel is non-opaque, so the superclass does not fill over the rounded
            // background.
            super.paintComponent(g);
        }
    }
}
