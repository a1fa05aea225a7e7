/*
 * Tests IndexMap, which copies source values to destination positions, optionally weighted and
 * with backup sources. The tests check that plain, joined, sorted, compressed and inverted maps
 * give the same numbers. They also check single-array maps used as masks, min and max copies that
 * skip backups, and maps from the area, bilinear and inverse-distance factories reading a masked
 * grid just as they read the unmasked grid.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import nl.ixvodex.util.coverage.AreaIndexMapFactory;
import nl.ixvodex.util.coverage.BilinearIndexMapFactory;
import nl.ixvodex.util.coverage.InverseDistanceIndexMapFactory;
import nl.ixvodex.util.coverage.PointsGeometry;
import nl.ixvodex.util.coverage.PolygonsGeometry;
import nl.ixvodex.util.coverage.QuadrilateralGridGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

import org.junit.Test;

public class IndexMapTest {
	private static final float NaN = Float.NaN;
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
	/**
	 * All sources are 10, so each destination shows its weight times 10.
	 */
	private static final float[] SOURCE = {10, 10, 10, 10, 10, 10};
	/**
	 * Weight 0.5 gives 5 and weight 0.25 gives 2.5.
	 */
	private static final float[] EXPECTED = {5, 5, 5, 2.5f};

	/**
	 * Sources 0, 1, 2 map to destinations 0, 1, 2 with equal weight and so form one compressed run.
	 */
	private static IndexMap map() {
		return new IndexMap(new int[]{0, 1, 2, 5}, new int[]{0, 1, 2, 3}, new double[]{.5, .5, .5, .25});
	}

	/**
	 * Sizes the result to the highest destination plus one and copies SOURCE through the map.
	 */
	private static float[] copy(final IndexMap map) {
		final float[] res = new float[map.getMaxDstIndex() + 1];
		map.copy(SOURCE, res);
		return res;
	}

	@Test
	public void weightedRemappingGivesTheSameValuesOnEveryPath() throws Exception {
		assertArrayEquals(EXPECTED, copy(map()), 0f);
		// The added entry has no weights and copies source 4 unchanged to destination 4, giving
		// 10.
		final IndexMap joined = IndexMap.join(new IndexMap[]{map(), new IndexMap(new int[]{4}, new int[]{4})});
		assertArrayEquals(new float[]{5, 5, 5, 2.5f, 10}, copy(joined), 0f);
		assertArrayEquals(EXPECTED, copy(map().getSortedByDestination()), 0f);

		// compressed source bytes, of which expand decodes only the mapped elements
		final byte[] raw = new byte[SOURCE.length * 4];
		// Stores the bit pattern of each float as 4 bytes, giving compress raw input.
		for (int i = 0; i < SOURCE.length; i++) BinaryUtils.putInt(raw, i * 4, Float.floatToIntBits(SOURCE[i]));
		final byte[] compressed = new byte[CompressUtils.getMaxCompressedSize(SOURCE.length, NumberType.FLOAT)];
		// Element size 4 matches the float size; the returned length bounds what expand may read.
		final int length = CompressUtils.compress(raw, 0, raw.length, compressed, 0, compressed.length, 4);
		final float[] expanded = new float[4];
		map().expand(compressed, 0, length, expanded, NumberType.FLOAT, NaN, NaN, Integer.MIN_VALUE);
		assertArrayEquals(EXPECTED, expanded, 0f);

		// the same indices as a mask: grid cells 0, 1, 2, 5 packed to positions 0..3
		final IndexMap mask = new IndexMap(new int[]{0, 1, 2, 5});
		// Source 5 is the fourth mask entry, so it packs to position 3; 4 is not in the mask and
		// gives -1.
		assertEquals(3, mask.toDstIndex(5));
		assertEquals(-1, mask.toDstIndex(4));
		assertEquals(2, mask.toSrcIndex(2));

		// the inverse spreads 4 values back onto the 6 sources; sources 3 and 4 keep their value
		final float[] grid = new float[6];
		Arrays.fill(grid, -1);
		// The inverse applies the same weights backwards, 10 * 0.5 = 5 and 10 * 0.25 = 2.5, and
		// writes only the sources the map names.
		map().getInverse().copy(new float[]{10, 10, 10, 10}, grid);
		assertArrayEquals(new float[]{5, 5, 5, -1, -1, 2.5f}, grid, 0f);
	}

	@Test
	public void weightsOfACompressedRunAreReadPerEntry() {
		final IndexMap map = map();
		// The weight of entry 2 comes from inside the run, and the total is 3 * 0.5 + 0.25 = 1.75.
		assertEquals(.5, map.getWeight(2), 0);
		assertEquals(1.75, map.getTotalWeight(), 0);
		// every destination has one source, so normalizing gives the source values back
		assertArrayEquals(new float[]{10, 10, 10, 10}, copy(map.getNormalized()), 0f);
	}

	@Test
	public void aClosingRunKeepsItsWeight() {
		final float[] source = new float[40];
		Arrays.fill(source, 10);
		// Destinations 15 and 16 each get one source at weight 1 and one at 0.75, so 10 + 7.5 =
		// 17.5; 14 and 17 get 10 only.
		final IndexMap map = new IndexMap(new int[]{36, 37, 38, 39, 15, 16}, new int[]{14, 15, 16, 17, 15, 16}, new double[]{1, 1, 1, 1, .75, .75});
		final float[] res = new float[18];
		map.copy(source, res);
		assertArrayEquals(new float[]{10, 17.5f, 17.5f, 10}, Arrays.copyOfRange(res, 14, 18), 0f);
	}

	@Test
	public void joinedMapsKeepTheirBackups() {
		// destination 0 reads source 0, or source 1 when it is missing; destination 1 likewise 2 or 1
		final IndexMap joined = IndexMap.join(new IndexMap[]{
				new IndexMap(new int[]{0, 1}, new int[]{0, 0}, null, new int[]{1, -1}),
				new IndexMap(new int[]{2, 1}, new int[]{1, 1}, null, new int[]{1, -1})});
		final float[] res = new float[2];
		// Source 0 is NaN, so destination 0 takes its backup 20. Source 2 is present, so
		// destination 1 takes 30 without its backup.
		joined.copy(new float[]{NaN, 20, 30}, res);
		assertArrayEquals(new float[]{20, 30}, res, 0f);
	}

	@Test
	public void joinLeavesTheBoundsOfAnEmptyMapOut() {
		// The empty map adds no entries, and the second map alone swaps the two values.
		final IndexMap joined = IndexMap.join(new IndexMap[]{new IndexMap(new int[0], new int[0]), new IndexMap(new int[]{0, 1}, new int[]{1, 0})});
		final float[] res = new float[2];
		joined.copy(new float[]{5, 6}, res);
		assertArrayEquals(new float[]{6, 5}, res, 0f);
	}

	@Test
	public void minAndMaxLeaveBackupsOut() {
		// targets at x 1 and 19 take their nearest source, with the next nearest as backup
		final PointsGeometry sources = new PointsGeometry(RD, new double[]{0, 10, 20}, new double[]{0, 0, 0}, 0);
		final PointsGeometry targets = new PointsGeometry(RD, new double[]{1, 19}, new double[]{0, 0}, 0);
		final IndexMap map = InverseDistanceIndexMapFactory.create(sources, targets, 1, 1, false, 50, RD, 2, 1, 1, 0);
		final float[] res = new float[2];
		// The max copy skips the backup: target 0's nearest source is NaN and stays NaN, while
		// target 1 reads 30.
		map.getCopyMax().copy(new float[]{NaN, 20, 30}, res);
		assertArrayEquals(new float[]{NaN, 30}, res, 0f);
		map.getCopyMin().copy(new float[]{NaN, 20, 30}, res);
		assertArrayEquals(new float[]{NaN, 30}, res, 0f);
		// no backup is left claimed on this thread
		map.copy(new float[]{10, 20, 30}, res);
		assertArrayEquals(new float[]{10, 30}, res, 0f);
	}

	@Test
	public void aMaskedGridReadsThroughAMapAsTheUnmaskedGrid() throws Exception {
		// 3 x 3 cells of 10 m; the south-east cell has no coordinates and so is masked out
		final QuadrilateralGridGeometry grid = new QuadrilateralGridGeometry(3, 3, RD,
				new double[]{5, 15, 25, 5, 15, 25, 5, 15, NaN}, new double[]{25, 25, 25, 15, 15, 15, 5, 5, NaN});
		final Floats unmasked = new Floats(new float[]{NaN, 2, 3, 4, 5, 6, 7, 8, NaN}, 1f);
		final Floats masked = new Floats(new float[]{NaN, 2, 3, 4, 5, 6, 7, 8}, 1f);
		// The masked grid holds only the eight cells the mask keeps, without the cell that has no
		// coordinates.
		masked.setMask(grid.getMask());
		// the second polygon and the fourth point lie outside the grid
		final PolygonsGeometry polygons = new PolygonsGeometry(new GeoMultiPoint[]{rectangle(10, 10, 30, 30), rectangle(100, 100, 110, 110), rectangle(0, 0, 20, 10)}, null);
		final PointsGeometry points = new PointsGeometry(RD, new double[]{10, 15, 20, 100, 4}, new double[]{20, 15, 20, 100, 26}, 0);
		// One map each from area averaging over polygons, from bilinear interpolation on a regular
		// grid and from inverse distance to points.
		for (final IndexMap map : new IndexMap[]{
				AreaIndexMapFactory.create(grid, polygons, AreaIndexMapFactory.Type.AVERAGE),
				BilinearIndexMapFactory.create(RegularGridGeometry.create(RD, RD.createXYZ(5, 25, 0), 10, 10, 3, 3), points),
				InverseDistanceIndexMapFactory.create(grid, points, 1, 1, false, 12, RD, 2, 1, 1, 0)}) {
			// Both arrays start at -1, so positions the map leaves unwritten must match as well.
			final float[] expected = new float[map.getMaxDstIndex() + 1];
			final float[] res = new float[expected.length];
			Arrays.fill(expected, -1);
			Arrays.fill(res, -1);
			unmasked.read(expected, map);
			masked.read(res, map);
			assertArrayEquals(map.toString(), expected, res, 0f);
		}
	}

	/**
	 * Four corners in order from the minimum corner around to the top left.
	 */
	private static GeoMultiPoint rectangle(final double minX, final double minY, final double maxX, final double maxY) {
		return GeoPointUtils.createGeoMultiPoint(RD, new double[]{minX, maxX, maxX, minX}, new double[]{minY, minY, maxY, maxY});
	}
}
