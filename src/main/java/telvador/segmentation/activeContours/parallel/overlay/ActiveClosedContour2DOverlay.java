/*
 * Draws the contour as a yellow polygon outline. It takes a snapshot of the polygon under the
 * contour's lock and then draws that snapshot outside the lock.
 */
package telvador.segmentation.activeContours.parallel.overlay;

import telvador.segmentation.activeContours.parallel.manager.QuadEdgeClosed2DActiveContour;

import icy.canvas.IcyCanvas;
import icy.painter.Overlay;
import icy.sequence.Sequence;
import icy.type.geom.Polygon2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class ActiveClosedContour2DOverlay extends ActiveContourOverlay {

  public ActiveClosedContour2DOverlay(String name, QuadEdgeClosed2DActiveContour contour) {
    super(name, contour);
  }

  public ActiveClosedContour2DOverlay(String name, Overlay.OverlayPriority priority, QuadEdgeClosed2DActiveContour contour) {
    super(name, priority, contour);
  }

  @Override
  public void paint(Graphics2D g, Sequence sequence, IcyCanvas canvas) {
    if (g == null) {
      return;
    }
    g.setColor(Color.YELLOW);
    // Converts 3 canvas pixels to image units so the outline keeps about the same on-screen width
    // at any zoom, with a floor of 1.
    g.setStroke(new BasicStroke(Math.max(1, (int) canvas.canvasToImageDeltaX(3))));
    QuadEdgeClosed2DActiveContour contour = ((QuadEdgeClosed2DActiveContour) this.contour);
    Polygon2D poly;
    synchronized (contour) {
      // Only the polygon fetch is inside the lock, so drawing does not hold up the contour's
      // evolution.
      poly = contour.getPolygon();
    }
    g.drawPolygon(poly.getPolygon());
  }

}
