package app.map.overlay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The compass (CompassOverlay) smooths its bearing with CircularMean.
 */
public class CircularMeanTest {

	@Test
	public void averagesAcrossTheSeamAndForgetsTheOldest() {
		CircularMean mean = new CircularMean(2);
		mean.add(Math.toRadians(179));
		mean.add(Math.toRadians(-179));
		// North-west and north-east of south average to south, not to north.
		assertEquals(180, Math.abs(Math.toDegrees(mean.getMean())), 1e-9);

		mean.add(Math.toRadians(10));
		mean.add(Math.toRadians(20));
		assertEquals(15, Math.toDegrees(mean.getMean()), 1e-9);
	}
}
