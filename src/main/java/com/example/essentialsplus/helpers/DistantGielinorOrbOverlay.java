/*
 * Draws a small round button on the game canvas just below the minimap's world map orb or wiki
 * banner, and turns a left press on it into a callback. Each frame, render picks an anchor widget
 * and places a 22 px square beneath it, clamped to the canvas. It then paints the orb's own
 * sprite, or a drawn globe if no sprite is available, and adds a small "+" badge. The rectangle it
 * drew is stored in `bounds`, which the mouse handlers read to decide whether to consume a click.
 * When no anchor is visible, `bounds` is cleared so clicks pass through to the game.
 */
package com.example.essentialsplus.helpers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import net.runelite.api.Client;
import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.input.MouseListener;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

public final class DistantGielinorOrbOverlay extends Overlay implements MouseListener {
    /**
     * Width and height of the button in pixels; the globe and badge geometry are laid out relative
     * to it.
     */
    private static final int SIZE = 22;

    private static final Color BORDER = new Color(0x161713);

    private final Client client;
    private final SpriteManager spriteManager;
    private final Runnable onClick;
    /**
     * Written by render and read by the mouse handlers; volatile makes the latest rectangle
     * visible to whichever thread handles mouse input.
     */
    private volatile Rectangle bounds;

    /**
     * Starts at -2, which matches no non-negative sprite id, so the first valid id always triggers
     * a load.
     */
    private int cachedSpriteId = -2;
    private BufferedImage cachedSprite;

    public DistantGielinorOrbOverlay(Client client, SpriteManager spriteManager, Runnable onClick) {
        this.client = client;
        this.spriteManager = spriteManager;
        this.onClick = onClick;
        // DYNAMIC positioning lets render compute its own coordinates, and the fixed, non-movable,
        // non-resettable setup keeps that position under render's control.
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ALWAYS_ON_TOP);
        setPriority(1.0f);
        setMovable(false);
        setResettable(false);
    }

    @Override
    public Dimension render(Graphics2D g) {
        // If the standard orb widget is missing or hidden, a second widget id is tried; a hidden
        // result is then discarded.
        Widget orb = client.getWidget(WidgetInfo.MINIMAP_WORLDMAP_ORB);
        if (orb == null || orb.isHidden()) {
            orb = client.getWidget(WidgetInfo.PACK(895, 22));
        }
        if (orb != null && orb.isHidden()) {
            orb = null;
        }

        Widget wikiBanner = client.getWidget(WidgetInfo.MINIMAP_WIKI_BANNER);
        if (wikiBanner != null && wikiBanner.isHidden()) {
            wikiBanner = null;
        }
        // The anchor is chosen in this order: the visible wiki banner, then the orb, then the
        // banner's parent widget.
        Widget source = wikiBanner != null ? wikiBanner : orb;
        if (source == null) {
            source = client.getWidget(WidgetInfo.MINIMAP_WIKI_BANNER_PARENT);
        }
        // Clearing bounds here stops the mouse handlers from reacting to a rectangle from an
        // earlier frame.
        if (source == null || source.isHidden()) {
            bounds = null;
            return null;
        }

        Point canvas = source.getCanvasLocation();
        if (canvas == null) {
            bounds = null;
            return null;
        }

        // The larger of current and original size is used so a widget reporting a smaller current
        // size still centres the button correctly.
        int sourceWidth = Math.max(source.getWidth(), source.getOriginalWidth());
        int sourceHeight = Math.max(source.getHeight(), source.getOriginalHeight());
        // Centres the button horizontally under the anchor; a 34 px wide anchor gives an offset of
        // (34 - 22) / 2 = 6.
        int x = canvas.getX() + (sourceWidth - SIZE) / 2;
        // The button sits 2 px below the banner, or 18 px below the orb.
        int y = wikiBanner != null ? canvas.getY() + sourceHeight + 2 : canvas.getY() + sourceHeight + 18;

        // Clamping keeps the whole button on the canvas, with a 1 px margin on the right and
        // bottom edges.
        x = Math.max(0, Math.min(client.getCanvasWidth() - SIZE - 1, x));
        y = Math.max(0, Math.min(client.getCanvasHeight() - SIZE - 1, y));

        Rectangle rect = new Rectangle(x, y, SIZE, SIZE);
        // Drawing on a copy keeps the antialiasing hint, colours and strokes from leaking into the
        // caller's Graphics; the finally block always disposes it.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(new Color(0, 0, 0, 150));
            // A translucent shadow offset 1 px left and 1 px down.
            g2.fillOval(x - 1, y + 1, SIZE, SIZE);

            BufferedImage mapOrb = getMapOrbSprite(orb);
            if (mapOrb != null) {
                g2.drawImage(mapOrb, x, y, SIZE, SIZE, null);
            } else {
                drawGlobe(g2, rect);
            }
            drawEssentialsMark(g2, rect);
        } finally {
            g2.dispose();
        }

        // Bounds are published only after a successful draw, so the clickable area always matches
        // what is on screen.
        bounds = rect;
        return null;
    }

    /**
     * Reloads only when the sprite id changes or the previous lookup gave null, so a failed load
     * is retried on the next frame.
     */
    private BufferedImage getMapOrbSprite(Widget orb) {
        int spriteId = orb == null ? -1 : orb.getSpriteId();
        if (spriteId < 0) return null;
        if (spriteId != cachedSpriteId || cachedSprite == null) {
            cachedSpriteId = spriteId;
            cachedSprite = spriteManager.getSprite(spriteId, 0);
        }
        return cachedSprite;
    }

    /**
     * Fallback art: a gradient sphere with a continent shape and grid lines clipped inside it,
     * then an outline.
     */
    private static void drawGlobe(Graphics2D g2, Rectangle r) {
        int pad = 2;
        int d = SIZE - pad * 2;
        Ellipse2D sphere = new Ellipse2D.Double(r.x + pad, r.y + pad, d, d);
        g2.setPaint(new GradientPaint(
            r.x + 3, r.y + 3, new Color(0xB4E7E6),
            r.x + SIZE - 3, r.y + SIZE - 2, new Color(0x246087)
        ));
        g2.fill(sphere);

        Graphics2D globe = (Graphics2D) g2.create();
        try {
            // The clip keeps the continent and the grid arcs inside the circle.
            globe.clip(sphere);
            globe.setColor(new Color(0x729D58));

            Path2D continent = new Path2D.Double();
            continent.moveTo(r.x + 7, r.y + 5);
            continent.lineTo(r.x + 11, r.y + 4);
            continent.lineTo(r.x + 12, r.y + 7);
            continent.lineTo(r.x + 10, r.y + 9);
            continent.lineTo(r.x + 12, r.y + 12);
            continent.lineTo(r.x + 9, r.y + 15);
            continent.lineTo(r.x + 7, r.y + 12);
            continent.lineTo(r.x + 5, r.y + 10);
            continent.closePath();
            globe.fill(continent);

            globe.setColor(new Color(255, 255, 255, 175));
            globe.setStroke(new BasicStroke(0.8f));
            globe.drawOval(r.x + 7, r.y + 3, 8, 16);
            globe.drawArc(r.x + 4, r.y + 7, 14, 7, 0, 180);
            globe.drawArc(r.x + 4, r.y + 7, 14, 7, 180, 180);
        } finally {
            globe.dispose();
        }

        g2.setColor(BORDER);
        g2.setStroke(new BasicStroke(1.2f));
        g2.draw(sphere);
    }

    /**
     * The badge sits in the bottom-right corner: a 9 px gold circle inside a 1 px dark ring, with
     * a bold "+" in its centre.
     */
    private static void drawEssentialsMark(Graphics2D g2, Rectangle r) {
        int size = 9;
        int cx = r.x + SIZE - size - 1;
        int cy = r.y + SIZE - size;
        g2.setColor(BORDER);
        g2.fillOval(cx - 1, cy - 1, size + 2, size + 2);
        g2.setColor(new Color(0xF4C95D));
        g2.fillOval(cx, cy, size, size);
        g2.setColor(new Color(0x352A12));
        g2.setFont(new Font("SansSerif", Font.BOLD, 7));
        g2.drawString("+", cx + 2, cy + 7);
    }

    /**
     * Acts on the press rather than the click, and consumes the event so the game does not also
     * receive it.
     */
    @Override
    public MouseEvent mousePressed(MouseEvent e) {
        Rectangle rect = bounds;
        if (rect != null && e.getButton() == MouseEvent.BUTTON1 && rect.contains(e.getPoint())) {
            e.consume();
            onClick.run();
        }
        return e;
    }

    /**
     * The matching click is consumed without running the callback, so one press-and-click pair
     * triggers the action only once.
     */
    @Override
    public MouseEvent mouseClicked(MouseEvent e) {
        Rectangle rect = bounds;
        if (rect != null && e.getButton() == MouseEvent.BUTTON1 && rect.contains(e.getPoint())) {
            e.consume();
        }
        return e;
    }

    /**
     * The remaining mouse events are passed through unchanged.
     */
    @Override public MouseEvent mouseReleased(MouseEvent e) { return e; }
    @Override public MouseEvent mouseEntered(MouseEvent e) { return e; }
    @Override public MouseEvent mouseExited(MouseEvent e) { return e; }
    @Override public MouseEvent mouseDragged(MouseEvent e) { return e; }
    @Override public MouseEvent mouseMoved(MouseEvent e) { return e; }
}
