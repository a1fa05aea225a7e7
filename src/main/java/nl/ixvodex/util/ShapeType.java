package nl.ixvodex.util;

/**
 * Kind of geometry a shape describes, without its dimensions or file encoding.
 */
public enum ShapeType
{
	/** one or more separate points */
	POINT,
	/** one or more lines through a series of points */
	LINE,
	/** one or more closed rings */
	POLYGON
}
