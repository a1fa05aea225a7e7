/*
 * Tests Floats grids that store values either as scaled integers, when given a resolution, or as
 * plain floats, when given NaN. The tests fill grids with one- and two-argument math functions and
 * check their values, minimum, maximum and NaN flag. They also marshall grids and unmarshal them
 * again, build a grid on the bytes of a resource, and read a grid through an IndexMap. Every check
 * reads cells through the values helper, and roundTrip sends a grid through a byte stream.
 */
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

	/**
	 * Reads all size() cells into a new array, so each test can compare a whole grid with one
	 * assertArrayEquals.
	 */
	private static float[] values(final Floats floats) throws Exception {
		final float[] res = new float[floats.size()];
		floats.read(res);
		return res;
	}

	/**
	 * Holds a marshalled grid of plain floats, whose header takes 14 bytes; the bytes can be deleted.
	 */
	private static final class Resource implements ByteArrayResource {
		/**
		 * Not final, so a test can set it to null after a grid has been built on these bytes.
		 */
		byte[] bytes;

		Resource(final float[] values) throws Exception {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			new Floats(values, NaN).marshall(new DataOutputStream(out));
			bytes = out.toByteArray();
		}

		@Override
		public byte[] getBytes() {
			return bytes;
		}

		@Override
		public byte[] getBytesNonBlocking() {
			return bytes;
		}
	}

	/**
	 * Marshalls to memory and unmarshals with null for both extra arguments; callers compare
	 * values, minimum and NaN flag, not object identity.
	 */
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
		// With resolution 0.5 every value is a whole multiple, for example 4.5 is 9 steps, so the
		// number type is an integer one.
		assertTrue(compressed.getNumberType().isInteger());
		assertFalse(plain.getNumberType().isInteger());
		// The NaN cell is left out of minimum and maximum, which leaves 1 and 4.5.
		assertEquals(1f, compressed.getMinValue(), 0f);
		assertEquals(4.5f, compressed.getMaxValue(), 0f);
		assertTrue(compressed.containsNaN());
		assertFalse(plain.containsNaN());

		final Floats sum = new Floats(4);
		// Each cell gets 2 added; the NaN cell stays NaN instead of turning into a number.
		sum.put(TwoArgFloatMathFunctions.ADD, 2f, compressed, null);
		assertArrayEquals(new float[]{3, NaN, 5, 6.5f}, values(sum), 0f);
		final Floats product = new Floats(4);
		// Cell by cell: 1 * 0.1 = 0.1, 3 * -7 = -21, 4.5 * 0.4 = 1.8; the 1e-6 tolerance absorbs
		// float rounding.
		product.put(TwoArgFloatMathFunctions.MULTIPLY, compressed, null, plain, null);
		assertArrayEquals(new float[]{0.1f, NaN, -21f, 1.8f}, values(product), 1e-6f);
		final Floats squares = new Floats(4);
		squares.put(OneArgFloatMathFunctions.SQR, plain, null);
		// The largest square comes from the negative cell: -7 squared is 49.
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
		// The clone starts with a's cells and is then overwritten with |a - 3|: 1, 2, 3, 4 become
		// 2, 1, 0, 1, so the minimum drops to 0.
		final Floats res = a.clone();
		res.put(TwoArgFloatMathFunctions.ABSOLUTE_DIFFERENCE, a, null, 3f);
		assertArrayEquals(new float[]{2, 1, 0, 1}, values(res), 0f);
		assertEquals(0f, res.getMinValue(), 0f);
	}

	@Test
	public void putOfAValueFillsTheMissingCellsToo() throws Exception {
		final Floats floats = new Floats(new float[]{5, NaN, 5}, 1f);
		// Putting one value writes the NaN cell too, so the grid no longer reports NaN.
		floats.put(5f);
		assertArrayEquals(new float[]{5, 5, 5}, values(floats), 0f);
		assertFalse(floats.containsNaN());
	}

	@Test
	public void resourceGridMarshallsItsCurrentValues() throws Exception {
		final Resource resource = new Resource(new float[]{1, 2, 3});
		// The grid reads its cells from the resource bytes just past the 14-byte header. Instant
		// compression is switched off before the edit, and the round trip then shows the edited
		// first cell (1 to 2) instead of the resource's bytes.
		final Floats edited = new Floats(resource, 14, resource.bytes.length - 14, 1, 3, Floats.NO_MISSINGS, NumberType.FLOAT, NaN, NaN, Integer.MIN_VALUE);
		edited.setInstantCompressionEnabled(false);
		edited.setValue(0, 2);
		assertArrayEquals(new float[]{2, 2, 3}, values(roundTrip(edited)), 0f);

		// bytes deleted from the resource are written as missing values
		final Resource missing = new Resource(new float[]{NaN, NaN});
		final Floats deleted = new Floats(missing, 14, missing.bytes.length - 14, NaN, NaN, Floats.ONLY_MISSINGS, NumberType.FLOAT, NaN, NaN, Integer.MIN_VALUE);
		// The bytes go after the grid was built; marshalling still yields two cells, both NaN.
		missing.bytes = null;
		assertArrayEquals(new float[]{NaN, NaN}, values(roundTrip(deleted)), 0f);
	}

	@Test
	public void gridWithoutInstantCompressionTakesMoreValues() throws Exception {
		final Floats floats = new Floats(2);
		// With instant compression off, a second putValues of three values replaces the first two,
		// and a put from a four-cell grid leaves four cells.
		floats.setInstantCompressionEnabled(false);
		floats.putValues(new float[]{1, 2}, 1, 2, Floats.NO_MISSINGS);
		floats.putValues(new float[]{1, 2, 3}, 1, 3, Floats.NO_MISSINGS);
		assertArrayEquals(new float[]{1, 2, 3}, values(floats), 0f);
		floats.put(OneArgFloatMathFunctions.SQR, new Floats(new float[]{1, 2, 3, 4}, 1f), null);
		assertArrayEquals(new float[]{1, 4, 9, 16}, values(floats), 0f);
	}

	@Test
	public void cellsAMapDoesNotReachAreMissing() throws Exception {
		final Floats grid = new Floats(new float[]{7, 8, 9}, 1f);
		// Destination i takes source 2 - i, reversing 7, 8, 9.
		assertArrayEquals(new float[]{9, 8, 7}, values(grid.create(new IndexMap(new int[]{2, 1, 0}))), 0f);
		// this map reaches destinations 0 and 2 only
		assertArrayEquals(new float[]{7, NaN, 8}, values(grid.create(new IndexMap(new int[]{0, 1}, new int[]{0, 2}))), 0f);
	}
}
