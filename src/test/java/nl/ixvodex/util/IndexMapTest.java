package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IndexMapTest {
	private static final float NaN = Float.NaN;
	private static final float[] SOURCE = {10, 10, 10, 10, 10, 10};
	private static final float[] EXPECTED = {5, 5, 5, 2.5f};

	/**
	 * Sources 0, 1, 2 map to destinations 0, 1, 2 with equal weight and so form one compressed run.
	 */
	private static IndexMap map() {
		return new IndexMap(new int[]{0, 1, 2, 5}, new int[]{0, 1, 2, 3}, new double[]{.5, .5, .5, .25});
	}

	private static float[] copy(final IndexMap map) {
		final float[] res = new float[map.getMaxDstIndex() + 1];
		map.copy(SOURCE, res);
		return res;
	}

	@Test
	public void weightedRemappingGivesTheSameValuesOnEveryPath() throws Exception {
		assertArrayEquals(EXPECTED, copy(map()), 0f);
		final IndexMap joined = IndexMap.join(new IndexMap[]{map(), new IndexMap(new int[]{4}, new int[]{4})});
		assertArrayEquals(new float[]{5, 5, 5, 2.5f, 10}, copy(joined), 0f);
		assertArrayEquals(EXPECTED, copy(map().getSortedByDestination()), 0f);

		// compressed source bytes, of which expand decodes only the mapped elements
		final byte[] raw = new byte[SOURCE.length * 4];
		for (int i = 0; i < SOURCE.length; i++) BinaryUtils.putInt(raw, i * 4, Float.floatToIntBits(SOURCE[i]));
		final byte[] compressed = new byte[CompressUtils.getMaxCompressedSize(SOURCE.length, NumberType.FLOAT)];
		final int length = CompressUtils.compress(raw, 0, raw.length, compressed, 0, compressed.length, 4);
		final float[] expanded = new float[4];
		map().expand(compressed, 0, length, expanded, NumberType.FLOAT, NaN, NaN, Integer.MIN_VALUE);
		assertArrayEquals(EXPECTED, expanded, 0f);

		// the same indices as a mask: grid cells 0, 1, 2, 5 packed to positions 0..3
		final IndexMap mask = new IndexMap(new int[]{0, 1, 2, 5});
		assertEquals(3, mask.toDstIndex(5));
		assertEquals(-1, mask.toDstIndex(4));
		assertEquals(2, mask.toSrcIndex(2));

		// the inverse spreads 4 values back onto the 6 sources; sources 3 and 4 keep their value
		final float[] grid = new float[6];
		Arrays.fill(grid, -1);
		map().getInverse().copy(new float[]{10, 10, 10, 10}, grid);
		assertArrayEquals(new float[]{5, 5, 5, -1, -1, 2.5f}, grid, 0f);
	}

	@Test
	public void weightsOfACompressedRunAreReadPerEntry() {
		final IndexMap map = map();
		assertEquals(.5, map.getWeight(2), 0);
		assertEquals(1.75, map.getTotalWeight(), 0);
		// every destination has one source, so normalizing gives the source values back
		assertArrayEquals(new float[]{10, 10, 10, 10}, copy(map.getNormalized()), 0f);
	}
}
