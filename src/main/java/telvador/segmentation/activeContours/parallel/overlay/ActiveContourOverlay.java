package telvador.segmentation.activeContours.parallel.overlay;

import telvador.segmentation.activeContours.parallel.manager.ActiveContour;

import icy.canvas.IcyCanvas;
import icy.painter.Overlay;
import icy.sequence.Sequence;

import java.awt.Graphics2D;

/**
 * Generic overlay for representing active contours.
 */
public abstract class ActiveContourOverlay extends Overlay {

  /** Active contour to be represented by the overlay. */
  protected ActiveContour contour;

  /**
   * Creates an overlay for representing an active contour.
   * 
   * @param name
   *          Name to be displayed by the overlay.
   * @param contour
   *          Active contour to be represented by the overlay.
   */
  public ActiveContourOverlay(String name, ActiveContour contour) {
    // The contour is kept by reference, so each paint shows its current state rather than a copy.
    super(name);
    this.contour = contour;
  }

  /**
   * Creates an overlay for representing an active contour.
   * 
   * @param name
   *          Name to be displayed by the overlay.
   * @param priority
   *          Priority of this overlay when represented in a canvas.
   * @param contour
   *          Active contour to be represented by the overlay.
   */
  public ActiveContourOverlay(String name, Overlay.OverlayPriority priority, ActiveContour contour) {
    super(name, priority);
    this.contour = contour;
  }

  /**
   * Subclasses decide how the contour is drawn and cast the contour to the concrete type they
   * expect.
   */
  @Override
  public abstract void paint(Graphics2D g, Sequence sequence, IcyCanvas canvas);

}
