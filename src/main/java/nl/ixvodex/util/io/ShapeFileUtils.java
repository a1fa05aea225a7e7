package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

import org.apache.log4j.Logger;

public final class ShapeFileUtils
{
private final static Logger log = Logger.getLogger( ShapeFileUtils.class );

private ShapeFileUtils()
{
}

public static void createLatLongFile( final File latLongShapeFile, GeoMultiPoints shapes, final ShapeFileType type, final File shapeFile ) throws IOException
{
	createLatLongFile( latLongShapeFile, shapes, type, shapeFile.getPath(), shapeFile.lastModified() );
}

public static void createLatLongFile(
	final File latLongShapeFile, GeoMultiPoints shapes, final ShapeFileType type,
	final String xyShapeFileName, final long lastModified ) throws IOException
{
	final GeoDatum geoDatum = shapes.getGeoDatum();
	final String geoDatumDescription = geoDatum.getName();

	// Convert shapes from their native geo datum to WGS 1984
	final GeoMultiPoints latLongShapes;
	try
	{
		// Any conversion failure is rethrown as an IOException that names the source file.
		latLongShapes = shapes.convert( GeoDatum.WGS_1984 );
	}
	catch( final Exception e )
	{
		throw new IOException( "Converting shape file from " + geoDatum + " to WGS 1984 failed: " + xyShapeFileName, e );
	}

	// Check whether coordinates indeed indicate specified geo datum
	if( latLongShapes.getMinX() < -181 ||
		latLongShapes.getMaxX() > 361 ||
		latLongShapes.getMinY() < -181 ||
		latLongShapes.getMaxY() > 181 )
	{
		// Invalid lat/long values for wgs84 conversion: wrong datum specified
		throw new IOException( "According to coordinates the specified geo datum is wrong " + geoDatum + ':' + xyShapeFileName );
	}
	// A NaN comparison is always false, so the range check above lets NaN through; this check
	// catches it.
	if( Double.isNaN( latLongShapes.getMinX() ))
	{
		throw new IOException( "According to coordinates the specified geo datum is wrong " + geoDatum + ':' + xyShapeFileName );
	}
	// For a metric datum, a result near or beyond the poles means the input was not in that datum.
	if( geoDatum.isUsingMeters() &&
		( latLongShapes.getMinY() <= -90 || latLongShapes.getMaxY() >= 90 ))
	{
		throw new IOException( "According to coordinates the specified geo datum is wrong " + geoDatum + ':' + xyShapeFileName );
	}

	// Write converted coordinates to shape file
	final boolean compress = type.isContainingMultiplePoints();
	GeoMultiPoints convertedShapes = latLongShapes;
	if( compress )
	{
		// Only multi-point types are compressed. The tolerance is in degrees, because the shapes
		// have already been converted to lat/long.
		convertedShapes = convertedShapes.compress( 8.999999999999999e-06 );
	}
	// Convert geo datum to bytes
	String latLongGeoDatumDescription = geoDatum == GeoDatum.WGS_1984 ? geoDatumDescription + " 2.0" : geoDatumDescription;
	final byte[] geoDatumDesecriptionBytes = latLongGeoDatumDescription.getBytes( "UTF-8" );
	try( final ShapeFileWriter latLongShapeFileWriter = new ShapeFileWriter( latLongShapeFile, type, false, compress, geoDatumDesecriptionBytes ))
	{
		latLongShapeFileWriter.write( convertedShapes );
	}

	// Give the lat/long file the time stamp of the source shape file
	final boolean successful = latLongShapeFile.setLastModified( lastModified );
	// The outcome is checked only when assertions are enabled; otherwise a failed timestamp update
	// goes unnoticed.
	assert successful;
}

/**
 * Reads required columns from DBF files and puts column value into supplied maps on column name key.
 *
 * @param wantedTextAttributeNames Attributes to be retrieved as text.
 * @param wantedNumberAttributeNames Attributes to be retrieved as number.
 * @param dBaseFileReader Must be set at the beginning of the first row.
 * @param rowCount Number of rows in the reader.
 * @param textColumnValues Map to put values of text attributes in 1 column a time.
 * @param numberColumnValues Map to put values of numeric attributes in 1 column a time.
 * @param context Simple object or collection describing the appropriate context, logged for missing attributes.
 * @throws IOException When reading the DBF file has an error.
 */
public static void readAttributes( Set<String> wantedTextAttributeNames,
								   Set<String> wantedNumberAttributeNames,
								   DBaseFileReader dBaseFileReader,
								   int rowCount,
								   Map<String, String[]> textColumnValues,
								   Map<String, double[]> numberColumnValues,
								   final Object context ) throws IOException
{
	// Check DBF file
	if( dBaseFileReader.getRows() != rowCount )
	{
		throw new IOException(
				"Number of records (" + dBaseFileReader.getRows() +
				") in dbf file differs from number of records (" + rowCount +
				") in shape file\n" +
				dBaseFileReader );
	}
	// Attribute values to be returned in map of column array

	// Create text column arrays
	final DBaseColumn[] textDBaseColumns = getAttributeColumns( wantedTextAttributeNames, dBaseFileReader, context );
	// The column arrays are in the iteration order of the set, so the same set must not change
	// between getAttributeColumns and putValues.
	final String[][] textColumns = new String[wantedTextAttributeNames.size()][];
	for( int i = 0; i < textColumns.length; i++ )
	{
		// A missing column gets a null array, is left out of the output map and is skipped while
		// reading.
		textColumns[i] = textDBaseColumns[i] != null ? new String[rowCount] : null;
	}
	putValues( wantedTextAttributeNames, textColumns, textColumnValues );
	// Create number column arrays
	final DBaseColumn[] numberDBaseColumns = getAttributeColumns( wantedNumberAttributeNames, dBaseFileReader, context );
	final double[][] numberColumns = new double[wantedNumberAttributeNames.size()][];
	for( int i = 0; i < numberColumns.length; i++ )
	{
		numberColumns[i] = numberDBaseColumns[i] != null ? new double[rowCount] : null;
	}
	putValues( wantedNumberAttributeNames, numberColumns, numberColumnValues );

	// Read database records. Read both text properties and number properties within the same row loop.
	final UniqueList<String> uniqueStrings = dBaseFileReader.isCompressed() ? null : new UniqueList<>( rowCount );
	for( int i = 0; i < rowCount; ++i )
	{
		// Advances one row; the reader must start before the first row, as the javadoc requires.
		dBaseFileReader.next();

		// Read text attributes
		for( int j = 0; j < textDBaseColumns.length; ++j )
		{
			final DBaseColumn dc = textDBaseColumns[j];
			if( dc == null )
			{
				continue;
			}
			final String value = dBaseFileReader.getString( dc );
			textColumns[j][i] = value != null && uniqueStrings != null ? uniqueStrings.addIfAbsent( value ) : value;
		}

		// Read number attributes
		for( int j = 0; j < numberDBaseColumns.length; ++j )
		{
			final DBaseColumn dc = numberDBaseColumns[j];
			if( dc == null )
			{
				continue;
			}
			numberColumns[j][i] = dBaseFileReader.getDouble( dc );
		}
	}
}

/**
 * Positions in columns match the iteration order of attributeNames; null entries are not put in
 * the map.
 */
private static void putValues( Set<String> attributeNames,
							   Object[] columns,
							   Map columnValues )
{
	int j = 0;
	for( String attributeName : attributeNames )
	{
		final Object columns4Attribute = columns[j++];
		if( columns4Attribute == null )
		{
			continue;
		}
		//noinspection unchecked
		columnValues.put( attributeName, columns4Attribute );
	}
}

private static DBaseColumn[] getAttributeColumns( final Set<String> attributeNames,
												  final DBaseFileReader dBaseFileReader,
												  final Object context )
{
	final DBaseColumn[] result = new DBaseColumn[attributeNames.size()];
	int i = 0;
	for( final String attributeName : attributeNames )
	{
		assert attributeName != null;
		// A missing column is only logged, not thrown, and its slot stays null.
		final DBaseColumn attributeColumn = dBaseFileReader.getColumn( attributeName );
		if( attributeColumn == null )
		{
			// Log a problem; column not found
			log.error( "Can not find column " + attributeName + " in " + dBaseFileReader + '\n' +
					   "specify another attribute name " + toString( context ) );
		}
		result[i++] = attributeColumn;
	}
	return result;
}

private static String toString( final Object context )
{
	if( context == null )
	{
		return "";
	}
	if( !( context instanceof Collection ))
	{
		return context.toString();
	}
	final Collection collection = (Collection)context;
	// A collection context is joined with one element per line.
	return TextUtils.join( collection.toArray(), '\n', '\0' );
}

public static void writeShapeFile( final File file, final ShapeFileType shapeFileType, final GeoMultiPoints shapes, final float[] values,
	final boolean skipEmptyShapes ) throws IOException
{
	// Delete existing file
	if( file.exists() && !file.delete() )
	{
		throw new IOException( "Can not delete " + file );
	}
	final File dbfFile = FileUtils.getFileWithOtherExtension( file, "dbf" );
	if( dbfFile.exists() && !dbfFile.delete() )
	{
		throw new IOException( "Can not delete " + dbfFile );
	}
	// The shx index file; its writer gets true for writing an index.
	File shxFile = FileUtils.getFileWithOtherExtension( file, "shx" );
	if( shxFile.exists() && !shxFile.delete() )
	{
		throw new IOException( "Can not delete " + shxFile );
	}

	// Get shapes
	final GeoMultiPoints wantedShapes = skipEmptyShapes ? shapes.removeEmpty() : shapes;

	// Write shp file
	try( ShapeFileWriter shpWriter = new ShapeFileWriter( file, shapeFileType, false, false, ByteArrayUtils.EMPTY_ARRAY ))
	{
		shpWriter.write( wantedShapes );
	}
	// Write shx file
	try( ShapeFileWriter shxWriter = new ShapeFileWriter( shxFile, shapeFileType, true, false, ByteArrayUtils.EMPTY_ARRAY ))
	{
		shxWriter.write( wantedShapes );
	}

	// Determine length and number of decimals of values
	int maxLengthWithoutDecimals = 1;
	int maxDecimals = 0;
	final char[] charBuffer = new char[30];
	for( final float value : values )
	{
		final String text = TextUtils.format( value, '.', 0, 18, charBuffer );
		final int decimals = TextUtils.getNumberOfDecimals( text, '.' );
		final int posIndex = text.indexOf( (int)'.' );
		final int lengthWithoutDecimals = posIndex == -1 ? text.length() : posIndex;
		if( decimals > maxDecimals )
		{
			maxDecimals = decimals;
		}
		if( lengthWithoutDecimals > maxLengthWithoutDecimals )
		{
			maxLengthWithoutDecimals = lengthWithoutDecimals;
		}
	}
	// Determine maximum length for value
	final int maxLength = maxDecimals == 0 ? maxLengthWithoutDecimals : maxLengthWithoutDecimals + 1 + maxDecimals;

	// Write dbf file
	try( final DBaseFileWriter dbfWriter = new DBaseFileWriter( dbfFile, DBaseUtils.DEFAULT_CHARSET, TimeZoneUtils.GMT ))
	{
		dbfWriter.setRows(wantedShapes.size());
		final DBaseColumn valueColumn = dbfWriter.addNumericColumn( "VALUE", maxLength, maxDecimals );
		dbfWriter.writeHeader();
		// Walks the original shapes, not wantedShapes, so that values stays aligned by index;
		// empty shapes are skipped exactly when removeEmpty dropped them, and the rows written
		// match setRows.
		for( int i = 0, n = shapes.size(); i < n; ++i )
		{
			if( !skipEmptyShapes || !shapes.get( i ).isEmpty() )
			{
				dbfWriter.setDouble( valueColumn, values[i] );
				dbfWriter.writeRow();
			}
		}
		dbfWriter.writeEndOfFileMark();
	}
}
}
