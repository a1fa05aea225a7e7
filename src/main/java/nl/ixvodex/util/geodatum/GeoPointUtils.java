/*
 * Static helpers for points and coordinate arrays. They do midpoint and reflection arithmetic on
 * latitude, longitude and z, nearest-point search, polygon area, centroid and point-in-polygon
 * tests, and build multipoint objects sized to their point count. calculateHoleFlags marks a part
 * as a hole when its ring's signed shoelace sum is positive. It packs those marks into two ints
 * plus an int array, which the public isHole and containsHoles later read back. Distances are a
 * flat first-order approximation for the two WGS 1984 datums and euclidean otherwise. No state is
 * shared, so the methods may be called in any order.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IntArrayUtils;

@SuppressWarnings({"ConstantConditions", "unused"})
public final class GeoPointUtils {
	private GeoPointUtils() {
	}

	// Reflects point through originPoint: each coordinate becomes 2*origin - point, so origin
	// latitude 52 and point latitude 51 give 53. The result uses point's datum, not the origin's.
	public static GeoPoint mirror(GeoPoint originPoint, GeoPoint point) {
		final double lt = 2 * originPoint.getLatitude() - point.getLatitude();
		final double ln = 2 * originPoint.getLongitude() - point.getLongitude();
		final double h = 2 * originPoint.getZ() - point.getZ();
		return point.getType().createLatLongZ(lt, ln, h);
	}

	// Plain arithmetic mean of latitude, longitude and z, built in point1's datum; point2's datum
	// is ignored.
	public static GeoPoint center(GeoPoint point1, GeoPoint point2) {
		final double lt = (point1.getLatitude() + point2.getLatitude()) / 2;
		final double ln = (point1.getLongitude() + point2.getLongitude()) / 2;
		final double h = (point1.getZ() + point2.getZ()) / 2;
		return point1.getType().createLatLongZ(lt, ln, h);
	}

	public static GeoPoint center(GeoPoint point1, GeoPoint point2, GeoPoint point3, GeoPoint point4) {
		final double lt = (point1.getLatitude() + point2.getLatitude() + point3.getLatitude() + point4.getLatitude()) / 4;
		final double ln = (point1.getLongitude() + point2.getLongitude() + point3.getLongitude() + point4.getLongitude()) / 4;
		final double h = (point1.getZ() + point2.getZ() + point3.getZ() + point4.getZ()) / 4;
		return point1.getType().createLatLongZ(lt, ln, h);
	}

	/**
	 * Finds the closest point. Returns -1 if no point can be found
	 */
	public static int findClosest(final GeoPoint[] geoPoints, GeoPoint geoPoint) {
		// With an infinite radius the radius check can never reject, so -1 comes only from an
		// empty array or from distances that are all infinite or NaN.
		return findClosest(geoPoints, geoPoint, Double.POSITIVE_INFINITY);
	}

	/**
	 * Finds the closest point within the given search radius. Returns -1 if no point can be found
	 */
	public static int findClosest(final GeoPoint[] geoPoints, GeoPoint geoPoint, double searchRadius) {
		if (geoPoints.length == 0)
			return -1;
		// An element equal to geoPoint is returned at once, before any distance is computed.
		for (int i = 0; i < geoPoints.length; i++)
			if (geoPoints[i].equals(geoPoint))
				return i;

		double foundDistance = Double.POSITIVE_INFINITY;
		int res = -1;

		for (int i = 0; i < geoPoints.length; i++) {
			final double distance = geoPoint.metersTo(geoPoints[i]);
			// The strict comparison keeps the lowest index among equally distant points, and skips
			// NaN distances.
			if (distance < foundDistance) {
				foundDistance = distance;
				res = i;
			}
		}
		// foundDistance is still infinite when no distance was finite and below infinity.
		if (foundDistance == Double.POSITIVE_INFINITY)
			return -1;

		// The radius is inclusive: a point at exactly searchRadius is accepted.
		if (foundDistance > searchRadius)
			return -1;

		return res;
	}

	/**
	 * Finds the closest point within the given search radius. Returns -1 if no point can be found
	 */
	public static int findClosest(GeoDatum geoDatum, final double[] xs, final double[] ys, double x, double y, double searchRadius) {
		if (xs.length == 0)
			return -1;
		// An exact coordinate match short-circuits the search; ys must be at least as long as xs.
		for (int i = 0; i < xs.length; i++)
			if (xs[i] == x && ys[i] == y)
				return i;

		double foundDistance = Double.POSITIVE_INFINITY;
		int res = -1;

		for (int i = 0; i < xs.length; i++) {
			// The unit of the distance depends on geoDatum (see distanceMeters), so searchRadius
			// must be in the same unit.
			final double distance = distanceMeters(geoDatum, xs[i], ys[i], x, y);
			if (distance < foundDistance) {
				foundDistance = distance;
				res = i;
			}
		}

		if (foundDistance == Double.POSITIVE_INFINITY)
			return -1;

		if (foundDistance > searchRadius)
			return -1;

		return res;
	}

	public static double[] getXs(final GeoPoint[] points) {
		final double[] res = new double[points.length];
		for (int i = 0; i < res.length; i++)
			res[i] = points[i].getX();
		return res;
	}

	public static double[] getYs(final GeoPoint[] points) {
		final double[] res = new double[points.length];
		for (int i = 0; i < res.length; i++)
			res[i] = points[i].getY();
		return res;
	}

	public static double[] getZs(final GeoPoint[] points) {
		final double[] res = new double[points.length];
		for (int i = 0; i < res.length; i++)
			res[i] = points[i].getZ();
		return res;
	}

	// zs may be null, and then every z is 0; otherwise ys and zs must be at least as long as xs.
	public static GeoPoint[] createPoints(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double[] zs) {
		final GeoPoint[] res = new GeoPoint[xs.length];
		for (int i = 0; i < res.length; i++)
			res[i] = geoDatum.createXYZ(xs[i], ys[i], zs == null ? 0 : zs[i]);
		return res;
	}

	public static GeoPoint ensureGeoDatum(final GeoPoint geoPoint, final GeoDatum geoDatum) {
		// Datums are compared by reference; on a mismatch the point is rebuilt from its latitude,
		// longitude and z through geoDatum.createLatLongZ.
		return geoPoint.getType() == geoDatum ? geoPoint : geoDatum.createLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
	}

	/**
	 * @return true if rectangle1 intersects or touches rectangle2
	 */
	public static boolean intersects(double minX1, double maxX1, double minY1, double maxY1, double minX2, double maxX2, double minY2, double maxY2, boolean latLong) {
		// Plain rectangle overlap when not in lat/long
		if (!latLong)
			return minY1 <= maxY2 && minY2 <= maxY1 && minX1 <= maxX2 && minX2 <= maxX1;

		// A rectangle reaching beyond both -179.9 and 179.9 is treated as covering every
		// longitude, so only the y ranges must overlap.
		if ((minX1 < -179.9 && maxX1 > 179.9) || (minX2 < -179.9 && maxX2 > 179.9))
			return minY1 <= maxY2 && minY2 <= maxY1; // Globe wide shape in the x domain

		// Crosses date line in x domain yes or no?
		final boolean dateCrossing1 = maxX1 >= 180;
		final boolean dateCrossing2 = maxX2 >= 180;
		// When only one rectangle has maxX at or past 180, the other is shifted east by 360 if it
		// lies wholly west of the crossing one. For example, 170..190 against -175..-170 shifts
		// the second to 185..190, which overlaps.
		if (dateCrossing1 != dateCrossing2) {
			if (dateCrossing1) {
				if (maxX2 < minX1) {
					minX2 += 360;
					maxX2 += 360;
				}
			} else {
				if (maxX1 < minX2) {
					minX1 += 360;
					maxX1 += 360;
				}
			}
		}

		return minY1 <= maxY2 && minY2 <= maxY1 && minX1 <= maxX2 && minX2 <= maxX1;
	}

	/**
	 * Point in polygon test by counting edge crossings of a horizontal ray.
	 */
	public static boolean contains(double x, double y, double[] xs, double[] ys, int start, int length) {
		// A repeated closing vertex is dropped, so the wrap-around edge from the last vertex to
		// the first is not counted twice.
		final boolean closed = xs[start] == xs[start + length - 1] && ys[start] == ys[start + length - 1];
		if (closed)
			length--;

		// Fewer than three distinct vertices enclose no area.
		if (length <= 2)
			return false;

		int hits = 0;

		// The walk starts with the edge from the last vertex to the first, so open and closed
		// rings are treated alike.
		double lastX = xs[start + length - 1];
		double lastY = ys[start + length - 1];
		double curX, curY;

		// Walk the edges of the polygon
		for (int i = start, n = start + length; i < n; lastX = curX, lastY = curY) {
			curX = xs[i];
			curY = ys[i];
			i++;

			// Horizontal edges can never cross a horizontal ray.
			if (curY == lastY)
				continue;

			final double leftX;
			// The ray runs toward +x, so an edge lying wholly at or left of x cannot be hit; leftX
			// is the edge's smaller x.
			if (curX < lastX) {
				if (x >= lastX) {
					continue;
				}
				leftX = curX;
			} else {
				if (x >= curX) {
					continue;
				}
				leftX = lastX;
			}

			final double test1, test2;
			if (curY < lastY) {
				// The y range is half-open, [lower, upper), so a vertex shared by two edges is
				// counted for only one of them.
				if (y < curY || y >= lastY) {
					continue;
				}
				// A point left of both endpoints is certainly left of the edge, so the
				// intersection test is skipped.
				if (x < leftX) {
					hits++;
					continue;
				}
				test1 = x - curX;
				test2 = y - curY;
			} else {
				if (y < lastY || y >= curY) {
					continue;
				}
				if (x < leftX) {
					hits++;
					continue;
				}
				test1 = x - lastX;
				test2 = y - lastY;
			}

			// test2 / (lastY - curY) * (lastX - curX) is the edge's x offset at height y, measured
			// from its lower endpoint. Both branches give the same expression because the sign
			// flips cancel, and a hit means the point lies strictly left of the edge.
			if (test1 < (test2 / (lastY - curY) * (lastX - curX))) {
				hits++;
			}
		}

		// An odd number of crossings means the point is inside.
		return ((hits & 1) != 0);
	}

	// Returns the index of the part with the largest absolute shoelace area; ties keep the earlier
	// part. Part i runs from partOffSets[i] to the next offset, and the last part runs to
	// pointCount. With partCount 0 or 1 the result is 0 without any area being computed.
	public static int getLargestPart(final int[] partOffSets, final int partCount, final double[] xs, final double[] ys, final int pointCount) {
		if (partCount <= 1)
			return 0;
		int res = -1;
		double foundArea = Double.NEGATIVE_INFINITY;
		int partOffSet = partOffSets[0];
		for (int i = 0; i < partCount; i++) {
			final int nextOffSet = i == partCount - 1 ? pointCount : partOffSets[i + 1];
			final double area = getArea(xs, ys, partOffSet, nextOffSet - partOffSet);
			partOffSet = nextOffSet;
			if (area <= foundArea)
				continue;
			res = i;
			foundArea = area;
		}
		return res;
	}

	// Uses the shoelace centroid formula and closes the ring when the last vertex differs from the
	// first. For the unit square (0,0),(1,0),(1,1),(0,1), cx and cy both sum to 3 and the summed
	// area is 2, halved to 1, giving 3/6/1 = 0.5 for each coordinate. The two cross-product
	// factors in cx and cy are the same value written in two orders.
	public static GeoPoint getCentroid(final double[] xs, final double[] ys, final int pos, final int length, final double z, final GeoDatum geoDatum) {
		double area = 0;
		double previousX = xs[pos];
		double previousY = ys[pos];
		double cx = 0, cy = 0;

		for (int i = pos + 1, n = pos + length; i < n; i++) {
			final double x = xs[i];
			final double y = ys[i];
			cx += (previousX + x) * ((previousX * y) - (x * previousY));
			cy += (previousY + y) * ((y * previousX) - (previousY * x));
			area += previousX * y - x * previousY;
			previousX = x;
			previousY = y;
		}
		if (xs[pos] != xs[pos + length - 1] || ys[pos] != ys[pos + length - 1]) {
			final double x = xs[pos];
			final double y = ys[pos];
			cx += (previousX + x) * ((previousX * y) - (x * previousY));
			cy += (previousY + y) * ((y * previousX) - (previousY * x));
			area += previousX * y - x * previousY;
		}
		// For a zero signed area, such as collinear points, the fallback averages the entire xs
		// and ys arrays, not only the range from pos.
		if (area == 0)
			return geoDatum.createXYZ(DoubleArrayUtils.mean(xs), DoubleArrayUtils.mean(ys), z);
		// The area stays signed here, so ring orientation cancels in the division below.
		area /= 2;
		return geoDatum.createXYZ(cx / 6 / area, cy / 6 / area, z);
	}

	public static double getArea(final GeoMultiPoint multiPoint) {
		final int size = multiPoint.size();
		final double[] xs = new double[size];
		final double[] ys = new double[size];
		final byte[] buffer = new byte[multiPoint.getMinByteBufferSize()];
		multiPoint.readXYs(xs, ys, buffer);
		// A single-part shape needs no offsets and is measured as one ring.
		if (multiPoint.getPartCount() == 1)
			return getArea(xs, ys, 0, size);

		final int[] partOffsets = new int[multiPoint.getPartCount()];
		// validateHoles is given scratch arrays and partOffsets before readPartOffSets fills
		// partOffsets, and that order is kept here.
		multiPoint.validateHoles(buffer, new double[size], new double[size], partOffsets);
		multiPoint.readPartOffSets(partOffsets, buffer);

		double res = 0;
		for (int i = 0; i < partOffsets.length; i++) {
			final int partSize = i == partOffsets.length - 1 ? size - partOffsets[i] : partOffsets[i + 1] - partOffsets[i];
			final double area = getArea(xs, ys, partOffsets[i], partSize);
			// Part areas are absolute, so only the hole flag decides whether a part adds or
			// subtracts.
			if (multiPoint.isHole(i))
				res -= area;
			else
				res += area;
		}
		return res;
	}

	// Shoelace area of a ring starting at pos. The closing edge is added only when the first
	// vertex is not repeated at the end. The triangle (0,0),(2,0),(0,2) sums to 4, giving 2.
	// Math.abs makes the result independent of orientation, and zero or one point gives 0.
	public static double getArea(final double[] xs, final double[] ys, final int pos, final int length) {
		if (length <= 1)
			return 0.0;
		double previousX = xs[pos];
		double previousY = ys[pos];
		double area = 0;

		for (int i = pos + 1, n = pos + length; i < n; i++) {
			final double x = xs[i];
			final double y = ys[i];
			area += previousX * y - x * previousY;
			previousX = x;
			previousY = y;
		}
		if (xs[pos] != xs[pos + length - 1] || ys[pos] != ys[pos + length - 1])
			area += previousX * ys[pos] - xs[pos] * previousY;

		return Math.abs(0.5 * area);
	}

	public static GeoPoint[] toArray(final GeoMultiPoint multiPoint) {
		final int size = multiPoint.size();
		final GeoPoint[] res = new GeoPoint[size];

		final double[] xs = new double[size];
		final double[] ys = new double[size];
		final byte[] buffer = new byte[multiPoint.getMinByteBufferSize()];
		multiPoint.readXYs(xs, ys, buffer);
		final GeoDatum geoDatum = multiPoint.getGeoDatum();
		for (int i = 0; i < res.length; i++)
			res[i] = geoDatum.createXYZ(xs[i], ys[i], Double.NaN);
		return res;
	}

	public static GeoMultiPoint createGeoMultiPoint(GeoDatum geoDatum, final int size, final double[] xys, final int xysPos, final int xysLength, final int[] partOffsets) {
		// xys holds interleaved x,y pairs starting at xysPos. Sizes 0 to 4 with at most one part
		// get a class sized for that count; anything else becomes a LargeGeoMultiPoint with z NaN.
		// The i++ arguments are evaluated left to right, so the pairs are consumed in order.
		if (size <= 4 && partOffsets.length <= 1) {
			if (size == 0)
				return EmptyGeoMultiPoint.getInstance(geoDatum);
			int i = xysPos;
			if (size == 1)
				return new GeoSinglePoint(geoDatum, xys[i++], xys[i]);
			else if (size == 2)
				return new GeoDualPoint(geoDatum, xys[i++], xys[i++], xys[i++], xys[i]);
			else if (size == 3)
				return new GeoTriplePoint(geoDatum, xys[i++], xys[i++], xys[i++], xys[i++], xys[i++], xys[i]);
			return new GeoQuadPoint(geoDatum, xys[i++], xys[i++], xys[i++], xys[i++], xys[i++], xys[i++], xys[i++], xys[i]);
		}
		return new LargeGeoMultiPoint(geoDatum, size, xys, xysPos, xysLength, Double.NaN, partOffsets);
	}

	public static GeoMultiPoint createGeoMultiPoint(GeoDatum geoDatum, final double[] xs, final double[] ys) {
		return createGeoMultiPoint(geoDatum, xs, ys, xs.length);
	}

	public static GeoMultiPoint createGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, final int size) {
		// Above four points the arrays are resized to exactly size before building the large form.
		if (size > 4) {
			xs = DoubleArrayUtils.resize(xs, size);
			ys = DoubleArrayUtils.resize(ys, size);
			return new LargeGeoMultiPoint(geoDatum, xs, ys, Double.NaN);
		}

		if (size == 0)
			return EmptyGeoMultiPoint.getInstance(geoDatum);
		// The post-increment sits on ys, so each xs[i] and ys[i] pair reads the same index before
		// i advances.
		int i = 0;
		if (size == 1)
			return new GeoSinglePoint(geoDatum, xs[i], ys[i]);
		else if (size == 2)
			return new GeoDualPoint(geoDatum, xs[i], ys[i++], xs[i], ys[i]);
		else if (size == 3)
			return new GeoTriplePoint(geoDatum, xs[i], ys[i++], xs[i], ys[i++], xs[i], ys[i]);
		return new GeoQuadPoint(geoDatum, xs[i], ys[i++], xs[i], ys[i++], xs[i], ys[i++], xs[i], ys[i]);

	}

	// Parts 0 to 31 live in holeBits0 and parts 32 to 63 in holeBits32. A part p of 64 or more
	// lives in holeBits64[p/32 - 2] at bit p%32, so part 70 is bit 6 of word 0. The shared
	// EMPTY_ARRAY, compared by reference, means no part of 64 or more is a hole.
	public static boolean isHole(final int partIndex, final int holeBits0, final int holeBits32, final int[] holeBits64) {
		if (holeBits64 == null)
			throw new IllegalArgumentException("holeBits64 == null");
		if (partIndex < 32)
			return (holeBits0 & (1 << partIndex)) != 0;
		if (partIndex < 64)
			return (holeBits32 & (1 << (partIndex - 32))) != 0;
		if (holeBits64 == IntArrayUtils.EMPTY_ARRAY)
			return false;
		final int byteIndex = (partIndex / 32) - 2;
		return (holeBits64[byteIndex] & (1 << (partIndex % 32))) != 0;
	}

	public static boolean containsHoles(final int holeBits0, final int holeBits32, final int[] holeBits64) {
		if (holeBits64 == null)
			throw new IllegalArgumentException("holeBits64 == null");
		if (holeBits0 != 0)
			return true;
		if (holeBits32 != 0)
			return true;
		// This identity test holds because calculateHoleFlags replaces an all-zero extra array
		// with IntArrayUtils.EMPTY_ARRAY.
		return holeBits64 != IntArrayUtils.EMPTY_ARRAY;
	}

	public static int[][] calculateHoleFlags(final GeoMultiPoint geoMultiPoint, final byte[] byteBuffer, final double[] xsBuffer, final double[] ysBuffer, final int[] partBuffer) {
		final int partCount = geoMultiPoint.getPartCount();
		if (partCount <= 1)
			return new int[][]{{0, 0}, IntArrayUtils.EMPTY_ARRAY};

		final int size = geoMultiPoint.size();
		// Extra words cover parts from 64 on: partCount 70 needs 70/32 + 1 - 2 = 1 word, while
		// exactly 64 yields a zero-length array.
		final int[] holeBits64 = partCount < 64 ? IntArrayUtils.EMPTY_ARRAY : new int[partCount / 32 + (partCount % 32 == 0 ? 0 : 1) - 2];

		// The caller's buffers are overwritten. xsBuffer and ysBuffer must hold size values and
		// partBuffer must hold partCount offsets.
		geoMultiPoint.readXYs(xsBuffer, ysBuffer, byteBuffer);
		geoMultiPoint.readPartOffSets(partBuffer, byteBuffer);

		int startPos = 0;
		int holeBits0 = 0;
		int holeBits32 = 0;
		for (int i = 0; i < partCount; i++) {
			final int nextPos = i == partCount - 1 ? size : partBuffer[i + 1];
			final int length = nextPos - startPos;
			if (isHole(xsBuffer, ysBuffer, startPos, length))
				if (i < 32)
					holeBits0 |= (1 << i);
				else if (i < 64)
					holeBits32 |= (1 << (i - 32));
				else {
					final int byteIndex = (i / 32) - 2;
					holeBits64[byteIndex] |= (1 << (i % 32));
				}

			startPos = nextPos;
		}
		// All-zero or zero-length extra words collapse to the shared empty array that the public
		// isHole and containsHoles test by reference.
		if (IntArrayUtils.count(holeBits64, 0) == holeBits64.length)
			return new int[][]{{holeBits0, holeBits32}, IntArrayUtils.EMPTY_ARRAY};
		else
			return new int[][]{{holeBits0, holeBits32}, holeBits64};
	}

	// Seeding previous with the last distinct vertex includes the closing edge. A part is a hole
	// when the signed shoelace sum is positive, which is counter-clockwise when y grows upward.
	// Rings with fewer than three distinct vertices are never holes.
	private static boolean isHole(final double[] xs, final double[] ys, final int pos, int length) {
		if (length <= 2)
			return false;

		final int lastPos = pos + length - 1;
		final boolean closed = xs[pos] == xs[lastPos] && ys[pos] == ys[lastPos];
		if (closed)
			length--;

		if (length <= 2)
			return false;

		double previousX = xs[pos + length - 1];
		double previousY = ys[pos + length - 1];
		double area = 0;
		for (int i = pos, n = pos + length; i < n; i++) {
			final double x = xs[i];
			final double y = ys[i];
			area += previousX * y - x * previousY;
			previousX = x;
			previousY = y;
		}
		return area > 0;
	}

	public static boolean locationEquals(GeoPoint a, GeoPoint b, double distanceToleranceMeters) {
		final boolean aXyAvailable = a.isXYAvailable();
		final boolean bXyAvailable = b.isXYAvailable();
		// Two points both lacking XY count as equal; if only one has XY they differ, and the
		// tolerance is exclusive.
		if (!aXyAvailable && !bXyAvailable)
			return true;
		if (aXyAvailable && bXyAvailable)
			return a.metersTo(b) < distanceToleranceMeters;
		return false;
	}

	/**
	 * Calculates the distance in meters between two points.
	 * <p/>
	 * The calculation is a first order approximation, which should be sufficient for most geodetic applications, except for points at significantly different latitudes.
	 */
	public static double distanceMeters(double lat1, double long1, double lat2, double long2) {
		// Each degree of latitude difference is scaled by 60 * 1852.27. The longitude difference
		// is scaled the same way and shrunk by the cosine of phi, the mean latitude multiplied by
		// 0.017453. From (0,0) to (0,1) this gives x = 111136.2 and y = 0.
		final double y = 60.0 * (lat2 - lat1) * 1852.27;
		final double phi = (lat2 + lat1) * 0.017453 / 2;
		final double x = 60.0 * (long2 - long1) * 1852.27 * Math.cos(phi);

		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculates the distance between two points.
	 * <p/>
	 * For WGS 1984 coordinates (degrees or radians) this is a first order approximation in meters, otherwise the euclidean distance.
	 */
	public static double distanceMeters(GeoDatum geoDatum, double x1, double y1, double x2, double y2) {
		// Datums are compared by reference. x is passed as longitude and y as latitude, hence the
		// swapped argument order; the radian datum is converted to degrees first.
		if (geoDatum == GeoDatum.WGS_1984)
			return distanceMeters(y1, x1, y2, x2);
		if (geoDatum == GeoDatum.WGS_1984_RADIANS)
			return distanceMeters(Math.toDegrees(y1), Math.toDegrees(x1), Math.toDegrees(y2), Math.toDegrees(x2));
		return Math.hypot(x1 - x2, y1 - y2);
	}
}
