/*
 * Reads one rating curve from a DataInput, passing a file pointer and a byte array resource on to
 * the implementation.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.DataInput;
import java.io.IOException;

import nl.ixvodex.util.ByteArrayResource;
import nl.ixvodex.util.io.FilePointer;

public interface RatingCurveUnmarshaller {

    RatingCurve unmarshal(DataInput in, FilePointer filePointer, ByteArrayResource resource) throws IOException;
}
