/*
 * Checks the byte and string lookups of Flag, FlagSource and CellMethod. Each constant must be
 * found again from its own code, unknown codes give null, and a few conversions and names are
 * pinned to fixed values.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FlagTest {
	@Test
	public void codesEnumsAndNames() {
		for (final Flag flag : Flag.values()) assertSame(flag, Flag.get(flag.toByte()));
		// No flag uses code 13, so the lookup returns null.
		assertNull(Flag.get((byte) 13));
		assertSame(Flag.CORRECTED_UNRELIABLE, Flag.get((byte) 4).toMissing());
		assertSame(Flag.COMPLETED_DOUBTFUL, Flag.ORIGINAL_DOUBTFUL.toSource(Flag.Source.COMPLETED));
		assertEquals("original missing", Flag.ORIGINAL_MISSING.getName());
		assertEquals("Missing", Flag.ORIGINAL_MISSING.getLocaleName());

		for (final FlagSource source : FlagSource.values()) assertSame(source, FlagSource.get(source.toByte()));
		assertSame(FlagSource.RATE_OF_RISE, FlagSource.get("ROR"));
		// A null string gives NONE rather than null.
		assertSame(FlagSource.NONE, FlagSource.get((String) null));

		assertSame(CellMethod.MID_RANGE, CellMethod.get("mid_range"));
		assertEquals("variance", CellMethod.VARIANCE.getId());
		assertNull(CellMethod.NONE.getId());
	}
}
