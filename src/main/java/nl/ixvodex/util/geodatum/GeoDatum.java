/*
 * Registry of geodetic datums. Each GeoDatum pairs a name with a GeoPointFactory that creates
 * points of that datum, plus optional WKT, proj4 and EPSG data. The fixed constants are put into
 * MAP by name in the static block, and registerMetricGeoDatum adds more. UTM, rotated cartesian,
 * rotated pole and geostationary datums are built on first request and cached in concurrent maps
 * with putIfAbsent, so concurrent callers get the same instance. marshall writes the name followed
 * by any factory parameters. unmarshall first resolves the name through get and otherwise uses a
 * per-name unmarshaller to rebuild a rotated pole datum.
 */
package nl.ixvodex.util.geodatum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nl.ixvodex.util.AdapterFactory;
import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TripleKey;

public final class GeoDatum {
    // All kinds of static geoDatum
    public static final Comparator<GeoDatum> NAME_COMPARATOR = new Comparator<GeoDatum>() {
        // Case-sensitive ordering by name using String.compareTo; getAll sorts with it.
        public int compare(final GeoDatum o1, final GeoDatum o2) {
            return o1.name.compareTo(o2.name);
        }
    };
    public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984", Wgs1984Point.getFactory(), false,
            "GEOGCS[\"WGS 84\",\n" +
                    "DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],\n" +
                    "PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],\n" +
                    "UNIT[\"degree\",0.01745329251994328,AUTHORITY[\"EPSG\",\"9122\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"4326\"]]",
            "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs", 4326);
    /**
     * Datums without WKT or proj4 data pass null for both and Integer.MIN_VALUE as epsgCode, which
     * getEpsgCode returns unchanged.
     */
    public static final GeoDatum WGS_1984_RADIANS = new GeoDatum("WGS 1984 Radians", Wgs1984RadiansPoint.getFactory(), false, null, null, Integer.MIN_VALUE);
    public static final GeoDatum ORDINANCE_SURVEY_GREAT_BRITAIN_1936 = new GeoDatum("Ordnance Survey Great Britain 1936", Osgb1936Point.getFactory(), true,
            "PROJCS[\"OSGB 1936 / British National Grid\",\n" +
                    "GEOGCS[\"OSGB 1936\",\n" +
                    "DATUM[\"OSGB_1936\",\n" +
                    "SPHEROID[\"Airy 1830\",6377563.396,299.3249646,\n" +
                    "AUTHORITY[\"EPSG\",\"7001\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"6277\"]],\n" +
                    "PRIMEM[\"Greenwich\",0,\n" +
                    "AUTHORITY[\"EPSG\",\"8901\"]],\n" +
                    "UNIT[\"degree\",0.01745329251994328,\n" +
                    "AUTHORITY[\"EPSG\",\"9122\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"4277\"]],\n" +
                    "UNIT[\"metre\",1,\n" +
                    "AUTHORITY[\"EPSG\",\"9001\"]],\n" +
                    "PROJECTION[\"Transverse_Mercator\"],\n" +
                    "PARAMETER[\"latitude_of_origin\",49],\n" +
                    "PARAMETER[\"central_meridian\",-2],\n" +
                    "PARAMETER[\"scale_factor\",0.9996012717],\n" +
                    "PARAMETER[\"false_easting\",400000],\n" +
                    "PARAMETER[\"false_northing\",-100000],\n" +
                    "AUTHORITY[\"EPSG\",\"27700\"],\n" +
                    "AXIS[\"Easting\",EAST],\n" +
                    "AXIS[\"Northing\",NORTH]]",
            "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +ellps=airy +datum=OSGB36 +units=m +no_defs", 27700);
    /**
     * The third argument, usingMeters, is true for these projected datums and false for angular
     * ones such as WGS_1984.
     */
    public static final GeoDatum GAUSS_KRUEGER_MERIDIAN2 = new GeoDatum("Gauss Krueger Meridian2", GK2Point.getFactory(), true, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_MERIDIAN3 = new GeoDatum("Gauss Krueger Meridian3", GK3Point.getFactory(), true, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_AUSTRIA_M34 = new GeoDatum("Gauss Krueger Austria M34", M34Point.getFactory(), true, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_AUSTRIA_M31 = new GeoDatum("Gauss Krueger Austria M31", M31Point.getFactory(), true, null, null, Integer.MIN_VALUE);
    public static final GeoDatum RIJKS_DRIEHOEKSTELSEL = new GeoDatum("Rijks Driehoekstelsel", RDPoint.getFactory(), true,
            "PROJCS[\"Amersfoort / RD New\",\n" +
                    "GEOGCS[\"Amersfoort\",\n" +
                    "DATUM[\"Amersfoort\",\n" +
                    "SPHEROID[\"Bessel 1841\",6377397.155,299.1528128,AUTHORITY[\"EPSG\",\"7004\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"6289\"]],\n" +
                    "PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],\n" +
                    "UNIT[\"degree\",0.01745329251994328,AUTHORITY[\"EPSG\",\"9122\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"4289\"]],\n" +
                    "UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],\n" +
                    "PROJECTION[\"Oblique_Stereographic\"],\n" +
                    "PARAMETER[\"latitude_of_origin\",52.15616055555555],\n" +
                    "PARAMETER[\"central_meridian\",5.38763888888889],\n" +
                    "PARAMETER[\"scale_factor\",0.9999079],\n" +
                    "PARAMETER[\"false_easting\",155000],\n" +
                    "PARAMETER[\"false_northing\",463000],\n" +
                    "AUTHORITY[\"EPSG\",\"28992\"],\n" +
                    "AXIS[\"X\",EAST],\n" +
                    "AXIS[\"Y\",NORTH]]",
            "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.999908 +x_0=155000 +y_0=463000 +ellps=bessel +units=m +towgs84=565.4174,50.3319,465.5542,-0.398957388243134,0.343987817378283,-1.87740163998045,4.0725 +no_defs",
            28992);
    public static final GeoDatum DWD = new GeoDatum("DWD", DwdPoint.getFactory(), false, null, null, Integer.MIN_VALUE);
    public static final GeoDatum PAK1 = new GeoDatum("PAK1", Pak1Point.getFactory(), false, null, null, Integer.MIN_VALUE);
    public static final GeoDatum PAK2 = new GeoDatum("PAK2", Pak2Point.getFactory(), false, null, null, Integer.MIN_VALUE);
    public static final GeoDatum CH1903 = new GeoDatum("CH1903", Ch1903Point.getFactory(), true, null, null, Integer.MIN_VALUE);

    /**
     * MAP holds the constants and registered metric datums. UTM_MAP is a concurrent map filled on
     * demand by getUtm.
     */
    private static final ConcurrentHashMap<String, GeoDatum> MAP = new ConcurrentHashMap<String, GeoDatum>();
    private static final ConcurrentMap<String, GeoDatum> UTM_MAP = new ConcurrentHashMap<String, GeoDatum>();
    /**
     * Keyed by all three arguments of getRotatedCartesian, so each distinct combination gets its
     * own datum.
     */
    private static final ConcurrentMap<TripleKey<GeoDatum, GeoPoint, Double>, GeoDatum> ROTATED_CARTESIAN_MAP = new ConcurrentHashMap<TripleKey<GeoDatum, GeoPoint, Double>, GeoDatum>();
    /**
     * Keyed by the factory itself, so factories that are equal as map keys share one datum.
     */
    private static final ConcurrentMap<RotatedPolePointFactory, GeoDatum> ROTATED_POLE_MAP = new ConcurrentHashMap<RotatedPolePointFactory, GeoDatum>();
    private static final ConcurrentMap<Double, GeoDatum> GEOSTATIONARY_SATELLITE_VIEW_MAP = new ConcurrentHashMap<Double, GeoDatum>();

    /**
     * Maps a datum name to the reader that rebuilds its parameterized factory; only "Rotated pole"
     * is registered here, and unmarshall consults it only when get finds nothing.
     */
    private static final ConcurrentMap<String, AdapterFactory<DataInput,ParameterizedGeoPointFactory>> GEO_POINT_FACTORY_UNMARSHALLERS = new ConcurrentHashMap<String, AdapterFactory<DataInput,ParameterizedGeoPointFactory>>();

    static {
        // Runs after every constant above has been constructed, because static initializers run in
        // textual order, so the instances can be indexed by name here.
        final GeoDatum[] constants = ClassUtils.getPredefinedInstances(GeoDatum.class);
        for (final GeoDatum constant : constants)
            MAP.put(constant.name, constant);
        // The key must equal the name given to datums in getRotatedPole so that their marshalled
        // form can be read back.
        GEO_POINT_FACTORY_UNMARSHALLERS.putIfAbsent("Rotated pole",
                (AdapterFactory<DataInput,ParameterizedGeoPointFactory>) RotatedPolePointFactory::unmarshall);
    }

    /**
     * Names starting with "UTM" are resolved only through getUtm and are never looked up in MAP.
     * Any other name that is not registered returns null.
     */
    public static GeoDatum get(final String name) {
        if (name == null)
            throw new IllegalArgumentException("name == null");
        if (name.startsWith("UTM"))
            return getUtm(name);
        return MAP.get(name);
    }

    /**
     * The name goes first because unmarshall reads it first to choose a datum. Factory parameters,
     * if any, follow it.
     */
    public void marshall(final DataOutput out) throws IOException {
        out.writeUTF(name);
        assert geoPointfactory != null;
        if (!(geoPointfactory  instanceof ParameterizedGeoPointFactory)) {
             // A datum that declares parameters but whose factory cannot write them is rejected
             // instead of being written as a bare name.
             if (hasParameters)
                 throw new UnsupportedOperationException(name + " can not be marshalled");
             return;
        }
        ((ParameterizedGeoPointFactory) geoPointfactory).marshall(out);
    }

    public static GeoDatum unmarshall(final DataInput in) throws IOException {
        final String name = in.readUTF();

        // Resolves constants, registered datums and any valid UTM name without reading further
        // input.
        final GeoDatum res = get(name);
        if (res != null)
            return res;

        final AdapterFactory<DataInput,ParameterizedGeoPointFactory> unmarshaller = GEO_POINT_FACTORY_UNMARSHALLERS.get(name);
        if (unmarshaller == null)
            throw new IOException("Unknown geo datum "+ name);

        final ParameterizedGeoPointFactory factory;
        try {
            // Any failure while reading the parameters is wrapped in an IOException.
            factory = unmarshaller.create(in);
        } catch (final Exception e) {
            throw new IOException(e);
        }
        // Whatever the unmarshaller returns is cast to RotatedPolePointFactory, so every
        // registered unmarshaller must produce that type.
        return getRotatedPole((RotatedPolePointFactory) factory);
    }

    /**
     * Accepts exactly "UTMzzH": zz is two digits 01 to 60 and H is N or S. For example, "UTM31N"
     * gives zone 31, northern hemisphere.
     */
    private static GeoDatum getUtm(final String name) {
        // Cached datums are returned directly, so validation only runs on the first request for a
        // name.
        GeoDatum res = UTM_MAP.get(name);
        if (res != null)
            return res;

        // Exactly six characters, so "UTM1N" and "UTM001N" both give null.
        if (name.length() != "UTM00N".length())
            return null;

        final char ch = name.charAt(name.length() - 1);

        final boolean hemisphereNorth;

        if (ch == 'N')
            hemisphereNorth = true;
        else if (ch == 'S')
            hemisphereNorth = false;
        else
            return null;

        // Characters 3 and 4 are the zone digits, e.g. "UTM07S" yields "07", then zone 7 with
        // hemisphereNorth false.
        final String zoneText = name.substring(3, 5);
        if (!Character.isDigit(zoneText.charAt(0)))
            return null;
        if (!Character.isDigit(zoneText.charAt(1)))
            return null;
        final int zone = Integer.parseInt(zoneText);
        assert 0 <= zone && zone <= 99;
        // Two digits allow 00 to 99, but only 1 to 60 are accepted: "UTM00N" and "UTM61N" give
        // null.
        if(zone < 1 || zone > 60)
            return null;

        // The factory needs the datum it belongs to, so the datum is created without one and gets
        // its factory in the next step.
        res = new GeoDatum(name, null, true, null, null, Integer.MIN_VALUE);
        res.geoPointfactory = UtmPoint.getFactory(res, zone, hemisphereNorth);
        // If another thread stored the name first, its datum is returned and this one is dropped,
        // so every caller shares one instance.
        final GeoDatum existing = UTM_MAP.putIfAbsent(name, res);
        if (existing != null)
            return existing;
        return res;
    }

    /**
     * Builds all 120 UTM datums so getAll can list them alongside MAP.
     */
    private static void loadAllUtm() {
        loadAllUtm('N');
        loadAllUtm('S');
    }

    /**
     * Builds zones 01 to 60.
     */
    private static void loadAllUtm(final Character zone) {
        for (int i = 1; i <= 60; i++) {
            // padLeft gives two-digit zones, e.g. i 5 with 'N' yields "UTM05N", which is the
            // format getUtm accepts.
            final String id = "UTM" + TextUtils.padLeft(Integer.toString(i), 2, '0') + zone;
            getUtm(id);
        }
    }

    /**
     * All datums made here share the name "rotated cartesian". equals tells them apart by their
     * factory, and usingMeters is copied from the source datum.
     */
    public static GeoDatum getRotatedCartesian(final GeoDatum geoDatum, final GeoPoint rotationPoint, final double counterClockwiseAngle) {
        final TripleKey<GeoDatum, GeoPoint, Double> key = new TripleKey<GeoDatum, GeoPoint, Double>(geoDatum, rotationPoint, counterClockwiseAngle);
        GeoDatum res = ROTATED_CARTESIAN_MAP.get(key);
        if (res != null)
            return res;

        res = new GeoDatum("rotated cartesian", null, geoDatum.usingMeters, null, null, Integer.MIN_VALUE);
        // The factory holds a reference back to res, so it is attached after construction.
        res.geoPointfactory = new RotatedCartesianPointFactory(res, geoDatum, rotationPoint, counterClockwiseAngle);

        final GeoDatum existing = ROTATED_CARTESIAN_MAP.putIfAbsent(key, res);
        if (existing != null)
            return existing;

        return res;
    }

    /**
     * The back center, the point that maps to rotated latitude 90, is the pole itself. A pole at
     * (40, -170) gives the same rotation as a south pole at (-40, 10).
     */
    public static GeoDatum getRotatedNorthPole(final GeoPoint rotatedNorthPole) {
        // The given pole itself is used as the back centre and is also passed on as the north
        // pole, with no south pole.
        final double backCenterLat = rotatedNorthPole.getLatitude();
        final double backCenterLon = rotatedNorthPole.getLongitude();
        return getRotatedPole(new RotatedPolePointFactory(
                new Wgs1984Point(backCenterLat, backCenterLon), rotatedNorthPole, null));
    }

    public static GeoDatum getRotatedSouthPole(final GeoPoint rotatedSouthPole) {
        // The back centre is the mirrored point: latitude negated and longitude plus 180 with no
        // wrapping here, e.g. a south pole at (-30, 50) gives (30, 230).
        final double backCenterLat = -rotatedSouthPole.getLatitude();
        final double backCenterLon = rotatedSouthPole.getLongitude() + 180;
        return getRotatedPole(new RotatedPolePointFactory(
                new Wgs1984Point(backCenterLat, backCenterLon), null, rotatedSouthPole));
    }

    /**
     * Links the factory to its datum through setType before publishing. If two threads race, the
     * one that stored first wins and the factory of the losing datum stays bound to a datum that
     * is never returned.
     */
    public static GeoDatum getRotatedPole(final RotatedPolePointFactory factory) {
        GeoDatum res = ROTATED_POLE_MAP.get(factory);
        if (res != null)
            return res;
        // The name must match the key registered in GEO_POINT_FACTORY_UNMARSHALLERS for unmarshall
        // to rebuild it.
        res = new GeoDatum("Rotated pole", factory, false, null, null,  Integer.MIN_VALUE);
        factory.setType(res);

        final GeoDatum existing = ROTATED_POLE_MAP.putIfAbsent(factory, res);
        if (existing != null)
            return existing;

        return res;
    }

    /**
     * One datum per central meridian, cached by the boxed Double value.
     */
    public static GeoDatum getGeostationarySatelliteView(final double centralMeridian) {
        GeoDatum res = GEOSTATIONARY_SATELLITE_VIEW_MAP.get(centralMeridian);
        if (res != null)
            return res;

        res = new GeoDatum("Geostationary Satellite", null, false, null, null, Integer.MIN_VALUE);
        res.geoPointfactory = new GeostationarySatelliteViewPointFactory(res, centralMeridian);

        final GeoDatum existing = GEOSTATIONARY_SATELLITE_VIEW_MAP.putIfAbsent(centralMeridian, res);
        if (existing != null)
            return existing;

        return res;
    }

    private final String name;
    /**
     * Not final: on-demand datums and registerFactory assign it after construction, and it stays
     * null until then, so the create methods need it set.
     */
    private GeoPointFactory geoPointfactory;
    /**
     * Zero means not yet computed; the value is transient, so a deserialized copy recomputes it.
     */
    private transient int cachedHashCode = 0;
    private final boolean usingMeters;
    /**
     * Only registerMetricGeoDatum can set this to true; every other path goes through the
     * six-argument constructor, which passes false.
     */
    private final boolean hasParameters;
    private final String wkt;
    private final String proj4;
    private final int epsgCode;

    /**
     * Shorthand for datums without parameters.
     */
    private GeoDatum(final String name, final GeoPointFactory geoPointFactory, final boolean usingMeters, final String wkt, final String proj4, final int epsgCode) {
        this(name, geoPointFactory, usingMeters, false, wkt, proj4, epsgCode);
    }

    private GeoDatum(final String name, final GeoPointFactory geoPointFactory, final boolean usingMeters, final boolean hasParameters,
                     final String wkt, final String proj4, final int epsgCode) {
        this.name = name;
        this.geoPointfactory = geoPointFactory;
        this.usingMeters = usingMeters;
        this.hasParameters = hasParameters;
        this.wkt = wkt;
        this.proj4 = proj4;
        this.epsgCode = epsgCode;
    }

    public String toString() {
        return name;
    }

    /**
     * Each call returns a new point from the factory.
     */
    public EditableGeoPoint createEditablePoint() {
        return geoPointfactory.create();
    }

    public GeoPoint createXYZ(final double x, final double y, final double z) {
        final EditableGeoPoint res = geoPointfactory.create();
        res.setXYZ(x, y, z);
        return res;
    }

    /**
     * Converts by copying the source point's latitude, longitude and z into a new point of this
     * datum.
     */
    public GeoPoint create(final GeoPoint geoPoint) {
        final EditableGeoPoint res = geoPointfactory.create();
        res.setLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
        return res;
    }

    public GeoPoint createLatLongZ(final double latitude, final double longitude, final double z) {
        final EditableGeoPoint res = geoPointfactory.create();
        res.setLatLongZ(latitude, longitude, z);
        return res;
    }

    public String getName() {
        return name;
    }

    public boolean isUsingMeters() {
        return usingMeters;
    }

    public boolean hasParameters() {
        return hasParameters;
    }

    public String getWktString() {
        return wkt;
    }

    public String getProj4String() {
        return proj4;
    }

    public int getEpsgCode() {
        return epsgCode;
    }

    /**
     * Datums with equal names but different factories, such as two rotated cartesian datums, are
     * not equal.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoDatum)) return false;
        final GeoDatum geoDatum = (GeoDatum) o;
        if (geoPointfactory != null ? !geoPointfactory.equals(geoDatum.geoPointfactory) : geoDatum.geoPointfactory != null)
            return false;
        return name != null ? name.equals(geoDatum.name) : geoDatum.name == null;
    }

    /**
     * Combines the name hash and the factory hash with multiplier 29 and keeps the result once it
     * is nonzero, so both fields must be non-null on the first call.
     */
    public int hashCode() {
        if (cachedHashCode == 0) {
            int h = name.hashCode();
            h = 29 * h + geoPointfactory.hashCode();
            cachedHashCode = h;
        }
        return cachedHashCode;
    }

    /**
     * The new datum always has usingMeters true. A name starting with "UTM" can be registered but
     * get will never return it, since get routes such names to getUtm.
     */
    public static GeoDatum registerMetricGeoDatum(final GeoPointFactory geoPointFactory, final String name,
                                                  final boolean hasParameters,
                                                  final String wkt, final String proj4, final int epsgCode) {
        if (MAP.containsKey(name))
            throw new IllegalStateException("Geo datum " + name + " already registered");
        final GeoDatum res = new GeoDatum(name, geoPointFactory, true, hasParameters, wkt, proj4, epsgCode);
        MAP.put(name, res);
        return res;
    }

    /**
     * The factory can be set only once, and only on a datum created without one.
     */
    public static void registerFactory(final GeoDatum geoDatum, final GeoPointFactory geoPointFactory) {
        if (geoDatum.geoPointfactory != null)
            throw new IllegalStateException("Factory already registered");
        geoDatum.geoPointfactory = geoPointFactory;
    }

    public GeoPointFactory getGeoPointFactory() {
        return geoPointfactory;
    }

    /**
     * The result holds the MAP entries plus all 120 UTM datums, sorted by name in a new array.
     * Rotated and geostationary datums are not included.
     */
    public static GeoDatum[] getAll() {
        loadAllUtm();
        GeoDatum[] res = MAP.values().toArray(new GeoDatum[MAP.size()]);
        res = ObjectArrayUtils.join(res, UTM_MAP.values().toArray(new GeoDatum[UTM_MAP.size()]));
        Arrays.sort(res, NAME_COMPARATOR);
        return res;
    }
}
