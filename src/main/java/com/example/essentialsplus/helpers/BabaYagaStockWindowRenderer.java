/*
 * Builds the HTML for the Baba Yaga stock window as one string. It copies and sorts the world
 * entries by world number, then writes one table row per world with a world cell and cells for
 * soul stock, astral stock and last-visited time. After the table it adds an optional
 * recommended-world button, three skip links and a legend. Every link uses the
 * "essentialsplus-hop:" scheme followed by either a world number or "skip-N". Nothing is stored
 * between calls: the output depends only on the arguments, including the caller's clock value
 * `now`.
 */
package com.example.essentialsplus.helpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.example.essentialsplus.helpers.BabaYagaStockTracker.ASTRAL_RESTOCK_MILLIS;
import static com.example.essentialsplus.helpers.BabaYagaStockTracker.MAX_STOCK;
import static com.example.essentialsplus.helpers.BabaYagaStockTracker.SOUL_RESTOCK_MILLIS;

final class BabaYagaStockWindowRenderer {
    private BabaYagaStockWindowRenderer() {
    }

    /**
     * A single `now` is passed in so every estimate and age in one render uses the same instant
     * and rows stay consistent with each other.
     */
    static String render(List<Map.Entry<Integer, BabaYagaStockTracker.WorldStock>> stockEntries, boolean reverseOrder,
                         Set<Integer> excludedWorlds, int currentWorld, boolean astralVisible, boolean soulVisible,
                         boolean visitTrackingEnabled, BabaYagaStockTracker.NextWorldRecommendation recommended, long now) {
        // Sorting a copy leaves the caller's list in its original order.
        List<Map.Entry<Integer, BabaYagaStockTracker.WorldStock>> entries = new ArrayList<>(stockEntries);
        Comparator<Map.Entry<Integer, BabaYagaStockTracker.WorldStock>> order =
            Comparator.comparingInt(Map.Entry::getKey);
        entries.sort(reverseOrder ? order.reversed() : order);

        StringBuilder html = new StringBuilder();
        html.append("<html><body>");
        html.append("<p><font color=\"").append("#C8B99C").append("\"><small>")
            .append("Opening Baba Yaga's shop records exact stock. Estimates: Soul +1 / 6s, Astral +1 / 9s (max 250).")
            .append("</small></font></p>");
        html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
        html.append("<tr><th>World</th><th>Soul</th><th>Astral</th><th>Last visited</th></tr>");
        if (entries.isEmpty()) {
            html.append("<tr><td colspan=\"4\">No worlds recorded yet. Visit a world, then open Baba Yaga's shop once.</td></tr>");
        }
        for (Map.Entry<Integer, BabaYagaStockTracker.WorldStock> entry : entries) {
            int world = entry.getKey();
            BabaYagaStockTracker.WorldStock stock = entry.getValue();
            // observedAt maps a missing observation to 0, so a world with no readings yields 0
            // here and lastVisit falls back to lastVisitedAt alone.
            long lastStockRead = Math.max(observedAt(stock.astral), observedAt(stock.soul));
            // The shown time is the later of an explicit visit and any stock reading; for example,
            // a visit at 1000 and a soul read at 5000 give 5000.
            long lastVisit = Math.max(stock.lastVisitedAt, lastStockRead);

            // -1 means no estimate yet; the result is the higher estimate among the visible rune
            // types only, so hidden columns never affect the world's colour.
            int estimatedCount = -1;
            boolean hasStockObservation = false;
            if (astralVisible && stock.astral != null) {
                hasStockObservation = true;
                estimatedCount = Math.max(estimatedCount,
                    BabaYagaStockTracker.estimated(stock.astral, ASTRAL_RESTOCK_MILLIS, now));
            }
            if (soulVisible && stock.soul != null) {
                hasStockObservation = true;
                estimatedCount = Math.max(estimatedCount,
                    BabaYagaStockTracker.estimated(stock.soul, SOUL_RESTOCK_MILLIS, now));
            }
            // Both flags require a visible observation, because the -1 sentinel would otherwise
            // count as low.
            boolean full = hasStockObservation && estimatedCount >= MAX_STOCK;
            boolean low = hasStockObservation && estimatedCount < 200;
            boolean current = currentWorld == world;
            boolean excluded = excludedWorlds.contains(world);
            String worldText = Integer.toString(world);
            // A null link leaves the current and excluded rows unclickable, because
            // appendLinkedCell skips the anchor for null.
            String hopLink = current || excluded ? null : "essentialsplus-hop:" + world;
            html.append("<tr><td>");
            if (excluded) {
                html.append("<font color=\"").append(COLOR_LEVEL_REQUIREMENT).append("\"><nobr>").append(worldText).append("</nobr></font>");
            } else if (current) {
                // The named anchor marks the current world's row, giving it an id other code can
                // target.
                html.append("<a name=\"").append("current-world-").append(world).append("\"></a>");
                html.append("<font color=\"").append(COLOR_CURRENT).append("\"><nobr>").append(worldText).append("</nobr></font>");
            } else {
                html.append("<a href=\"").append(hopLink).append("\">");
                // Full takes priority over low; a world that is neither uses the default text
                // colour.
                String worldColor = full ? COLOR_FULL : (low ? COLOR_LOW : "#E4D8BC");
                html.append("<font color=\"").append(worldColor).append("\"><nobr>").append(worldText).append("</nobr></font>");
                html.append("</a>");
            }
            html.append("</td><td>");
            appendLinkedCell(html, hopLink, stockCell(stock.soul, soulVisible, SOUL_RESTOCK_MILLIS, now));
            html.append("</td><td>");
            appendLinkedCell(html, hopLink, stockCell(stock.astral, astralVisible, ASTRAL_RESTOCK_MILLIS, now));
            html.append("</td><td>");
            // The last-visited text is dimmed with the same grey as low stock when the row's best
            // visible estimate is under 200.
            appendLinkedCell(html, hopLink, timeCell(lastVisit, low, now));
            html.append("</td></tr>");
        }
        html.append("</table>");
        if (recommended != null) {
            html.append("<p align=\"center\"><a href=\"").append("essentialsplus-hop:").append(recommended.world).append("\">")
                .append("<font color=\"").append(COLOR_FULL).append("\"><b>[ ").append(recommended.buttonLabel()).append(" ]</b></font></a></p>");
        }
        html.append("<p align=\"center\">")
            .append("<a href=\"").append("essentialsplus-hop:").append("skip-").append(5).append("\"><font color=\"").append("#E4D8BC").append("\">[ Skip 5 ]</font></a>")
            .append(" &nbsp; ")
            .append("<a href=\"").append("essentialsplus-hop:").append("skip-").append(10).append("\"><font color=\"").append("#E4D8BC").append("\">[ Skip 10 ]</font></a>")
            .append(" &nbsp; ")
            .append("<a href=\"").append("essentialsplus-hop:").append("skip-").append(20).append("\"><font color=\"").append("#E4D8BC").append("\">[ Skip 20 ]</font></a>")
            .append("</p>");
        html.append("<p><font color=\"").append("#C8B99C").append("\"><small>")
            .append("~ estimated &bull; yellow = current &bull; red = total level requirement not met &bull; Click to hop &bull; Tracking: ")
            .append(visitTrackingEnabled ? "On" : "Paused")
            .append("</small></font></p>");
        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Wraps the cell in a link only when href is non-null, so unlinked rows still get plain cell
     * content.
     */
    private static void appendLinkedCell(StringBuilder html, String href, String cell) {
        if (href != null) html.append("<a href=\"").append(href).append("\">");
        html.append(cell);
        if (href != null) html.append("</a>");
    }

    /**
     * Chooses between three outputs: "Off" when the column is hidden, a dash when the rune was
     * never observed, and otherwise the estimated count.
     */
    private static String stockCell(BabaYagaStockTracker.Observation observation, boolean visible,
                                    long restockMillis, long now) {
        if (!visible) return "<font color=\"" + COLOR_MUTED + "\">Off</font>";
        if (observation == null) return "<font color=\"" + COLOR_MUTED + "\">—</font>";
        int count = BabaYagaStockTracker.estimated(observation, restockMillis, now);
        // At or above MAX_STOCK the cell prints a fixed 250 instead of the raw estimate.
        if (count >= MAX_STOCK) {
            return "<font color=\"" + COLOR_FULL + "\">250</font>";
        }
        // The "~" prefix appears once at least one restock interval has passed since the reading;
        // with a 6000 ms interval, a reading 4000 ms old shows "230" and one 7000 ms old shows
        // "~230".
        boolean estimated = now - observation.observedAt >= restockMillis;
        String val = (estimated ? "~" : "") + count;
        // Counts below 200 are grey, counts from 200 up to just under MAX_STOCK are orange, and
        // full stock is green.
        if (count < 200) {
            return "<font color=\"" + COLOR_LOW + "\">" + val + "</font>";
        }
        return "<font color=\"" + COLOR_MID + "\">" + val + "</font>";
    }

    private static String timeCell(long ms, boolean low, long now) {
        String color = low ? COLOR_LOW : "#E4D8BC";
        return "<font color=\"" + color + "\">" + timeAgo(ms, now) + "</font>";
    }

    private static long observedAt(BabaYagaStockTracker.Observation observation) {
        return observation == null ? 0L : observation.observedAt;
    }

    /**
     * A value of 0 or less means never seen; a negative age is clamped to 0 and integer division
     * truncates, so 7199 s gives "1h ago" and 90000 s gives "1d ago".
     */
    private static String timeAgo(long ms, long now) {
        if (ms <= 0L) return "—";
        long sec = Math.max(0L, now - ms) / 1000L;
        if (sec < 60L) return "just now";
        if (sec < 3600L) return (sec / 60L) + "m ago";
        if (sec < 86400L) return (sec / 3600L) + "h ago";
        return (sec / 86400L) + "d ago";
    }

    private static final String COLOR_FULL = "#55E555";
    private static final String COLOR_LOW = "#777777";
    private static final String COLOR_MID = "#FFB84D";
    private static final String COLOR_MUTED = "#666666";
    private static final String COLOR_CURRENT = "#FFE040";
    private static final String COLOR_LEVEL_REQUIREMENT = "#FF5555";
}
