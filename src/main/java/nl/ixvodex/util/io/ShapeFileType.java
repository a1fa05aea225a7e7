package nl.ixvodex.util.io;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.ShapeType;

/**
 * Shape file types with the integer ids used in shape files. The names of the constants start with POINT, POLYLINE, POLYGON, MULTIPOINT and MULTIPATCH.
 */
public enum ShapeFileType
{
/** null shape */
NULL_SHAPE(0, "Null Shape", null, 0),
/** point: x, y (2D)*/
POINT(1, "Point", ShapeType.POINT, 0),
/** polyline (multiple line segments): x[], y[] (2D) */
POLYLINE(3, "Polyline", ShapeType.LINE, Flags.MULTIPLE_POINTS | Flags.MULTIPLE_PARTS),
/** polygon (multiple ring polygon): ring[], x[][], y[][] (2D) */
POLYGON(5, "Polygon", ShapeType.POLYGON, Flags.MULTIPLE_POINTS | Flags.MULTIPLE_PARTS),
/** multipoint: x[], y[] (2D) */
MULTIPOINT(8, "Multipoint", ShapeType.POINT, Flags.MULTIPLE_POINTS),
/** pointZ: x, y (2D), z, m(optionally with a measurement value in the m field) */
POINT_Z(11, "PointZ", ShapeType.POINT, Flags.HAS_Z | Flags.HAS_M),
/** polyline with height: x[], y[] (2D), z[], m[](optionally with a measurement value in the m field) */
POLYLINE_Z(13, "PolylineZ", ShapeType.LINE, Flags.HAS_Z | Flags.HAS_M | Flags.MULTIPLE_PARTS | Flags.MULTIPLE_POINTS),
/** polygon with height: ring[], x[][], y[][] (2D), z[], m[](optionally with a measurement value in the m field) */
POLYGON_Z(15, "PolygonZ", ShapeType.POLYGON, Flags.HAS_Z | Flags.HAS_M | Flags.MULTIPLE_PARTS | Flags.MULTIPLE_POINTS),
/** multipoint with height: x[], y[] (2D), z[], m[](optionally with a measurement value in the m field) */
MULTIPOINT_Z(18, "MultiPointZ", ShapeType.POINT, Flags.HAS_Z | Flags.HAS_M | Flags.MULTIPLE_POINTS),
/** point with Meassure value: x, y (2D), m */
POINT_M(21, "PointM",ShapeType.POINT, Flags.HAS_M),
/** polyline with measure values: x[], y[] (2D), m[] */
POLYLINE_M(23, "PolylineM",ShapeType.LINE, Flags.HAS_M | Flags.MULTIPLE_PARTS | Flags.MULTIPLE_POINTS ),
/** polygon with measure value: ring[], x[][], y[][] (2D), m[] */
POLYGON_M(25, "PolygonM",ShapeType.POLYGON, Flags.HAS_M | Flags.MULTIPLE_PARTS | Flags.MULTIPLE_POINTS),
/** multipoint with measurement a value: x[], y[] (2D), m[] */
MULTIPOINT_M(28, "MultipointM", ShapeType.POINT, Flags.HAS_M | Flags.MULTIPLE_POINTS),
/** multipatch */
MULTIPATCH(31,"Multipatch", null, 0);


private final static ShapeFileType[] TYPES;
private final static Map<String, ShapeFileType> MAP;
static
{
	// Index all shape file types by name and by integer id
	final ShapeFileType[] allShapeFileTypes = ShapeFileType.class.getEnumConstants();
	// Sized by the highest id, MULTIPATCH = 31, so the array can be indexed directly by id; a
	// constant with a higher id would throw ArrayIndexOutOfBoundsException while the class
	// initializes. Unused ids stay null.
	TYPES = new ShapeFileType[31 + 1];
	MAP = new HashMap<>( allShapeFileTypes.length );
	for( final ShapeFileType s : allShapeFileTypes )
	{
		// Keyed on the display name such as "PolylineZ", not on the constant name, so
		// get("POLYLINE_Z") returns null.
		ShapeFileType.MAP.put( s.name, s );
		ShapeFileType.TYPES[s.intId] = s;
	}
}

private final int intId;
private final String name;
private final ShapeType shapeType;
private final boolean containingMultiplePoints;
private final boolean containingMultipleParts;
private final boolean containingZ;
private final boolean containingM;


/**
 * Bit flags that are OR-ed together in the constant declarations; each bit becomes one boolean
 * field in the constructor.
 */
interface Flags
{
	int MULTIPLE_POINTS = 1;
	int MULTIPLE_PARTS = 2;
	int HAS_Z = 4;
	int HAS_M = 8;
}

private ShapeFileType( final int id, final String name, final ShapeType shapeType, final int flags )
{
	this.intId = id;
	this.name = name;
	this.shapeType = shapeType;
	this.containingMultiplePoints = ( flags & Flags.MULTIPLE_POINTS ) != 0;
	this.containingMultipleParts = ( flags & Flags.MULTIPLE_PARTS ) != 0;
	this.containingZ = ( flags & Flags.HAS_Z ) != 0;
	this.containingM = ( flags & Flags.HAS_M ) != 0;
}

/**
 * Returns null for an unknown name; only a null name throws.
 */
public static ShapeFileType get( final String name )
{
	// Checking args
	if( name == null )
	{
		throw new NullPointerException( "argument name'" );
	}

	return ShapeFileType.MAP.get( name );
}

/**
 * Returns null for a negative id, an id above 31, or an id that no type uses, such as 2.
 */
public static ShapeFileType getByIntId( int intId )
{
	if( intId < 0 )
	{
		return null;
	}
	if( intId >= TYPES.length )
	{
		return null;
	}
	return TYPES[intId];
}

public int getIntId()
{
	return intId;
}

public String getName()
{
	return name;
}

public boolean isPoint()
{
	return shapeType == ShapeType.POINT;
}
public boolean isLine()
{
	return shapeType == ShapeType.LINE;
}
public boolean isPolygon()
{
	return shapeType == ShapeType.POLYGON;
}

public ShapeType getShapeType()
{
	return shapeType;
}

/**
 * @return true when this shape file type contains point coordinates.
 */
public boolean isContainingPoint()
{
	// Every type except NULL_SHAPE counts as containing points, including MULTIPATCH, whose
	// ShapeType is null.
	return this != ShapeFileType.NULL_SHAPE;
}

public boolean isContainingMultiplePoints()
{
	return containingMultiplePoints;
}
public boolean isContainingMultipleParts()
{
	return containingMultipleParts;
}
public boolean isContainingZ()
{
	return containingZ;
}

public boolean isContainingM()
{
	return containingM;
}

/**
 * Derives the byte sizes from the counts: 4 bytes per part offset and 8 bytes per coordinate.
 * Example: a POLYLINE_Z with 10 points, 2 parts and useM true has 8 part bytes and 10 * 4 * 8 =
 * 320 point bytes.
 */
public int getRecordSize(final int numberOfPoints, final int numberOfParts, boolean useM)
{
	final int numPartBytes = containingMultipleParts ? numberOfParts * 4 : 0;
	int coordinateCount = getCoordinateCount();
	if( useM && containingM ) ++coordinateCount;
	final int numPointBytes = numberOfPoints * coordinateCount * 8;
	return getRecordSize( numberOfPoints, numberOfParts, useM, numPartBytes, numPointBytes );
}

/**
 * Returns the record size in bytes.
 *
 * @param numPoints
 *            Number of points in the shape.
 * @param numParts
 *            Number of parts in the shape.
 * @param useM
 *             when true the m value is counted for types containing m values
 * @param partOffsetsByteSize
 *            Number of bytes for part offsets.
 * @param pointsByteSize
 *            Number of bytes for coordinates of points.
 * @return The size of the record in bytes.
 */
public int getRecordSize( final int numPoints, final int numParts, boolean useM, final int partOffsetsByteSize, final int pointsByteSize )
{
	// Both byte sizes must be even; passing 0 for a type without parts is allowed.
	if( numPoints < 0 )
	{
		throw new IllegalArgumentException( "numPoints < 0" );
	}
	if( numParts < 0 )
	{
		throw new IllegalArgumentException( "numParts < 0" );
	}
	if( !containingMultipleParts && numParts > 1 )
	{
		throw new IllegalArgumentException( "!containingMultipleParts && numParts > 1" );
	}
	if( partOffsetsByteSize % 2 != 0 )
	{
		throw new IllegalArgumentException( "partOffsetsByteSize % 2 != 0" );
	}
	if( pointsByteSize % 2 != 0 )
	{
		throw new IllegalArgumentException( "pointsByteSize % 2 != 0" );
	}

	// The part count and the point count are each one 4-byte int, present only for the types that
	// carry them.
	final int numPartBytes = containingMultipleParts ? 4 : 0;
	final int numPointBytes = containingMultiplePoints ? 4 : 0;
	int coordinateCount = getCoordinateCount();
	if( useM && containingM ) ++coordinateCount;
	// The extent is a minimum and a maximum for each coordinate, 8 bytes each. Continuing the
	// POLYLINE_Z example, this is 2 * 4 * 8 = 64, and the total is 4 + 4 + 4 + 8 + 64 + 320 = 404.
	final int extentBytes = containingMultiplePoints ? 2 * coordinateCount * 8 : 0;
	final int shapeTypeBytes = 4;

	return shapeTypeBytes + numPartBytes + numPointBytes + partOffsetsByteSize + extentBytes + pointsByteSize;
}


public int getCoordinateCount()
{
	// Z adds a third coordinate; M is added separately by callers only when useM is set.
	return containingZ ? 3 : 2 ;
}

@Override
public String toString()
{
	return name;
}}
