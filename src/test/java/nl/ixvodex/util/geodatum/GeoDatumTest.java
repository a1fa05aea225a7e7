/*
 * Checks lookup of datums by name, round trips of points between WGS 1984 and each datum, and
 * known reference coordinates. It also checks that a rotated north pole equals its matching south
 * pole and that datums survive binary marshalling. Conversion tests go from WGS 1984 to a datum
 * through create, then back through createXYZ and WGS_1984.create, and measure the error in
 * metres. The case tables are Object arrays unpacked with the d helper, so a row can mix integers
 * and doubles.
 */
package nl.ixvodex.util.geodatum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GeoDatumTest {

	@Test
	public void findsDatumsByNameAndListsThemSorted() {
		// A lookup by full name must return the same instance as the constant.
		assertSame(GeoDatum.RIJKS_DRIEHOEKSTELSEL, GeoDatum.get("Rijks Driehoekstelsel"));
		assertEquals(28992, GeoDatum.RIJKS_DRIEHOEKSTELSEL.getEpsgCode());
		assertTrue(GeoDatum.RIJKS_DRIEHOEKSTELSEL.getWktString().startsWith("PROJCS[\"Amersfoort / RD New\""));
		assertTrue(GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936.getProj4String().startsWith("+proj=tmerc"));
		assertFalse(GeoDatum.WGS_1984.isUsingMeters());
		// UTM datums are looked up as "UTM" plus a two-digit zone plus N or S, and repeated
		// lookups must give one instance.
		assertSame(GeoDatum.get("UTM31N"), GeoDatum.get("UTM31N"));
		// X is neither hemisphere letter, so no datum matches.
		assertNull(GeoDatum.get("UTM31X"));
		// UTM zones run from 1 to 60
		assertNull(GeoDatum.get("UTM00N"));
		assertNull(GeoDatum.get("UTM61S"));
		assertNull(GeoDatum.get("no such datum"));

		// getAll must be sorted by name: each name compares less than or equal to the next.
		final GeoDatum[] all = GeoDatum.getAll();
		final List<String> utm = new ArrayList<>();
		for (int i = 0; i < all.length; i++) {
			if (i > 0) assertTrue(all[i - 1].getName().compareTo(all[i].getName()) <= 0);
			if (all[i].getName().startsWith("UTM")) utm.add(all[i].getName());
		}
		assertTrue(utm.contains("UTM01N") && utm.contains("UTM60S") && !utm.contains("UTM00N"));
		// 60 zones times two hemispheres gives 120 UTM datums.
		assertEquals(120, utm.size());
		assertTrue(Arrays.asList(all).contains(GeoDatum.CH1903));
	}

	/** Every datum gives back the WGS 1984 point it was given; rows may end with a tolerance in metres. */
	@Test
	public void convertsPointsFromWgs1984ToEveryDatumAndBack() {
		// Each row holds a datum, a latitude, a longitude and an optional tolerance in metres. The
		// rotated Cartesian and projection-factory rows build their datums on the spot, so these
		// are covered too.
		final Object[][] cases = {
				{GeoDatum.RIJKS_DRIEHOEKSTELSEL, 52.1, 5.3}, {GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936, 52.6, -1.5, 1},
				{GeoDatum.GAUSS_KRUEGER_MERIDIAN2, 51.5, 7.5}, {GeoDatum.GAUSS_KRUEGER_MERIDIAN3, 51, 8.5},
				{GeoDatum.GAUSS_KRUEGER_AUSTRIA_M31, 47.5, 13}, {GeoDatum.GAUSS_KRUEGER_AUSTRIA_M34, 48.2, 16.4},
				{GeoDatum.DWD, 52, 5}, {GeoDatum.PAK1, 30, 71}, {GeoDatum.PAK2, 25, 68}, {GeoDatum.CH1903, 46.9, 7.4, 0.5},
				{GeoDatum.WGS_1984_RADIANS, 52, 5}, {GeoDatum.get("UTM31N"), 10, 0}, {GeoDatum.get("UTM32S"), -30, 7},
				{GeoDatum.getRotatedSouthPole(new Wgs1984Point(-35, 15)), 52, 5},
				{GeoDatum.getRotatedCartesian(GeoDatum.RIJKS_DRIEHOEKSTELSEL, GeoDatum.RIJKS_DRIEHOEKSTELSEL.createXYZ(155000, 463000, 0), 30), 52.3, 4.9},
				{GeoDatum.getGeostationarySatelliteView(0), 52, 5, 0.5}, {MercatorPoint.getGeoDatum(0, 0), 52, 5},
				{TransverseMercatorPoint.getGeoDatum(new Wgs1984Point(0, 3), 0.9996), 52, 5},
				{LambertAzimuthalEqualAreaPoint.getGeoDatum(new Wgs1984Point(52, 10), 6378137), 52, 5},
				{LambertConformalConicPoint.getGeoDatum(new Wgs1984Point(52, 10), 35, 65), 52, 5},
				{PolarStereographicPoint.getGeoDatum(new Wgs1984Point(90, 0), 60, 1, Double.NaN, Double.NaN), 60, 5},
				{PolarStereographicPoint.getGeoDatum(new Wgs1984Point(90, 0), 60, 1, 6378137, 6356752.314), 60, 5}};
		for (final Object[] c : cases) {
			final GeoDatum datum = (GeoDatum) c[0];
			// A height of 7 goes in and must come through both conversions unchanged, as checked
			// below.
			final GeoPoint wgs = GeoDatum.WGS_1984.createLatLongZ(d(c[1]), d(c[2]), 7);
			final GeoPoint p = datum.create(wgs);
			// The way back starts from the datum's own x, y and z through createXYZ, not from the
			// point object p.
			final GeoPoint back = GeoDatum.WGS_1984.create(datum.createXYZ(p.getX(), p.getY(), p.getZ()));
			// the Ordnance Survey grid rounds to whole metres, CH1903 and the satellite view are approximations
			assertEquals(datum.toString(), 0, wgs.metersTo(back), c.length > 3 ? d(c[3]) : 0.02);
			assertEquals(7, back.getZ(), 0);
		}
	}

	/**
	 * Published points: Amersfoort for RD, the Ordnance Survey's worked example (OSGB 1936 latitude
	 * and longitude), swisstopo's example for CH1903, the rotated origin of the DWD grid, and the
	 * spherical polar stereographic distance 2R tan(15 degrees) from the pole to 60N. The German and
	 * Austrian grids shift the datum by a constant, so they meet PROJ (EPSG:31466, 31467, 31258,
	 * 31259 with the common Helmert parameters) only to some metres.
	 */
	@Test
	public void knownPointsLandOnTheirPublishedCoordinates() {
		final double r = 6371229;
		// Each row holds a datum, a latitude, a longitude, the expected x and y, and a tolerance
		// in the datum's units. DWD maps its rotated origin at 50N 10E to 0, 0. The polar row puts
		// 60N at y = -2 × 6371229 × tan(15°) ≈ -3414331 m on the zero meridian.
		final Object[][] cases = {
				{GeoDatum.RIJKS_DRIEHOEKSTELSEL, 52.15517440, 5.38720621, 155000, 463000, 0.5},
				{GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936, 52 + 39 / 60d + 27.2531 / 3600, 1 + 43 / 60d + 4.5177 / 3600, 651409.903, 313177.270, 0.5},
				{GeoDatum.CH1903, 46 + 2 / 60d + 38.87 / 3600, 8 + 43 / 60d + 49.79 / 3600, 700000, 100000, 0.5},
				{GeoDatum.get("UTM31N"), 52.15517440, 5.38720621, 663304.105, 5780984.539, 0.01},
				{GeoDatum.GAUSS_KRUEGER_MERIDIAN2, 51.5, 7.5, 2604199.68, 5708341.04, 10},
				{GeoDatum.GAUSS_KRUEGER_MERIDIAN3, 51, 8.5, 3464974.81, 5651764.60, 10},
				{GeoDatum.GAUSS_KRUEGER_AUSTRIA_M31, 47.5, 13, 424941.06, 262411.10, 10},
				{GeoDatum.GAUSS_KRUEGER_AUSTRIA_M34, 48.2, 16.4, 755044.88, 340178.86, 15},
				{GeoDatum.DWD, 50, 10, 0, 0, 1E-9},
				{GeoDatum.getGeostationarySatelliteView(0), 0, 0, 0, 0, 1E-9},
				{PolarStereographicPoint.getGeoDatum(new Wgs1984Point(90, 0), 60, 1, Double.NaN, Double.NaN), 60, 0, 0, -2 * r * Math.tan(Math.toRadians(15)), 0.01}};
		for (final Object[] c : cases) {
			final GeoDatum datum = (GeoDatum) c[0];
			final GeoPoint p = datum.createLatLongZ(d(c[1]), d(c[2]), 0);
			assertEquals(datum.toString(), d(c[3]), p.getX(), d(c[5]));
			assertEquals(datum.toString(), d(c[4]), p.getY(), d(c[5]));
		}
	}

	@Test
	public void rotatedNorthPoleIsTheSameRotationAsItsSouthPole() {
		// Poles at 40N 170W and 40S 10E are antipodal, so both describe one rotated frame. DWD
		// must match that frame as well.
		final GeoDatum north = GeoDatum.getRotatedNorthPole(new Wgs1984Point(40, -170));
		final GeoDatum south = GeoDatum.getRotatedSouthPole(new Wgs1984Point(-40, 10));
		// The new north pole itself must get rotated latitude 90.
		assertEquals(90, north.createLatLongZ(40, -170, 0).getY(), 1E-5);
		final GeoPoint p = north.createLatLongZ(52, 5, 0);
		final GeoPoint q = south.createLatLongZ(52, 5, 0);
		assertEquals(q.getX(), p.getX(), 1E-9);
		assertEquals(q.getY(), p.getY(), 1E-9);
		final GeoPoint dwd = GeoDatum.DWD.createLatLongZ(52, 5, 0);
		assertEquals(dwd.getX(), p.getX(), 1E-9);
		assertEquals(dwd.getY(), p.getY(), 1E-9);
	}

	@Test
	public void datumsSurviveABinaryRoundTrip() throws Exception {
		// For each of these datums, unmarshall must return the same instance that was written.
		final GeoDatum[] datums = {GeoDatum.RIJKS_DRIEHOEKSTELSEL, GeoDatum.get("UTM60S"),
				GeoDatum.getRotatedNorthPole(new Wgs1984Point(38, -165)), GeoDatum.getRotatedSouthPole(new Wgs1984Point(-38, 15))};
		for (final GeoDatum datum : datums) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			datum.marshall(new DataOutputStream(bytes));
			assertSame(datum, GeoDatum.unmarshall(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		}
		// a rotated north pole not seen before in this run is rebuilt from the stream alone
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds the datum name followed by the factory's fields, which is the layout
		// unmarshall reads here.
		out.writeUTF("Rotated pole");
		new RotatedPolePointFactory(null, new Wgs1984Point(39.25, -162), null).marshall(out);
		final GeoDatum read = GeoDatum.unmarshall(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The pole at 39.25N 162W must map to rotated latitude 90, which shows the pole came from
		// the stream.
		assertEquals(90, read.createLatLongZ(39.25, -162, 0).getY(), 1E-5);
	}

	/**
	 * The case tables mix Integer and Double entries, so each value is widened through Number.
	 */
	private static double d(final Object number) {
		return ((Number) number).doubleValue();
	}
}
