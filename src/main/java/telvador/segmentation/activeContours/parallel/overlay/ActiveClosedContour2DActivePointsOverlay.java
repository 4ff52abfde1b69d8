/*
 * Draws the contour's points on a canvas as small dots, with active points in red and stable
 * points in green. On each paint, the two lists are refilled from the contour while holding the
 * contour's monitor.
 */
package telvador.segmentation.activeContours.parallel.overlay;

import telvador.segmentation.activeContours.parallel.manager.ActiveContour;
import telvador.segmentation.activeContours.parallel.manager.QuadEdgeClosed2DActiveContour;

import icy.canvas.IcyCanvas;
import icy.painter.Overlay;
import icy.sequence.Sequence;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class ActiveClosedContour2DActivePointsOverlay extends ActiveContourOverlay {

  /**
   * Scratch lists that each paint call refills; they are wrapped as synchronized lists.
   */
  protected List<Vector2D> activePoints;
  protected List<Vector2D> stablePoints;

  public ActiveClosedContour2DActivePointsOverlay(String name, ActiveContour contour) {
    super(name, contour);
    activePoints = Collections.synchronizedList(new ArrayList<Vector2D>());
    stablePoints = Collections.synchronizedList(new ArrayList<Vector2D>());
  }

  public ActiveClosedContour2DActivePointsOverlay(String name, Overlay.OverlayPriority priority, ActiveContour contour) {
    super(name, priority, contour);
    activePoints = Collections.synchronizedList(new ArrayList<Vector2D>());
    stablePoints = Collections.synchronizedList(new ArrayList<Vector2D>());
  }

  @Override
  public void paint(Graphics2D g, Sequence sequence, IcyCanvas canvas) {
    if (g == null) {
      return;
    }
    // paint needs a QuadEdgeClosed2DActiveContour, even though the constructors accept any
    // ActiveContour, because the cast fails on any other kind.
    QuadEdgeClosed2DActiveContour contour = ((QuadEdgeClosed2DActiveContour) this.contour);
    this.activePoints.clear();
    this.stablePoints.clear();
    // Holding the contour's lock keeps the evolution thread from changing the points while they
    // are copied, provided that thread locks on the same object.
    synchronized (contour) {
      contour.getActiveStablePoints(this.activePoints, this.stablePoints);
    }
    g.setPaint(Color.RED);
    // Coordinates are cut to whole pixels, and each point is drawn as a 2x2 dot with its top-left
    // corner there.
    this.activePoints.stream().forEach(ap -> g.fillOval((int) ap.getX(), (int) ap.getY(), 2, 2));
    g.setPaint(Color.GREEN);
    this.stablePoints.stream().forEach(sp -> g.fillOval((int) sp.getX(), (int) sp.getY(), 2, 2));
  }
}
