/*
 * Checks CsfRasterFile against raw file bytes in both directions: one test builds a map byte by
 * byte and reads it through the class, and the other writes cells through the class and then
 * inspects the bytes on disk. In both, the cells follow a 256-byte header, and missing cells come
 * out with every bit set.
 */
package nl.ixvodex.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsfRasterFileTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bigEndianInt2MapIsReadAsReal8WithMissingValues() throws Exception {
		// 256 header bytes and then three 2-byte cells, all big-endian.
		final ByteBuffer bytes = ByteBuffer.allocate(256 + 3 * 2).order(ByteOrder.BIG_ENDIAN);
		bytes.put("RUU CROSS SYSTEM MAP FORMAT".getBytes(StandardCharsets.US_ASCII));
		bytes.putShort(32, (short) 2).putShort(38, (short) 1).putShort(44, (short) 1).putInt(46, 1);
		bytes.putShort(64, (short) 242).putShort(66, (short) 0x15); // ordinal, INT2
		bytes.putDouble(84, 10).putDouble(92, 20).putInt(100, 1).putInt(104, 3).putDouble(108, 2).putDouble(116, 2);
		// The three cells are -5, the smallest short and 300; the test expects the smallest short
		// back as missing.
		bytes.putShort(256, (short) -5).putShort(258, Short.MIN_VALUE).putShort(260, (short) 300);
		final File file = tmp.newFile("int2.map");
		Files.write(file.toPath(), bytes.array());

		final CsfRasterFile map = new CsfRasterFile(file, 1);
		try {
			assertEquals(242, map.getValueScale());
			assertEquals(3, map.getNrCols());
			assertEquals(20, map.getYUL(), 0);
			map.useAs(219);
			final double[] cells = new double[3];
			map.getSomeCells(0, 3, cells);
			assertEquals(-5, cells[0], 0);
			// The smallest short comes back as a double whose 64 raw bits are all ones, which is a
			// NaN, so it is checked by its bits, since any NaN would pass a value comparison.
			assertEquals(-1L, Double.doubleToRawLongBits(cells[1]));
			assertEquals(300, cells[2], 0);
		} finally {
			map.close();
		}
	}

	@Test
	public void writtenCellsGetAllOnesMissingValueAndMinMax() throws Exception {
		final File file = tmp.newFile("real4.map");
		final CsfRasterFile map = new CsfRasterFile(file, 1, 3, 90, 235, 1, 0, 10, 0, 5);
		// Only cells 1 and 2 are written; cell 0 never is, and the NaN in cell 1 is stored as
		// missing.
		map.setSomeCells(1, 2, new float[]{Float.NaN, 7});
		map.close();
		final ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 256 header bytes plus three 4-byte floats make 268, read little-endian.
		assertEquals(256 + 3 * 4, bytes.capacity());
		// the unwritten first cell and the NaN cell are missing
		assertEquals(-1, bytes.getInt(256));
		assertEquals(-1, bytes.getInt(260));
		assertEquals(7f, bytes.getFloat(264), 0);
		// 7 is the only non-missing cell written, so both header floats hold it.
		assertEquals(7f, bytes.getFloat(68), 0);
		assertEquals(7f, bytes.getFloat(76), 0);
		assertTrue(new String(bytes.array(), 0, 27, StandardCharsets.US_ASCII).startsWith("RUU CROSS"));
	}
}
