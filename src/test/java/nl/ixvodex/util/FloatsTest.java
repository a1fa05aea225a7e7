package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class FloatsTest {
	private static final float NaN = Float.NaN;

	private static float[] values(final Floats floats) throws Exception {
		final float[] res = new float[floats.size()];
		floats.read(res);
		return res;
	}

	private static Floats roundTrip(final Floats floats) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		floats.marshall(new DataOutputStream(bytes));
		return Floats.unmarshal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, null);
	}

	@Test
	public void gridsComputeAndComeBackFromMarshalling() throws Exception {
		// a resolution stores scaled integers, NaN keeps plain floats
		final Floats compressed = new Floats(new float[]{1, NaN, 3, 4.5f}, 0.5f);
		final Floats plain = new Floats(new float[]{0.1f, 0.2f, -7f, 0.4f}, NaN);
		assertTrue(compressed.getNumberType().isInteger());
		assertFalse(plain.getNumberType().isInteger());
		assertEquals(1f, compressed.getMinValue(), 0f);
		assertEquals(4.5f, compressed.getMaxValue(), 0f);
		assertTrue(compressed.containsNaN());
		assertFalse(plain.containsNaN());

		final Floats sum = new Floats(4);
		sum.put(TwoArgFloatMathFunctions.ADD, 2f, compressed, null);
		assertArrayEquals(new float[]{3, NaN, 5, 6.5f}, values(sum), 0f);
		final Floats product = new Floats(4);
		product.put(TwoArgFloatMathFunctions.MULTIPLY, compressed, null, plain, null);
		assertArrayEquals(new float[]{0.1f, NaN, -21f, 1.8f}, values(product), 1e-6f);
		final Floats squares = new Floats(4);
		squares.put(OneArgFloatMathFunctions.SQR, plain, null);
		assertEquals(49f, squares.getMaxValue(), 1e-5f);

		for (final Floats floats : new Floats[]{sum, plain}) {
			final Floats read = roundTrip(floats);
			assertArrayEquals(values(floats), values(read), 0f);
			assertEquals(floats.getMinValue(), read.getMinValue(), 0f);
			assertEquals(floats.containsNaN(), read.containsNaN());
		}
	}

	@Test
	public void absoluteDifferenceOfCompressedGridIsTakenPerCell() throws Exception {
		final Floats a = new Floats(new float[]{1, 2, 3, 4}, 1f);
		final Floats res = a.clone();
		res.put(TwoArgFloatMathFunctions.ABSOLUTE_DIFFERENCE, a, null, 3f);
		assertArrayEquals(new float[]{2, 1, 0, 1}, values(res), 0f);
		assertEquals(0f, res.getMinValue(), 0f);
	}

	@Test
	public void putOfAValueFillsTheMissingCellsToo() throws Exception {
		final Floats floats = new Floats(new float[]{5, NaN, 5}, 1f);
		floats.put(5f);
		assertArrayEquals(new float[]{5, 5, 5}, values(floats), 0f);
		assertFalse(floats.containsNaN());
	}

	@Test
	public void cellsAMapDoesNotReachAreMissing() throws Exception {
		final Floats grid = new Floats(new float[]{7, 8, 9}, 1f);
		assertArrayEquals(new float[]{9, 8, 7}, values(grid.create(new IndexMap(new int[]{2, 1, 0}))), 0f);
		// this map reaches destinations 0 and 2 only
		assertArrayEquals(new float[]{7, NaN, 8}, values(grid.create(new IndexMap(new int[]{0, 1}, new int[]{0, 2}))), 0f);
	}
}
