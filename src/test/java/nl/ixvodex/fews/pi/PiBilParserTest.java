/*
 * Reads a band-sequential .bil of unsigned bytes with its .hdr beside it under the same base name,
 * and checks that each band becomes its own series carrying the band number as ensemble member
 * index.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PiBilParserTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bandSequentialUnsignedBytesAreOneMemberPerBand() throws Exception {
		Files.write(tmp.newFile("g.hdr").toPath(), ("byteorder I\nlayout BSQ\nnrows 1\nncols 2\nnbands 2\nnbits 8\n"
				+ "ulxmap 10\nulymap 20\nxdim 2\nydim 2\nnodata 255\n").getBytes(StandardCharsets.US_ASCII));
		final File bil = tmp.newFile("g.bil");
		// Band 0 holds 200 and 255, and band 1 holds 1 and 2; 255 is the header's nodata.
		Files.write(bil.toPath(), new byte[]{(byte) 200, (byte) 255, 1, 2});

		final SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
		FileUtils.parse(bil, new PiBilParser(), handler);
		final TimeSeriesArrays arrays = handler.getTimeSeriesArrays();
		assertEquals(2, arrays.size());
		assertEquals(1, ((DefaultTimeSeriesHeader) arrays.get(1).getHeader()).getEnsembleMemberIndex());
		// The x of the first cell equals ulxmap, 10.
		assertEquals(10, arrays.get(0).getCoverage(0).getGeometry().getX(0), 0);
		final float[] values = new float[2];
		arrays.get(0).getCoverage(0).read(values);
		// 200 stays 200, so the bytes are read unsigned, and the nodata 255 becomes NaN.
		assertArrayEquals(new float[]{200, Float.NaN}, values, 0);
		arrays.get(1).getCoverage(0).read(values);
		assertArrayEquals(new float[]{1, 2}, values, 0);
	}
}
