package nl.ixvodex.util.coverage;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of different geometry types.
 */
public enum GeometryType {
    /**
     * Non georeferenced grid with every cell having one value.
     */
    NON_GEO_REFERENCED_GRID_GEOMETRY("nonGeoReferencedGrid",
            Flags.GRID | Flags.MULTI,
            NonGeoReferencedGridGeometry::unmarshal),

    /**
     * Regular grid with every box having one value.
     */
    REGULAR_GRID("regular",
            Flags.GRID | Flags.REGULAR_GRID | Flags.RECTANGULAR_GRID | Flags.QUADRILATERAL_GRID | Flags.POINT | Flags.POLYGON | Flags.MULTI,
            RegularGridGeometry.getUnmarshaller()),

    /**
     * Rectangular grid with every box having one value.
     */
    RECTANGULAR_GRID("rectangular",
            Flags.GRID | Flags.RECTANGULAR_GRID | Flags.QUADRILATERAL_GRID | Flags.POINT | Flags.POLYGON | Flags.MULTI,
            null),

    /**
     * Quadrilateral grid where every quadrilateral represents one value.
     */
    QUADRILATERAL_GRID("quadrilateral",
            Flags.GRID | Flags.QUADRILATERAL_GRID | Flags.POINT | Flags.POLYGON | Flags.MULTI,
            null),

    /**
     * Profile with chainage and labels.
     */
    PROFILE("profile",
            Flags.CHAINAGE | Flags.MULTI,
            null),

    /**
     * Polygon grid with possible multiple shapes per location at which values for the geometry are available.
     */
    POLYGONS("polygons",
            Flags.POLYGON | Flags.MULTI,
            PolygonsGeometry::new),

    /**
     * Line geometry with possible multiple shapes per location at which values for the geometry are available.
     */
    LINES("lines",
            Flags.LINE | Flags.MULTI,
            null),

    /**
     * Multi point geometry with possible multiple points per location at which values fro the geometry are available.
     */
    POINTS("points",
            Flags.POINT | Flags.MULTI,
            null),

    /**
     * Polygon grid with one shape per location at which values for the geometry are available.
     */
    POLYGON("polygon",
            Flags.POLYGON,
            PolygonsGeometry::new),

    /**
     * Line geometry with one shape per location at which values for the geometry are available.
     */
    LINE("line",
            Flags.LINE,
            null),

    /**
     * Point geometry with one point per location at which values fro the geometry are available.
     */
    POINT("point",
            Flags.POINT,
            null);

    /**
     * Keyed by the external name such as "regular", not by the enum constant name.
     */
    private static final Map<String, GeometryType> MAP;

    static {
        // Done in the static block because enum constants are fully built before it runs, so every
        // type is registered.
        GeometryType[] constants = GeometryType.class.getEnumConstants();
        MAP = new HashMap<>(constants.length);
        for (GeometryType c : constants) {
            MAP.put(c.name, c);
        }
    }

    /**
     * Returns null for an unknown name rather than throwing.
     */
    public static GeometryType get(String name) {
        return MAP.get(name);
    }

    private final String name;
    /**
     * Null for types that cannot be read back; getUnmarshaller then throws.
     */
    private final GeometryUnmarshaller unmarshaller;
    private final int mask;

    GeometryType(String name, int mask, GeometryUnmarshaller unmarshaller) {
        this.name = name;
        this.mask = mask;
        this.unmarshaller = unmarshaller;
    }

    public String getName() {
        return name;
    }

    public boolean isGrid() {
        return (mask & Flags.GRID) != 0;
    }

    public boolean isRegularGrid() {
        return (mask & Flags.REGULAR_GRID) != 0;
    }

    public boolean isRectangularGrid() {
        return (mask & Flags.RECTANGULAR_GRID) != 0;
    }

    public boolean isQuadrilateral() {
        return (mask & Flags.QUADRILATERAL_GRID) != 0;
    }

    public boolean hasPolygons() {
        return (mask & Flags.POLYGON) != 0;
    }

    public boolean hasLines() {
        return (mask & Flags.LINE) != 0;
    }

    public boolean hasPoints() {
        return (mask & Flags.POINT) != 0;
    }

    public boolean hasChainage() {
        return (mask & Flags.CHAINAGE) != 0;
    }

    public boolean containsMultipleShapes() {
        return (mask & Flags.MULTI) != 0;
    }

    /**
     * Only NON_GEO_REFERENCED_GRID_GEOMETRY, REGULAR_GRID, POLYGONS and POLYGON support this; the
     * rest throw UnsupportedOperationException.
     */
    public GeometryUnmarshaller getUnmarshaller() {
        if (unmarshaller == null)
            throw new UnsupportedOperationException("unmarshalling not supported for " + name);
        return unmarshaller;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * One bit per capability, so a type holds any mix of them. REGULAR_GRID, for example, sets
     * bits 0 to 5 and 8, which gives 0x13F.
     */
    private interface Flags {
        int REGULAR_GRID = 1;
        int RECTANGULAR_GRID = 1 << 1;
        int QUADRILATERAL_GRID = 1 << 2;
        int GRID = 1 << 3;
        int POINT = 1 << 4;
        int POLYGON = 1 << 5;
        int LINE = 1 << 6;
        int CHAINAGE = 1 << 7;
        int MULTI = 1 << 8;
    }
}
