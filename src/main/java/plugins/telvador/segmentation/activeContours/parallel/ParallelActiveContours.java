/*
 * Builds a closed active contour from the first polygon ROI of the chosen sequence and runs it to
 * completion on a separate thread. The UI fields feed the contour's parameters. The polygon's
 * points are put into a fixed winding order before the contour is built. execute blocks on that
 * thread, so stopExecution, called from another thread, reaches the running contour only through
 * the volatile contourManager field.
 */
package plugins.telvador.segmentation.activeContours.parallel;

import telvador.segmentation.activeContours.parallel.manager.ActiveContour;
import telvador.segmentation.activeContours.parallel.manager.QuadEdgeClosed2DActiveContour;

import icy.gui.dialog.MessageDialog;
import icy.gui.frame.progress.AnnounceFrame;
import icy.roi.ROI;
import icy.sequence.Sequence;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzStoppable;
import plugins.adufour.ezplug.EzVarBoolean;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarSequence;
import plugins.kernel.roi.roi2d.ROI2DPolygon;

public class ParallelActiveContours extends EzPlug implements EzStoppable {

  private EzVarSequence inSequence;
  private EzVarDouble inRegularizationAlpha;

  private EzVarDouble inContourSampling;
  private EzVarDouble inContourTimeStep;
  private EzVarDouble inContourConvergence;
  private EzVarBoolean inUsePointConvergence;

  private EzVarBoolean inAddROIResult;

  /**
   * Volatile because stopExecution reads it from another thread while execute writes it; it is
   * null whenever no contour is running.
   */
  volatile ActiveContour contourManager;

  @Override
  protected void initialize() {
    inSequence = new EzVarSequence("Sequence");
    inRegularizationAlpha = new EzVarDouble("Regularization alpha", 0d, 100d, 0.01);
    inContourSampling = new EzVarDouble("Contour sampling", 0.1, 10000, 0.1);
    inContourTimeStep = new EzVarDouble("Evolution time step", 0.001, 10d, 0.01);
    inContourConvergence = new EzVarDouble("Convergence criterion", 0.000001, 1d, 0.0001);
    inUsePointConvergence = new EzVarBoolean("Used point convergence", false);
    inAddROIResult = new EzVarBoolean("Add result as ROI", false);

    // Components appear in the dialog in the order they are added.
    addEzComponent(inSequence);
    addEzComponent(inRegularizationAlpha);
    addEzComponent(inContourSampling);
    addEzComponent(inContourTimeStep);
    addEzComponent(inContourConvergence);
    addEzComponent(inUsePointConvergence);
    addEzComponent(inAddROIResult);

    // These values replace the defaults the fields were created with.
    inRegularizationAlpha.setValue(0.05);
    inContourTimeStep.setValue(0.1);
    inContourSampling.setValue(2d);
    inContourConvergence.setValue(0.01);
  }

  @Override
  protected void execute() {
    if (!validateInput())
      return;

    Sequence sequence = inSequence.getValue();
    // validateInput has already ensured this list is not empty; only its first polygon is
    // segmented.
    List<? extends ROI> rois = sequence.getROIs(ROI2DPolygon.class);
    ROI2DPolygon poly = (ROI2DPolygon) rois.get(0);

    List<Vector2D> points = new ArrayList<>();

    // Shoelace-style sum of (x2 - x1) * (y2 + y1) over every edge, whose sign gives the polygon's
    // winding. For the square (0,0),(1,0),(1,1),(0,1), the edges give 0, 0, -2 and 0 for the
    // closing edge, so the sum is -2 and the points get reversed.
    double sum = 0;
    Point2D pPrev = null;
    for (Point2D point : poly.getPoints()) {
      points.add(new Vector2D(point.getX(), point.getY()));

      if (pPrev != null) {
        sum += (point.getX() - pPrev.getX()) * (point.getY() + pPrev.getY());
      }
      pPrev = point;
    }
    // Closing edge from the last point back to the first, which the loop does not visit.
    sum += (points.get(0).getX() - pPrev.getX()) * (points.get(0).getY() + pPrev.getY());
    // Reversing makes the sum non-negative, so the contour always receives points in the same
    // winding.
    if (sum < 0) {
      Collections.reverse(points);
    }

    contourManager = new QuadEdgeClosed2DActiveContour(inSequence.getValue(),
        points,
        inContourSampling.getValue(),
        inContourTimeStep.getValue(),
        inContourConvergence.getValue(),
        inUsePointConvergence.getValue(),
        inRegularizationAlpha.getValue());

    // The contour is itself the thread's Runnable; its run method does the evolution.
    Thread managerThread = new Thread(contourManager);

    long startTime = System.currentTimeMillis();
    managerThread.start();

    try {
      // Blocks until the contour converges or is interrupted, so the timing below covers the whole
      // evolution.
      managerThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
      // After this warning, execution still goes on to the optional ROI export and the timing
      // output.
      MessageDialog.showDialog("Warning", "Active contour interrupted.", MessageDialog.WARNING_MESSAGE);
    }
    long endTime = System.currentTimeMillis();

    if (inAddROIResult.getValue()) {
      contourManager.addROIResultToSequence(inSequence.getValue());
    }
    // Cleared so a later stopExecution finds no contour to interrupt.
    contourManager = null;

    System.out.printf("Active contours executed in %d msec%n", endTime - startTime);

  }

  /**
   * Validate input parameters.
   * 
   * @return true if a non-empty sequence with at least one polygon ROI is selected.
   */
  private boolean validateInput() {
    // Rejects a missing sequence and a sequence with no data.
    if (inSequence.getValue() == null || inSequence.getValue().isEmpty()) {
      MessageDialog.showDialog("Error", "No valid sequence specified.", MessageDialog.ERROR_MESSAGE);
      return false;
    }

    if (inSequence.getValue().getROICount(ROI2DPolygon.class) < 1) {
      MessageDialog.showDialog("Error", "No polygon specified.", MessageDialog.ERROR_MESSAGE);
      return false;
    }

    return true;
  }

  @Override
  public void clean() {
  }

  @Override
  public void stopExecution() {
    try {
      // Copied into a local so that execute cannot set the field to null between the check and the
      // call.
      ActiveContour manager = contourManager;
      if (manager != null)
        manager.interruptContour();
      // The three-second notice is shown even when no contour was running.
      new AnnounceFrame("Active contour interrupted.", 3);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

}
