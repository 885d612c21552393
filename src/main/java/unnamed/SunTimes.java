package unnamed;

/**
 * Computes sunrise and sunset as epoch milliseconds for a position given in degrees, plus whether
 * the sun is up at time.
 */
public class SunTimes
{
	public static SunTimes instance;
	
	// Public fields
	
	/** State of the sun: 0 = up, 1 = down */
	public int state;
	public long sunrise;
	public long sunset;

	// Public

	public void calculate(final long time, final double lati, final double longi)
	{
		final long ONE_DAY = 86400000;
		final long ORIGIN_TIME = 946728000000L; // 1. Jan 2000, 12:00, UTC+0

		// -----------------------------------------------------

		// days since the origin
		final float J = (time - ORIGIN_TIME) / (float) ONE_DAY;
		// mean anomaly
		final float M = 0.01720197F * J + 6.24006F;
		// mean anomaly plus equation of the center
		final double C = Math.sin(2.0F * M) * 0.00034906598739326 + (Math.sin(M) * 0.03341960161924362 + M);
		// ecliptic longitude
		final double L = Math.sin(M * 3.0F) * 5.236000106378924e-06 + C + 1.796593063 + Math.PI;
		final double lw = -longi / 360.0;
		// n is a whole day count, so the transit computed below is the one nearest to time.
		final double n = Math.round(J - 0.0009F - lw) + 0.0009F;
		// solar transit
		final double Jt = Math.sin(2.0 * L) * -0.0069 + (Math.sin(M) * 0.0053 + (n + lw));
		// declination of the sun, using the axial tilt of the earth
		final double delta = Math.asin(Math.sin(0.4092797040939331) * Math.sin(L));
		final double latRad = 0.01745329238474369 * lati;
		// cosine of the hour angle for the sun about 6 degrees below the horizon
		final double cosH = (Math.sin(-0.10471975803375244) - Math.sin(delta) * Math.sin(latRad)) / (Math.cos(delta) * Math.cos(latRad));

		// In both all-day cases, sunrise and sunset are set to -1.
		if (cosH >= 1.0)
		{
			// the sun stays down the whole day
			state = 1;
		}
		else
		{
			if (!(cosH <= -1.0))
			{
				// H is half the time between rise and set as a fraction of a day. For example,
				// cosH = 0 gives acos = π/2, so H = 0.25, which is six hours on each side of the
				// transit.
				final double H = (float) (Math.acos(cosH) / (2 * Math.PI));
				sunset = Math.round((Jt + H) * ONE_DAY) + ORIGIN_TIME;
				sunrise = Math.round((Jt - H) * ONE_DAY) + ORIGIN_TIME;

				// Only a time strictly between sunrise and sunset counts as up.
				if (sunrise < time && sunset > time)
				{
					state = 0;
				}
				else
				{
					state = 1;
				}
				return;
			}

			// the sun stays up the whole day
			state = 0;
		}

		sunset = -1;
		sunrise = -1;
	}
}
