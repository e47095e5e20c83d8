package game.road;

import pelnetor.seed3D.math.Vector2;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.world.tiledLandscape.LandscapeLoader;
import pelnetor.tools.BinaryPropertyTable;

/**
 * Polyline road built from layout points, with arclength lookups. The values returned by pointAt,
 * directionAt, segmentNormal and interpolatePoint are shared scratch objects that the next call
 * overwrites.
 */
public final class Road extends LandscapeLoader
{
	/** Arclength of the whole road, x 65536. */
	public long								totalLength;
	
	/** Road points as consecutive x, y, z triples, x 65536. */
	public long[]							points;

	/** Distance from the starting point to the i-th point, corresponding with the points array index. */
	public long[]							distances;
	
	/** The width of the road. */
	public long								roadWidth;
	
	/** The width of the curbs on the side of road. */
	public long								sideWidth;
	
	public long								halfLength;

	private static Vector3			tmpPoint		= new Vector3();
	
	public Road(final BinaryPropertyTable layout, final BinaryPropertyTable trackProperties,
			boolean dup)
	{
		if(!dup)
		{
			loadLayout(layout);
		}
		loadDimensions(layout, trackProperties, dup);
	}
	
	private void loadDimensions(final BinaryPropertyTable layout,
			final BinaryPropertyTable trackProperties, boolean dup)
	{
		if(!dup)
		{
			// Widths are divided by 20 here; CarPhysics multiplies by 20 again when it compares
			// them with offsets.
			roadWidth = trackProperties.getLong("roadwidth") / 20L * 2L;
			sideWidth = trackProperties.getLong("sidewidth") / 20L;
		}
		buildRoad(layout, trackProperties, roadWidth, sideWidth, dup);
	}
	
	private Vector3						tmpDirection	= new Vector3();
	
	/** Last segment found by pointOnRoad. */
	private int								lastSegment			= 0;

	public final Vector3 pointAt(final int i)
	{
		tmpPoint.set(points[i * 3 + 0], points[i * 3 + 1], points[i * 3 + 2]);
		return tmpPoint;
	}
	
	public final long xAt(final int i)
	{
		return points[i * 3 + 0];
	}
	
	public final long yAt(final int i)
	{
		return points[i * 3 + 1];
	}
	
	public final long zAt(final int i)
	{
		return points[i * 3 + 2];
	}
	
	public final void buildRoad(final BinaryPropertyTable layout,
			final BinaryPropertyTable trackProperties, final long w,
			final long sw, boolean dup)
	{
		final int[] roadTable = layout.getIntArray("lines");
		// lines holds x, z pairs; every pair becomes an x, 0, z triple.
		points = new long[roadTable.length * 3 / 2];
		distances = new long[roadTable.length / 2];
		
		int index = 0;
		
		for(int i = 0; i < roadTable.length; i += 2)
		{
			points[index * 3 + 0] = ((roadTable[i + 0]) * 65536L);
			points[index * 3 + 1] = 0L;
			points[index * 3 + 2] = ((roadTable[i + 1]) * 65536L);
			if(index >= 1)
			{
				long segmentLength = new Vector3(pointAt(index - 1)).distanceTo(
						new Vector3(pointAt(index)));
				totalLength += segmentLength;
				distances[index] = totalLength;
			}
			index++;
		}
		
		Vector3 pF = new Vector3(pointAt(0));
		Vector3 pL = new Vector3(pointAt(points.length / 3 - 1));
		// The distance between the first and last point is subtracted from the total, so the last
		// point is expected to repeat the first and the closing length is not counted twice.
		totalLength -= pF.distanceTo(pL);
		
		halfLength = totalLength / 2;
		if(dup)
		{
			return;
		}
	}

	public final Vector3 directionAt(final int segm)
	{
		// The index wraps, so the last point's direction points toward point 0.
		int i2 = (segm + 1) % (points.length / 3);
		tmpDirection.set(pointAt(i2));
		tmpDirection.subtract(pointAt(segm));
		return tmpDirection;
	}
	
	public final Vector3 directionAtDistance(final long dist, final int start)
	{
		return directionAt(segmentIndex(dist, start));
	}
	
	/**
	 * Find the road segment index in a position measured in distance from the starting point, x 65536. The value
	 * returned is within the array.
	 * Start at a known segment index to optimize it.
	 */
	public final int segmentIndex(final long d, final int start)
	{
		// Adding totalLength before the modulo brings negative distances, down to -totalLength,
		// into range.
		long dist = (d + totalLength) % totalLength;
		int i = start;
		// The start index is clamped to 1 through count-2, so distances[i + 1] is always valid.
		if(points.length / 3 - 1 <= i)
		{
			i = points.length / 3 - 2;
		}
		if(i <= 0)
		{
			i = 1;
		}
		long di = distances[i];
		boolean moved = true;
		if(di > dist)
		{
			// Walks back while dist is more than 1.0 below the segment start. This tolerance means
			// the result can be one segment past the exact one.
			while(di - 65536L > dist)
			{
				i--;
				di -= distances[i + 1] - distances[i + 0];
			}
		}
		else
		{
			do
			{
				long segLength = distances[i + 1] - distances[i + 0];
				// The assignment sets the loop flag and tests it at the same time; the search
				// moves forward one segment at a time.
				if(moved = dist > di + segLength)
				{
					di += segLength;
					i++;
				}
			} while(moved);
		}
		return i;
	}

	/** Finds the point at a distance of "d" along the road arclength. */
	public final Vector3 pointAtDistance(final long d)
	{
		return pointOnRoad(d, lastSegment);
	}
	
	/** Finds the point at a distance of "d" along the road arclength. */
	public final Vector3 pointOnRoad(final long d, final int start)
	{
		try
		{
			final long dist = (d + totalLength) % totalLength;
			this.lastSegment = segmentIndex(dist, start);
			long segLength = distances[lastSegment + 1] - distances[lastSegment + 0];
			// alpha is the fraction through the segment in 16.16; a zero-length segment gives its
			// start point. Any other error makes the method return null.
			long alpha = segLength == 0 ? 0 : ((dist - distances[lastSegment]) << 16) / segLength;
			return interpolatePoint(lastSegment, alpha);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/** Returns the distance of the projection on the road axis from the starting point, x 65536. */
	public final long projectedDistance(final long X, final long Z, final int start)
	{
		int segment = nearestSegment(X, Z, start);
		long segX = xAt(segment + 1) - xAt(segment);
		long segY = zAt(segment + 1) - zAt(segment);
		
		scratchVecA.set(X - xAt(segment), Z - zAt(segment));
		
		long segLength = distances[segment + 1] - distances[segment];
		if(segLength == 0)
		{
			return distances[segment + 1];
		}
		// Reciprocals of the lengths stand in for division when normalising, so the dot product
		// stays within 16.16 range.
		long invSegLength = (65536L * 65536L) / segLength;
		long pointLength = scratchVecA.length();
		if(pointLength == 0L)
		{
			return distances[segment];
		}
		long invPointLength = (65536L * 65536L) / pointLength;
		long dot = ((((segX * invSegLength) >> 16) * ((scratchVecA.x * invPointLength) >> 16)) >> 16)
				+ ((((segY * invSegLength) >> 16) * ((scratchVecA.y * invPointLength) >> 16)) >> 16);
		
		long distDiff = (dot * pointLength) >> 16;
		// The result is wrapped into the range 0 to totalLength.
		distDiff = ((distances[segment] + distDiff + totalLength) % totalLength);
		return distDiff;
	}
	
	private static Vector2			scratchVecA	= new Vector2();
	
	private Vector2					scratchDir	= new Vector2();
	
	private static Vector2			scratchVecB	= new Vector2();
	
	private static Vector3			scratchPoint	= new Vector3();
	
	private static Vector2			scratchSegA	= new Vector2();
	
	private static Vector2			scratchSegB	= new Vector2();
	
	/**
	 * Finds the unit normal of the road segment at a distance of "d" along the road arclength.
	 */
	public final Vector2 segmentNormal(final long d, final int start)
	{
		int segment = segmentIndex(d, start);
		int i2 = segment + 1;
		if(i2 >= points.length / 3)
		{
			i2 = 0;
		}
		scratchDir.set(xAt(i2) - xAt(segment), zAt(i2) - zAt(segment));
		scratchDir.set(scratchDir.perpendicular());
		scratchDir.normalize();
		return scratchDir;
	}
	
	/** Finds the point at a distance of "d" along the road arclength, with laterally measured offset, x 65536. */
	public final Vector3 pointWithLateralOffset(final long d, final long offset,
			final int start)
	{
		Vector2 normal = segmentNormal(d, start);
		Vector3 p = pointOnRoad(d, start);
		normal.scale(offset * 20L);
		p.x += normal.x;
		p.z += normal.y;
		return p;
	}

	/**
	 * Find a road segment that is close to (X,Z) coords provided. The "start" parameter helps the searching algorithm by
	 * providing an estimate. The returned value is a segment index.
	 */
	private int nearestSegment(final long X, final long Z, int start)
	{
		long deltaD = (distances[start + 1] - distances[start]) / 2L;
		scratchVecB.set((xAt(start + 1) + xAt(start)) / 2L - X,
				(zAt(start + 1) + zAt(start)) / 2L - Z);
		long segMidLength = scratchVecB.length();
		// If the point is far from the hinted segment's midpoint (more than half its length plus
		// 2000.0), every segment is scanned.
		if(segMidLength > deltaD + 125 * 1024L * 1024L)
		{
			return findSegment(X, Z);
		}
		
		final int first = start;
		
		long minD = pointSegmentDistance(X, Z, xAt(first), zAt(first), xAt(first + 1), zAt(first + 1));
		
		try
		{
			int i = first + 1;
			boolean decrDone;
			do
			{
				// The forward and backward walks wrap around and stop at the first segment that is
				// not closer; an index error just keeps the best segment found so far.
				if(i >= points.length / 3 - 1)
				{
					i = 0;
				}
				long d = pointSegmentDistance(X, Z, xAt(i), zAt(i), xAt(i + 1), zAt(i + 1));
				if(decrDone = d < minD)
				{
					minD = d;
					start = i;
					i++;
				}
			} while(decrDone);
			
			i = first - 1;
			
			do
			{
				if(i < 0)
				{
					i = points.length / 3 - 2;
				}
				long d = pointSegmentDistance(X, Z, xAt(i), zAt(i), xAt(i + 1), zAt(i + 1));
				if(decrDone = d < minD)
				{
					minD = d;
					start = i;
					i--;
				}
			} while(decrDone);
		}
		catch(Exception e)
		{
			
		}
		return start;
	}
	
	/** Finds the signed lateral distance from the nearest road segment, x 65536. */
	public final long nearestDistance(final long X, final long Z, final int start)
	{
		int segment = nearestSegment(X, Z, start);
		return signedSegmentDistance(X, Z, xAt(segment), zAt(segment), xAt(segment + 1),
				zAt(segment + 1));
	}
	
	/** Finds the signed distance from the i-th segment, measured laterally, x 65536. */
	public final long segmentDistance(final long X, final long Z, final int i)
	{
		return signedSegmentDistance(X, Z, xAt(i + 0), zAt(i + 0), xAt(i + 1), zAt(i + 1));
	}
	
	/** Finds the segment closest to the given point by checking all segments; -1 if none is close. */
	private int findSegment(final long X, final long Z)
	{
		int bestSegment = -1;
		// 200000.0 in 16.16; the same sentinel that pointSegmentDistance returns for points beyond
		// the segment ends. Such a segment is measured by its distance to its start point, so a
		// point outside a corner takes the segment that starts at the corner.
		long bestDistance = 13421772800L;
		for(int i = 0; i < points.length / 3 - 1; i++)
		{
			long dist = pointSegmentDistance(X, Z, xAt(i), zAt(i), xAt(i + 1), zAt(i + 1));
			if(dist == 13421772800L)
			{
				scratchVecB.set(xAt(i) - X, zAt(i) - Z);
				dist = scratchVecB.length();
			}
			if(dist < bestDistance)
			{
				bestDistance = dist;
				bestSegment = i;
			}
		}
		return bestSegment;
	}

	/** Calculates a point inside i-th segment using the alpha value (0 for start point, 1 for end point). */
	private Vector3 interpolatePoint(final int i, final long alpha)
	{
		scratchPoint.x = (xAt(i) + (((((xAt(i + 1) - xAt(i)) * alpha)) >> 16)));
		scratchPoint.y = (yAt(i) + (((((yAt(i + 1) - yAt(i)) * alpha)) >> 16)));
		scratchPoint.z = (zAt(i) + (((((zAt(i + 1) - zAt(i)) * alpha)) >> 16)));
		return scratchPoint;
	}
	
	/** Returns the distance of a point to a segment, x 65536; a large value if the point is beside the segment ends. */
	public final long pointSegmentDistance(final long px, final long pz, final long x1,
			final long z1, final long x2, final long z2)
	{
		long along;
		scratchSegA.set(x2-x1, z2-z1);
		scratchSegB.set(px-x1, pz-z1);
		long length = scratchSegA.length();
		scratchSegA.normalize();
		if((along = scratchSegA.dot(scratchSegB)) < 0L)
		{
			return 13421772800L;
		}
		else if(along > length)
		{
			return 13421772800L;
		}
		return Math.abs(signedSegmentDistance(px, pz, x1, z1, x2, z2));
	}
	
	/** Returns the signed distance of a point to a segment line, x 65536. */
	public final long signedSegmentDistance(final long px, final long pz, final long x1,
			final long z1, final long x2, final long z2)
	{
		scratchSegA.set(x2-x1, z2-z1);
		scratchSegB.set(px-x1, pz-z1);
		scratchSegA.normalize();
		// After normalising the segment, the cross product is the perpendicular distance; it is
		// negated so the sign matches the road's side convention.
		long d1 = scratchSegA.cross(scratchSegB);
		return -d1;
	}
}
