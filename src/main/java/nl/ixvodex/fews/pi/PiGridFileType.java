package nl.ixvodex.fews.pi;

/**
 * Kinds of grid files a PI map stack refers to.
 */
public enum PiGridFileType {
	/**
	 * ESRI ASCII grid, one file per time.
	 */
	ASCII,
	/**
	 * PCRaster CSF map, one file per time.
	 */
	PCRGRID,
	/**
	 * USGS band interleaved by line (.bil with a .hdr file), all times in one file.
	 */
	USGS
}
