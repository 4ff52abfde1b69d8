/*
 * Tests the quad-edge mesh that holds the contour. Points get ids in the order they are added, and
 * faces are added from point ids, or from point values when the flag is false. Faces share the
 * edges between them, and the tests remove faces, edges and points from the mesh. Invalid calls
 * print a message and return null rather than throw, and helpers capture that output.
 * getOptimizedData renumbers the points still in use into a compact list. The last test reads a 2D
 * contour's sides through QuadEdge2DContourUtil.
 */
package telvador.segmentation.activeContours.parallel.contour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import telvador.segmentation.activeContours.parallel.control.ControlPoint2D;
import telvador.segmentation.activeContours.parallel.util.QuadEdge2DContourUtil;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.junit.jupiter.api.Test;

class QuadEdgeContourTest
{
	/**
	 * A mesh of the named points, given ids 0, 1, ... in order.
	 */
	static QuadEdgeContour<String> mesh( String... names )
	{
		// The empty anonymous subclass creates the generic mesh with String points.
		QuadEdgeContour<String> mesh = new QuadEdgeContour<String>()
		{
		};
		for ( String name: names )
			mesh.addPoint( name );
		return mesh;
	}
	
	static void assertCounts( QuadEdgeContour<?> mesh, int points, int faces, int edges )
	{
		// The three counts are compared as one list, so a failure shows all of them together.
		assertEquals( Arrays.asList( points, faces, edges ),
				Arrays.asList( mesh.getNumPoints(), mesh.getNumFaces(), mesh.getNumEdges() ), "points, faces, edges" );
	}
	
	static List<List<Integer>> optimizedFaces( QuadEdgeContour<String> mesh, List<String> points )
	{
		List<List<Integer>> faces = new ArrayList<>();
		// Fills both lists: points receives the values of the points still in use, and faces lists
		// each face as indices into that list.
		mesh.getOptimizedData( points, faces );
		return faces;
	}
	
	/**
	 * @return what the call printed on standard output and standard error.
	 */
	static String printed( Runnable call )
	{
		// Both streams write to one buffer. The finally block restores them even if the call
		// throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut( new PrintStream( printed, true ) );
		System.setErr( new PrintStream( printed, true ) );
		try
		{
			call.run();
		}
		finally
		{
			System.setOut( out );
			System.setErr( err );
		}
		return printed.toString();
	}
	
	@Test
	void facesShareTheirCommonEdge()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c", "d" );
		assertEquals( 0, mesh.addFace( Arrays.asList( 0, 1, 2 ) ) );
		assertEquals( 1, mesh.addFace( Arrays.asList( 0, 2, 3 ) ) );
		
		// Five edges, because the two triangles have 3 + 3 edges less the shared edge 0-2.
		assertCounts( mesh, 4, 2, 5 );
		assertEquals( 3, mesh.getNumPointsForFace( 1 ) );
		assertEquals( 3, mesh.getNumFacesForPoint( "a" ) );
		// The shared edge runs 2→0 in the first triangle and 0→2 in the second, and it is found
		// from the pair 2, 0.
		assertNotNull( mesh.getPointEdge( 2, 0 ) );
	}
	
	/**
	 * Ids above 127 are boxed anew each time, so equal ids are distinct objects.
	 */
	@Test
	void facesMeetAtAPointWhoseIdIsBoxedAnew()
	{
		QuadEdgeContour<String> mesh = mesh();
		for ( int i = 0; i < 200; i++ )
			mesh.addPoint( "p" + i );
		// These edges exist before the faces, so addFace has to match them by id values of 128 and
		// above. Integer caching covers only −128 to 127, so equal ids there are not the same
		// object.
		mesh.addPointEdge( 150, 153 );
		mesh.addPointEdge( 150, 151 );
		assertEquals( 0, mesh.addFace( Arrays.asList( 150, 151, 152 ) ) );
		assertEquals( 1, mesh.addFace( Arrays.asList( 150, 152, 153 ) ) );
		// All 200 points are still in use, so the compact indices equal the ids and 150 stays 150.
		assertEquals( Arrays.asList( Arrays.asList( 150, 151, 152 ), Arrays.asList( 150, 152, 153 ) ), optimizedFaces( mesh, new ArrayList<>() ) );
	}
	
	@Test
	void aFaceIsAddedOnExistingPointsOnlyWhenAllAreThere()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c" );
		// With false, the list holds point values: "c", "b" and "a" are found and form face 0 with
		// three new edges.
		assertEquals( 0, mesh.addFace( Arrays.asList( "c", "b", "a" ), false ) );
		assertCounts( mesh, 3, 1, 3 );
		
		// The single-element array lets the lambda store the result. Starting at −1 means a null
		// afterwards proves the call returned null.
		Integer[] id = new Integer[] { -1 };
		// The number in the message is the position in the given list: "x" is at position 1.
		assertTrue( printed( () -> id[0] = mesh.addFace( Arrays.asList( "a", "x" ), false ) ).contains( "Point 1 is missing in the mesh" ) );
		assertNull( id[0] );
	}
	
	@Test
	void optimizedDataAndTextSkipFreedPoints()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "gone", "b", "c" );
		mesh.removePoint( 1 );
		mesh.addFace( Arrays.asList( 0, 2, 3 ) );
		
		List<String> points = new ArrayList<>();
		// Point 1 was freed, so ids 0, 2 and 3 are renumbered 0, 1 and 2.
		assertEquals( Arrays.asList( Arrays.asList( 0, 1, 2 ) ), optimizedFaces( mesh, points ) );
		assertEquals( Arrays.asList( "a", "b", "c" ), points );
		assertEquals( "Points: 0(a) 2(b) 3(c), Faces: 0( GQEdge Orig:0, Dest:2 GQEdge Orig:2, Dest:3 GQEdge Orig:3, Dest:0)",
				mesh.toString() );
	}
	
	@Test
	void removingTheCommonEdgeFusesTwoFacesIntoOne()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c", "d" );
		mesh.addFace( Arrays.asList( 0, 1, 2 ) );
		mesh.addFace( Arrays.asList( 0, 2, 3 ) );
		// Removing the shared edge 0-2 merges the two triangles into the quad 0-1-2-3, so 5 edges
		// become 4 and 2 faces become 1.
		mesh.removeEdgeWithFaceFusion( 0, 2 );
		
		assertCounts( mesh, 4, 1, 4 );
		assertEquals( Arrays.asList( Arrays.asList( 0, 1, 2, 3 ) ), optimizedFaces( mesh, new ArrayList<>() ) );
		assertTrue( mesh.toString().endsWith( "Faces: 0( GQEdge Orig:0, Dest:1 GQEdge Orig:1, Dest:2 GQEdge Orig:2, Dest:3 GQEdge Orig:3, Dest:0)" ) );
		// Face 1 was merged away, so removing it only prints a message.
		assertTrue( printed( () -> mesh.removeFace( 1 ) ).contains( "No such face in this mesh" ) );
		// The freed id is given to the next face.
		assertEquals( 1, mesh.addFace( Arrays.asList( 2, 1, 0 ) ) );
	}
	
	@Test
	void removingAFaceKeepsItsEdges()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c" );
		mesh.addFace( Arrays.asList( 0, 1, 2 ) );
		// The face goes, but its three edges and its id stay: id 0 is given out again below.
		mesh.removeFace( 0 );
		
		assertCounts( mesh, 3, 0, 3 );
		assertTrue( optimizedFaces( mesh, new ArrayList<>() ).isEmpty() );
		assertEquals( 0, mesh.addFace( Arrays.asList( 0, 1, 2 ) ) );
	}
	
	@Test
	void removingAnEdgeDropsTheFaceItBounds()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c" );
		mesh.addFace( Arrays.asList( 0, 1, 2 ) );
		// The edge was added as 0→1 and is found from the reversed pair. Its face goes with it,
		// leaving 2 edges.
		mesh.removeEdge( 1, 0 );
		
		assertCounts( mesh, 3, 0, 2 );
		assertNull( mesh.getPointEdge( 0, 1 ) );
	}
	
	@Test
	void anEdgeBetweenTwoOtherwiseLonePointsCanBeRemoved()
	{
		QuadEdgeContour<String> lone = mesh( "a", "b" );
		lone.addPointEdge( 0, 1 );
		lone.removeEdge( 0, 1 );
		assertNull( lone.getPointEdge( 0, 1 ) );
		assertCounts( lone, 2, 0, 0 );
		
		QuadEdgeContour<String> chain = mesh( "a", "b", "c" );
		chain.addPointEdge( 0, 1 );
		chain.addPointEdge( 1, 2 );
		// Isolating the middle point of the chain a-b-c removes both its edges and the point, and
		// prints nothing.
		assertEquals( "", printed( () -> chain.isolatePoint( 1, true, true ) ) );
		assertCounts( chain, 2, 0, 0 );
		assertNull( chain.getPoint( 1 ) );
	}
	
	/**
	 * The contour drops a point p this way: a triangle of p and its two neighbours is added
	 * outside the face, then p is isolated with face fusion.
	 */
	@Test
	void isolatingAPointBetweenTwoFacesLeavesOneFaceWithoutIt()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c", "d" );
		mesh.addFace( Arrays.asList( 0, 1, 2, 3 ) );
		// The triangle 3-1-0 is built on existing points, next to the quad, and becomes face 1.
		assertEquals( 1, mesh.addFaceWithExistingPointList( Arrays.asList( 3, 1, 0 ) ) );
		mesh.isolatePoint( 0, true, true );
		
		assertCounts( mesh, 3, 1, 3 );
		List<String> points = new ArrayList<>();
		List<Integer> face = optimizedFaces( mesh, points ).get( 0 );
		// Rotating the list to start at index 0 makes the check independent of which point the
		// face begins with.
		Collections.rotate( face, -face.indexOf( 0 ) );
		assertEquals( Arrays.asList( 0, 1, 2 ), face );
		// After point a is dropped, ids 1, 2 and 3 are renumbered 0, 1 and 2.
		assertEquals( Arrays.asList( "b", "c", "d" ), points );
	}
	
	@Test
	void invalidFacesAreReportedAndRefused()
	{
		QuadEdgeContour<String> mesh = mesh( "a", "b", "c" );
		mesh.addFace( Arrays.asList( 0, 1, 2 ) );
		
		// {0, 2, 0} repeats id 0 at position 2. {1, 2, 0} runs the same way round as the existing
		// face 0-1-2, so its edges already have that face on their left. In {2, 1, 7}, id 7 at
		// position 2 does not exist.
		Object[][] cases = { { Arrays.asList( 0, 2, 0 ), "Point 2 is duplicated" },
				{ Arrays.asList( 1, 2, 0 ), "Edge [0 1] has a left face." },
				{ Arrays.asList( 2, 1, 7 ), "Point 2 is missing in the mesh" } };
		for ( Object[] faceAndMessage: cases )
		{
			Integer[] id = new Integer[] { -1 };
			@SuppressWarnings( "unchecked" )
			String message = printed( () -> id[0] = mesh.addFace( (List<Integer>) faceAndMessage[0] ) );
			assertTrue( message.contains( (String) faceAndMessage[1] ), message );
			assertNull( id[0] );
		}
		assertTrue( printed( () -> mesh.removeFace( 3 ) ).contains( "No such face in this mesh" ) );
		assertTrue( printed( () -> mesh.removeEdge( 0, 0 ) ).contains( "Edge missing in the mesh." ) );
		// The counts are unchanged, so none of the refused calls left anything behind.
		assertCounts( mesh, 3, 1, 3 );
	}
	
	@Test
	void theLinesOfASquareContourAreItsFourSides()
	{
		QuadEdgeContour2D contour = new QuadEdgeContour2D();
		double[][] corners = { { 0, 0 }, { 4, 0 }, { 4, 4 }, { 0, 4 } };
		List<Integer> ids = new ArrayList<>();
		for ( double[] xy: corners )
			ids.add( contour.addPoint( new ControlPoint2D( new Vector2D( xy[0], xy[1] ), contour, 2, 0.1, false, 0.01 ) ) );
		contour.addFace( ids );
		
		Set<String> sides = new HashSet<>();
		for ( Line2D line: QuadEdge2DContourUtil.getLines( contour ) )
			sides.add( line.getP1() + "-" + line.getP2() );
		Set<String> expected = new HashSet<>();
		for ( int i = 0; i < 4; i++ )
			expected.add( new Point2D.Double( corners[i][0], corners[i][1] ) + "-"
					+ new Point2D.Double( corners[( i + 1 ) % 4][0], corners[( i + 1 ) % 4][1] ) );
		assertEquals( expected, sides );
	}
}
