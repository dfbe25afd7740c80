/*
 * Static helpers for angle conversion, clamping, integer base-2 logarithms and geodesy on an
 * ellipsoid. The geodesic pair follows Vincenty's inverse problem (distance and azimuth between
 * two points) and his direct problem (a point from a start, azimuth and distance). rotateGeoPoint
 * chains the two: it measures from the centre to the point, adds the angle to the azimuth and
 * projects back. Points are double[] pairs in latitude, longitude order, in degrees.
 */
package de.teldatix.android.eyeguidemap.lib.util;

public class MathUtils {

	public static double radian(double degree) {
		return degree * Math.PI / 180;
	}

	public static double degree(double rad) {
		return rad * 180 / Math.PI;
	}

	/**
	 * Tests max before min, so clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0; when min is
	 * above max, any var over max yields max.
	 */
	public static float clamp(float var, float min, float max) {
		return var > max ? max : (var < min ? min : var);
	}

	public static int clamp(int var, int min, int max) {
		return var > max ? max : (var < min ? min : var);
	}

	public static long clamp(long var, long min, long max) {
		return var > max ? max : (var < min ? min : var);
	}

	/**
	 * Finds the smallest i with 2^i above value and returns i - 1. For example, 8 gives 4 - 1 = 3,
	 * 9 also gives 3, and 0.5 or less gives -1. The loop caps i at 31, so the largest result is
	 * 30.
	 */
	public static int floorLog2(float value) {
		int i = 0;
		while (i < 31) {
			if (1 << i > value)
				break;
			i++;
		}
		return i - 1;
	}

	/**
	 * Returns the smallest i with 2^i at least value, so 8 gives 3, 9 gives 4, anything up to 1
	 * gives 0, and results stop at 31.
	 */
	public static int ceilLog2(float value) {
		int i = 0;
		while (i < 31) {
			if (1 << i >= value)
				break;
			i++;
		}
		return i;
	}

	/**
	 * Calculates location from base point rotated with hi angle. Center and
	 * estimated point should be two geopoints: latitude, longitude.
	 * 
	 * @param current
	 *            Point that should be rotated
	 * @param center
	 *            Pivot point of rotation
	 * @param hi
	 *            Angle of rotation
	 */
	public static void rotateGeoPoint(double[] current, double[] center, double hi) {
		// A zero angle leaves current as it is. Otherwise current is overwritten in place, because
		// it is passed as the output array of the direct solution; hi is in degrees and is added
		// to the azimuth.
		if (hi == 0)
			return;
		double dataOut[] = new double[] { 0, 0 };
		calcDistanceAndAzimuth(center, current, dataOut);
		calcPositionByAzimuthAndDistance(center, current, dataOut[1]+hi, dataOut[0]);
	}


	/**
	 * Calculates distance and azimuth from localization based on two points:
	 * source and destination.
	 * 
	 * @param source
	 *            Starting point
	 * @param dest
	 *            Destination point
	 * @param dataOut
	 *            Return value: [distance, azimuth]
	 */
	public static void calcDistanceAndAzimuth(double[] source, double[] dest, double[] dataOut) {

		// Equatorial and polar semi-axes in metres; (earthRadius - earthPole) / earthRadius is the
		// flattening used throughout.
		final double earthRadius = 6378137;
		final double earthPole = 6356752.314;
		final double ls = radian(source[0]);
		final double ld = radian(dest[0]);
		// Reduced latitudes of both points on the auxiliary sphere.
		final double U1 = Math.atan((1 - ((earthRadius - earthPole) / earthRadius)) * Math.tan(ls));
		final double U2 = Math.atan((1 - ((earthRadius - earthPole) / earthRadius)) * Math.tan(ld));
		final double sU1 = Math.sin(U1);
		final double sU2 = Math.sin(U2);
		final double cU1 = Math.cos(U1);
		final double cU2 = Math.cos(U2);
		final double losD = radian(dest[1]) - radian(source[1]);
		double lambda = losD;
		double sigma = 0.0;
		double cos2AlphaM = 0.0;
		double cosSigma = 1.0;
		double sinSigma = 0.0;
		double cos2Alpha;
		double L;
		int iterationLimit = 100;
		while (true) {
			double sl = Math.sin(lambda);
			double cl = Math.cos(lambda);
			sinSigma = Math.sqrt((cU2 * sl) * (cU2 * sl) + (cU1 * sU2 - sU1 * cU2 * cl)
					* (cU1 * sU2 - sU1 * cU2 * cl));
			// Coincident points give zero, and the method then returns without writing dataOut;
			// rotateGeoPoint's zero-filled array then yields a distance of 0.
			if (sinSigma == 0)
				return;
			cosSigma = sU1 * sU2 + cU1 * cU2 * cl;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = (cU1 * cU2 * sl) / sinSigma;
			cos2Alpha = 1 - (sinAlpha * sinAlpha);
			cos2AlphaM = cosSigma - ((2.0 * sU1 * sU2) / cos2Alpha);
			// cos2Alpha is zero when both points lie on the equator, which makes the division NaN;
			// only NaN differs from itself, and it is replaced by 0.
			if (cos2AlphaM != cos2AlphaM)
				cos2AlphaM = 0;
			final double C = ((earthRadius - earthPole) / earthRadius) / 16
					* cos2Alpha
					* (4 + ((earthRadius - earthPole) / earthRadius)
							* (4 - 3 * cos2Alpha));
			L = losD + (1.0 - C)
					* ((earthRadius - earthPole) / earthRadius) * sinAlpha
					* (sigma + C * sinSigma * (cos2AlphaM + C * cosSigma
							* (-1 + 2 * cos2AlphaM * cos2AlphaM)));
			iterationLimit--;
			// Iterates lambda until it moves by no more than 1e-12 radians or 100 passes are
			// spent.
			if (!(Math.abs(L - lambda) > 1e-12 && iterationLimit > 0))
				break;
			lambda = L;
		}
		// When the pass budget runs out, -1 is written for both distance and azimuth.
		if (iterationLimit == 0) {
			dataOut[0] = -1;
			dataOut[1] = -1;
			return;
		}
		final double uSq = cos2Alpha
				* (Math.pow(earthRadius, 2) - Math.pow(earthPole, 2))
				/ Math.pow(earthPole, 2);
		final double A = 1
				+ uSq
				/ 16384.0
				* (4096 + uSq * (-768.0 + uSq * (320 - 175 * uSq)));
		final double B = uSq / 1024.0 * (256.0 + uSq * (-128.0 + uSq * (74 - 47 * uSq)));
		final double dSigma = B
				* sinSigma
				* (cos2AlphaM + 0.25 * B
						* (cosSigma * (-1 + 2.0 * cos2AlphaM * cos2AlphaM) - (1.0 / 6.0 * B * cos2AlphaM
								* (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4 * cos2AlphaM * cos2AlphaM))));
		final double so = earthPole * A * (sigma - dSigma);
		final double ir = Math.atan2(cU2 * Math.sin(L),
				(cU1 * sU2 - sU1 * cU2 * Math.cos(L)));
		{
			dataOut[1] = MathUtils.degree(ir);
			// atan2 yields -180 to 180, and negative values are shifted into 0 to 360, so -90
			// becomes 270.
			if (dataOut[1] < 0)
				dataOut[1] += 360;
		}
		dataOut[0] = so;
	}

	/**
	 * Calculates position followed by given azimuth and distance.
	 * 
	 * @param source
	 *            Starting point
	 * @param dataOut
	 *            Return value: destination point [latitude, longitude]
	 * @param azimuth
	 *            Azimuth in degrees
	 * @param distance
	 *            Distance from the starting point
	 */
	public static void calcPositionByAzimuthAndDistance(double[] source, double[] dataOut, double azimuth, double distance) {

		final double earthRadius = 6378137;
		final double earthPole = 6356752.314;

		final double hi = radian(azimuth);
		final double ls = radian(source[0]);
		final double lo = radian(source[1]);
		final double U1 = Math.atan((1 - ((earthRadius - earthPole) / earthRadius)) * Math.tan(ls));
		final double ch = Math.cos(hi);
		final double cU1 = Math.cos(U1);
		final double sh = Math.sin(hi);
		// Angular distance on the auxiliary sphere from the equator to the start, measured along
		// the geodesic.
		final double hu1 = Math.atan2((1 - ((earthRadius - earthPole) / earthRadius)) * Math.tan(ls), ch);
		double sa = cU1 * sh;
		double usq = (Math.pow(earthRadius, 2) - Math.pow(earthPole, 2)) * (1 - sa * sa) / Math.pow(earthPole, 2);
		double A = 1 + (usq / 16384.0f) * (4096 + usq * (-768 + usq * (320 - (175 * usq))));
		double B = (usq / 1024.0f) * (256 + usq * (-128 + usq * (74 - (47 * usq))));
		// First guess of the angular distance, refined below with the same 1e-12 and 100-pass
		// stopping rule as the inverse solution.
		double s = distance / (A * earthPole);
		double delta;
		double s2smt, cs, ss;
		{
			double olds;
			double s2sm;
			int interationCount = 100;

			do {
				olds = s;
				// Cosine of twice the midpoint's angular distance, recomputed on each pass as s
				// changes.
				s2sm = Math.cos((2 * hu1) + s);
				cs = Math.cos(s);
				ss = Math.sin(s);
				delta = B
						* ss
						* (s2sm + 0.25 * B
								* (cs * (-1 + 2 * s2sm * s2sm) - (1.0 / 6.0 * B * s2sm * (-3 + (4 * s2sm * s2sm)) * (-3 + (4 * ss * ss)))));
				s = (distance / (earthPole * A)) + delta;
				interationCount--;
				if (Math.abs(s - olds) > 1e-12 && interationCount > 0) {
					continue;
				} else {
					s2smt = s2sm;
					break;
				}
			} while (true);

		}
		double U = Math.atan2((Math.sin(U1) * cs + cU1 * ss * ch), Math.sqrt(Math.pow(sa, 2) + Math.pow((Math.sin(U1) * ss - cU1 * cs * ch), 2))
				 * (1 - ((earthRadius - earthPole) / earthRadius)));
		final double lambda = Math.atan2(ss * sh, cU1 * cs - Math.sin(U1) * ss * ch);
		final double C = (((earthRadius - earthPole) / earthRadius) / 16) * (1 - sa * sa) * (4 + (((earthRadius - earthPole) / earthRadius) * (4 - 3 * (1 - sa * sa))));
		final double L = lambda - (1 - C) * ((earthRadius - earthPole) / earthRadius) * sa * (s + C * ss * (s2smt + C * cs * (-1 + 2 * s2smt * s2smt)));

		// The result is latitude, then longitude, in degrees. Longitude is the start plus the
		// difference and is not wrapped, so 179 plus 2 gives 181.
		dataOut[0] = MathUtils.degree(U);
		dataOut[1] = MathUtils.degree(L + lo);
	}

}
