/*
 * Supplies image statistics to the contour forces. These are single pixel values and the mean
 * intensity inside and outside the current contour polygon, each scaled by the data type's
 * maximum. It also keeps a bounded history of a polygon size measure, so the contour's stability
 * can be judged. updateValues must run before the means hold meaningful values, and it adds one
 * history entry per call.
 */
package telvador.segmentation.activeContours.parallel.util;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour2D;
import telvador.segmentation.activeContours.parallel.control.force.ForceImage;

import icy.image.IcyBufferedImage;
import icy.sequence.Sequence;
import icy.sequence.SequenceDataIterator;
import icy.type.DataType;
import icy.type.geom.Polygon2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.LinkedList;

import org.apache.commons.math3.geometry.Point;
import org.apache.commons.math3.geometry.euclidean.twod.Euclidean2D;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

import plugins.kernel.roi.roi2d.ROI2DPolygon;

public class Image2DInformationCalculator
    implements ForceImage.ImageInformationCalculator<Euclidean2D> {

  protected Sequence sequence;
  protected QuadEdgeContour2D contour;

  /**
   * Set only by updateValues; both stay 0 until its first call.
   */
  protected double internalMeanValue;
  protected double externalMeanValue;

  protected LinkedList<Double> areaHistory;
  /**
   * Capacity of areaHistory; once full, each new entry drops the oldest one.
   */
  protected int maxSize;

  public Image2DInformationCalculator(Sequence seq, QuadEdgeContour2D contour, int maxAreaHistorySize) {
    this.sequence = seq;
    this.contour = contour;
    this.areaHistory = new LinkedList<>();
    this.maxSize = maxAreaHistorySize;
  }

  @Override
  public double getInternalMeanValue() {
    return this.internalMeanValue;
  }

  @Override
  public double getExternalMeanValue() {
    return this.externalMeanValue;
  }

  @Override
  public double getValueAt(Point<Euclidean2D> point) {
    Vector2D pointVector = (Vector2D) point;
    // Coordinates are cut toward zero before the bounds test, so x = -0.5 becomes 0 and counts as
    // inside. Points outside the image read as 0.
    if ((int) pointVector.getX() < 0 || (int) pointVector.getX() >= this.sequence.getSizeX()
        || (int) pointVector.getY() < 0 || (int) pointVector.getY() >= this.sequence.getSizeY())
      return 0;

    // Reads time 0, slice 0, channel 0 at (y, x) and divides by the type maximum, giving values in
    // [0, 1] for unsigned data.
    return this.sequence.getData(0, 0, 0, (int) pointVector.getY(), (int) pointVector.getX())
        / this.sequence.getDataTypeMax();
  }

  @Override
  public synchronized void updateValues() {
    // Calculate mask
    IcyBufferedImage mask = new IcyBufferedImage(this.sequence.getSizeX(), this.sequence.getSizeY(), 1,
        DataType.BYTE);
    // The polygon is filled in white on a one-channel byte image the same size as the sequence, so
    // a nonzero mask byte means the pixel is inside the contour.
    mask.beginUpdate();
    Graphics2D maskg2d = mask.createGraphics();
    maskg2d.setColor(Color.white);
    Polygon2D poly = this.contour.getPolygon();
    maskg2d.fillPolygon(poly.getPolygon());
    maskg2d.dispose();
    mask.endUpdate();
    Sequence maskSeq = new Sequence(mask);

    SequenceDataIterator itMask = new SequenceDataIterator(maskSeq);
    SequenceDataIterator itSeq = new SequenceDataIterator(this.sequence);

    double inSum = 0, outSum = 0;
    int inQuant = 0, outQuant = 0;
    // Both iterators advance together, so each mask pixel lines up with the sequence sample at the
    // same position. The loop ends when the single-image mask is exhausted.
    while (!itMask.done()) {
      if (itMask.get() > 0) {
        inSum += itSeq.get() / this.sequence.getDataTypeMax();
        ++inQuant;
      } else {
        outSum += itSeq.get() / this.sequence.getDataTypeMax();
        ++outQuant;
      }
      itMask.next();
      itSeq.next();
    }

    // If no pixel falls on one side, the count for that side is 0 and its mean comes out as NaN.
    this.internalMeanValue = inSum / inQuant;
    this.externalMeanValue = outSum / outQuant;

    if (areaHistory.size() >= maxSize)
      areaHistory.removeFirst();
    // The recorded value is what a ROI2DPolygon built from the polygon reports as its number of
    // points.
    areaHistory.add(Double.valueOf(new ROI2DPolygon(poly).getNumberOfPoints()));
  }

  /**
   * Returns the history's population variance divided by its mean. For example, entries 10, 12 and
   * 14 give a mean of 12 and squared deviations of 4, 0 and 4; the variance is 8/3, about 2.667,
   * and the result is about 0.222.
   */
  public synchronized double getAreaVariation() {
    if (areaHistory.isEmpty())
      return 0d;
    // A single entry gives infinity rather than 0, so one sample never reads as zero variation.
    if (areaHistory.size() == 1)
      return Double.POSITIVE_INFINITY;

    Double mean = areaHistory.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
    Double sum = areaHistory.stream()
        .map(x -> Math.pow((mean - x), 2))
        .reduce((x, y) -> x + y)
        .get();
    Double variance = sum / (areaHistory.size());

    return variance / mean;
  }
}
