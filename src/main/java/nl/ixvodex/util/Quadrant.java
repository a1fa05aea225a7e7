package nl.ixvodex.util;

/**
 * The four quadrants around a point. dx is positive to the east and dy positive to the north.
 * Together they partition the plane: a point on an axis belongs to exactly one quadrant, the
 * point itself to NORTH_EAST.
 */
public enum Quadrant {
	NORTH_EAST(true, true),
	NORTH_WEST(true, false),
	SOUTH_WEST(false, false),
	SOUTH_EAST(false, true);

	private final boolean north;
	private final boolean east;

	Quadrant(final boolean north, final boolean east) {
		this.north = north;
		this.east = east;
	}

	public boolean isNorth() {
		return north;
	}

	public boolean isSouth() {
		return !north;
	}

	public boolean isEast() {
		return east;
	}

	public boolean isWest() {
		return !east;
	}

	/**
	 * True when the offset (dx, dy) from the centre lies in this quadrant. North and east include
	 * the axis, south and west do not.
	 */
	public boolean contains(final double dx, final double dy) {
		// dx or dy of exactly 0 counts as east or north. A NaN makes both comparisons false, so it
		// lands in SOUTH_WEST.
		return (dy >= 0) == north && (dx >= 0) == east;
	}
}
