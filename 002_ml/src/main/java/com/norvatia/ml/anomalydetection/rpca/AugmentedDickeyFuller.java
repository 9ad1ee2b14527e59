package com.norvatia.ml.anomalydetection.rpca;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Augmented Dickey-Fuller test with a constant and a trend. When no unit root can be rejected,
 * the series needs differencing, and its first differences are ready in getZeroPaddedDiff().
 */
public class AugmentedDickeyFuller {

    /**
     * 5 % critical value of the t-statistic with a constant and a trend.
     */
    private static final double CRITICAL_VALUE = -3.45;

    private final double[] series;
    private double[] diff;
    private boolean needsDiff = false;

    public AugmentedDickeyFuller(double[] series) {
        this.series = series;
    }

    public void computeDiff() {
        diff = new double[series.length - 1];
        for (int i = 0; i < diff.length; i++) {
            diff[i] = series[i + 1] - series[i];
        }
    }

    /**
     * The first differences after a leading 0, so the length is the series'.
     */
    public double[] getZeroPaddedDiff() {
        double[] padded = new double[series.length];
        System.arraycopy(diff, 0, padded, 1, diff.length);
        return padded;
    }

    public boolean isNeedsDiff() {
        return needsDiff;
    }

    /**
     * Regresses diff[t] on a constant, the trend t, the lagged level series[t] and the lagged
     * differences diff[t-1] .. diff[t-k], with k = floor((n-1)^(1/3)).
     */
    public void AugmentedDickeyFullerTest() {
        computeDiff();
        int lag = (int) Math.floor(Math.cbrt(series.length - 1));
        int observations = diff.length - lag;
        double[] y = new double[observations];
        double[][] x = new double[observations][2 + lag];
        for (int row = 0; row < observations; row++) {
            int t = row + lag;
            y[row] = diff[t];
            x[row][0] = t;
            x[row][1] = series[t];
            for (int i = 1; i <= lag; i++) {
                x[row][1 + i] = diff[t - i];
            }
        }

        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        regression.newSampleData(y, x);
        // Index 0 is the constant, 1 the trend and 2 the lagged level.
        double tStatistic = regression.estimateRegressionParameters()[2]
                / regression.estimateRegressionParametersStandardErrors()[2];
        needsDiff = tStatistic > CRITICAL_VALUE;
    }
}
