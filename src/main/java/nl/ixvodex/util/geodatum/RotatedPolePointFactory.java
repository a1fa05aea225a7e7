/*
 * Creates RotatedPolePoint instances from a back-center and serializes itself as one pole.
 * marshall writes a tag, a version, a north/south flag and the pole's latitude and longitude.
 * unmarshall reads them back in that order and derives the back-center from the pole. The type
 * must be set through setType, because create passes it to every point and it is neither stored in
 * the stream nor part of equality.
 */
package nl.ixvodex.util.geodatum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.TextUtils;

public class RotatedPolePointFactory implements ParameterizedGeoPointFactory {
    /**
     * Stays null until setType is called, so points created before then return null from getType.
     */
    private GeoDatum type = null;
    private final GeoPoint backCenter;
    private final GeoPoint rotatedNorthPole;
    private final GeoPoint rotatedSouthPole;

    public RotatedPolePointFactory(final GeoPoint backCenter, final GeoPoint rotatedNorthPole, final GeoPoint rotatedSouthPole) {
        this.backCenter = backCenter;
        this.rotatedNorthPole = rotatedNorthPole;
        this.rotatedSouthPole = rotatedSouthPole;
    }

    public void setType(final GeoDatum type) {
        this.type = type;
    }

    @Override public EditableGeoPoint create() {
        return new RotatedPolePoint(type, backCenter);
    }

    public GeoPoint getBackCenter() {return backCenter;}

    public GeoDatum getType() {return type;}

    public GeoPoint getRotatedNorthPole() {return rotatedNorthPole;}

    public GeoPoint getRotatedSouthPole() {return rotatedSouthPole;}

    @Override public void marshall(final DataOutput output) throws IOException {
        output.writeUTF("RPPF");
        output.writeUTF("1.0");
        // The flag tells unmarshall which pole follows. If both poles are null, pole is null and
        // getLatitude throws a NullPointerException.
        output.writeBoolean(rotatedNorthPole != null);
        // When both poles are set, only the north pole is written; backCenter and type are never
        // written.
        final GeoPoint pole = rotatedNorthPole != null ? rotatedNorthPole : rotatedSouthPole;
        output.writeDouble(pole.getLatitude());
        output.writeDouble(pole.getLongitude());
    }

    public static RotatedPolePointFactory unmarshall(final DataInput input) throws IOException {
        String tag = input.readUTF();
        // A wrong tag or version throws an IOException that includes the text actually read.
        if (!TextUtils.equals(tag, "RPPF")) throw new IOException("Tag RPPF missing " + tag);
        String version = input.readUTF();
        if (!TextUtils.equals(version, "1.0")) throw new IOException("Unsupported version " + version);
        // Reads must follow marshall's order exactly: flag, latitude, longitude.
        final boolean northPole = input.readBoolean();
        final double lat = input.readDouble();
        final double lon = input.readDouble();
        // backCenter is derived from the pole. A north pole at (39.25, -162) is the backCenter
        // itself. A south pole at (-30, 10) gives (30, 190), and the longitude is not wrapped.
        double backCenterLat = northPole ? lat : -lat;
        double backCenterLon = northPole ? lon : lon + 180;
        final Wgs1984Point point = new Wgs1984Point(lat, lon);
        // The single read point fills whichever pole field the flag selects, and the other field
        // is null.
        final GeoPoint rotatedNorthPole = northPole ? point : null;
        final GeoPoint rotatedSouthPole = northPole ? null : point;
        return new RotatedPolePointFactory(new Wgs1984Point(backCenterLat, backCenterLon), rotatedNorthPole, rotatedSouthPole);
    }

    /**
     * Only the poles are compared; two factories with the same pole are equal even if their types
     * or back-centers differ.
     */
    @Override public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RotatedPolePointFactory that = (RotatedPolePointFactory) o;

        if (rotatedNorthPole != null ? !rotatedNorthPole.equals(that.rotatedNorthPole) : that.rotatedNorthPole != null) return false;
        return rotatedSouthPole != null ? rotatedSouthPole.equals(that.rotatedSouthPole) : that.rotatedSouthPole == null;
    }

    @Override public int hashCode() {
        // Uses the same two fields as equals, with the usual 31 multiplier, so equal factories
        // hash alike.
        int result = rotatedNorthPole != null ? rotatedNorthPole.hashCode() : 0;
        result = 31 * result + (rotatedSouthPole != null ? rotatedSouthPole.hashCode() : 0);
        return result;
    }
}
