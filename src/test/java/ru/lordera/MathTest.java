package ru.lordera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import org.junit.Test;

import ru.lordera.database.SensorsData;
import ru.lordera.math.CountMoments;
import ru.lordera.math.Criterion;
import ru.lordera.math.NormalDistribution;
import ru.lordera.math.pirson;

/** The roughness criterion and its statistics. */
public class MathTest {

	/** A window of 201 samples, level with the phone, z made by the function of the tick. */
	private static LinkedList<SensorsData> window(java.util.function.IntToDoubleFunction z) {
		LinkedList<SensorsData> l = new LinkedList<SensorsData>();
		for (int i = 0; i < 201; i++)
			l.add(new SensorsData(0, 0, (float) z.applyAsDouble(i), 0, 0, 0, i));
		return l;
	}

	@Test
	public void criterionSaysNoToStillWalkRunAndFlyEvenWhenTheSpectrumIsRough() {
		// Each sample has a bump every tenth tick, which alone makes the Pearson test say yes.
		assertFalse("still", Criterion.checkDimention(window(i -> 9.8 + (i % 10 == 0 ? 0.01 : 0)), -1));
		assertFalse("walk", Criterion.checkDimention(window(i -> 9.8 + (i % 2 == 0 ? 6 : -6) + (i % 10 == 0 ? 1 : 0)), -1));
		assertFalse("run", Criterion.checkDimention(window(i -> i % 10 == 0 ? 30 : 2), -1));
		assertFalse("fly", Criterion.checkDimention(window(i -> 15 + (i % 10 == 0 ? 3 : 0)), -1));
		assertTrue("rough road", Criterion.checkDimention(window(i -> 9.8 + (i % 10 == 0 ? 3 : 0)), -1));
	}

	@Test
	public void criterionSaysNoToGaussianNoise() {
		Random r = new Random(7);
		assertFalse(Criterion.checkDimention(window(i -> 9.8 + r.nextGaussian()), -1));
	}

	@Test
	public void pirsonRatesTheFitOfTheNormalDistribution() {
		assertEquals(0.5, NormalDistribution.getDistr(0), 1E-7);
		assertEquals(0.975, NormalDistribution.getDistr(1.96), 1E-4);
		assertEquals(0.025, NormalDistribution.getDistr(-1.96), 1E-4);

		// Normal quantiles fit the Gaussian closely: the highest tabulated p.
		ArrayList<Double> normal = new ArrayList<Double>();
		for (int k = 1; k <= 99; k++)
			normal.add(quantile((k - 0.5) / 99));
		assertEquals(0.99, pirson.calcUnevenness(normal), 1E-9);

		// One far outlier: the statistic passes the table, p is 0.
		ArrayList<Double> outlier = new ArrayList<Double>(Arrays.asList(new Double[98]));
		java.util.Collections.fill(outlier, 0.0);
		outlier.add(100.0);
		assertEquals(0, pirson.calcUnevenness(outlier), 1E-9);

		// Equal values give too few intervals.
		assertEquals(-1, pirson.calcUnevenness(new ArrayList<Double>(Arrays.asList(1.0, 1.0, 1.0))), 1E-9);
	}

	private static double quantile(double p) {
		double lo = -10, hi = 10;
		for (int i = 0; i < 100; i++) {
			double mid = (lo + hi) / 2;
			if (NormalDistribution.getDistr(mid) < p)
				lo = mid;
			else
				hi = mid;
		}
		return (lo + hi) / 2;
	}

	@Test
	public void countMomentsOfAKnownSample() {
		LinkedList<SensorsData> l = new LinkedList<SensorsData>();
		for (float z : new float[]{0, 0, 1, 2, 3, 4, 5})
			l.add(new SensorsData(0, 0, z, 0, 0, 0, 0));
		CountMoments m = new CountMoments(l);
		// Five bins of width 1 (six slots), each weighted at its midpoint.
		assertEquals(15.0 / 7, m.getM()[2], 1E-6);
		assertEquals(1.8749149640580982, m.getD()[2], 1E-6);
		assertEquals(0.9611604615829232, m.getA()[2], 1E-6);
		assertEquals(-0.9648825310024209, m.getE()[2], 1E-6);
	}
}
