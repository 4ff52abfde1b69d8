/*
 * Checks Image2DInformationCalculator on a 10x10 image whose left five columns are white, with a
 * rectangular contour from (0, 0) to (5, 10) around them. The inside mean reads 1 and the outside
 * mean 0, so the means are on a 0 to 1 scale. The area variation is 0 before any update and
 * infinite after the first, then 0 once the area stays the same.
 */
package telvador.segmentation.activeContours.parallel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import telvador.segmentation.activeContours.parallel.contour.QuadEdgeContour2D;
import telvador.segmentation.activeContours.parallel.control.ControlPoint2D;

import icy.image.IcyBufferedImage;
import icy.sequence.Sequence;
import icy.type.DataType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;

class Image2DInformationCalculatorTest
{
	@Test
	void meansAndAreaVariationFollowTheContour()
	{
		// A 10x10 image whose left half is white, and a contour around that half.
		IcyBufferedImage image = new IcyBufferedImage( 10, 10, 1, DataType.BYTE );
		Graphics2D g = image.createGraphics();
		g.setColor( Color.WHITE );
		g.fillRect( 0, 0, 5, 10 );
		g.dispose();
		QuadEdgeContour2D contour = new QuadEdgeContour2D();
		List<Integer> ids = new ArrayList<>();
		for ( double[] xy: new double[][] { { 0, 0 }, { 5, 0 }, { 5, 10 }, { 0, 10 } } )
			ids.add( contour.addPoint( new ControlPoint2D( new Vector2D( xy[0], xy[1] ), contour, 2, 0.1, false, 0.01 ) ) );
		contour.addFace( ids );
		Image2DInformationCalculator calculator = new Image2DInformationCalculator( new Sequence( image ), contour, 20 );
		
		assertEquals( 0, calculator.getAreaVariation() );
		calculator.updateValues();
		assertEquals( 1, calculator.getInternalMeanValue() );
		assertEquals( 0, calculator.getExternalMeanValue() );
		assertEquals( Double.POSITIVE_INFINITY, calculator.getAreaVariation() );
		calculator.updateValues();
		assertEquals( 0, calculator.getAreaVariation() );
		
		// (4.9, 9.9) lies in the white half. (5, 0) falls in column 5, the first black one. (2,
		// 10) is beyond row 9, the last row, and also reads 0.
		assertEquals( 1, calculator.getValueAt( new Vector2D( 4.9, 9.9 ) ) );
		assertEquals( 0, calculator.getValueAt( new Vector2D( 5, 0 ) ) );
		assertEquals( 0, calculator.getValueAt( new Vector2D( 2, 10 ) ) );
	}
}
