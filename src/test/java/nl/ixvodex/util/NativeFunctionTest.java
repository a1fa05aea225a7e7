package nl.ixvodex.util;

import static org.junit.Assert.fail;

import org.junit.Test;

public class NativeFunctionTest {
	@Test
	public void libraryIsBoundOnTheFirstCall() {
		// The Windows classes create theirs in static fields, also where the library is absent
		final NativeFunction function = new NativeFunction("ixvodex_absent_library", "absentFunction");
		try {
			// Only this call binds the library, so the call throws UnsatisfiedLinkError and the
			// constructor does not.
			function.invokeInt(1);
			fail();
		} catch (UnsatisfiedLinkError expected) {
		}
	}
}
