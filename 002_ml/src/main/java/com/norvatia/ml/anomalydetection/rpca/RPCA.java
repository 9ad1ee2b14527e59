/*
 * The constructor runs the full decomposition, so the getters return finished matrices. Each pass
 * builds S from X - L by entrywise shrinkage, then L from X - S by shrinking its singular values,
 * then E. decompose and computeLowRank share lowRankMatrix, so S in a pass uses the L of the pass
 * before, or the zero matrix on the first pass. Passes stop when the objective settles or after
 * 1000 passes.
 */
package com.norvatia.ml.anomalydetection.rpca;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Robust PCA by alternating thresholding: splits X into a low-rank matrix L, a sparse matrix S and
 * an error matrix E = X - L - S.
 */
public class RPCA {

    private static final int MAX_ITERATIONS = 1000;
    private static final double TOLERANCE = 1e-5;

    private final RealMatrix x;
    private RealMatrix lowRankMatrix;
    private RealMatrix sparseMatrix;
    private RealMatrix errorMatrix;

    public RPCA(double[][] x, double lpenalty, double spenalty) {
        this.x = MatrixUtils.createRealMatrix(x);
        // L starts at zero; S and E are set on the first iteration.
        this.lowRankMatrix = MatrixUtils.createRealMatrix(x.length, x[0].length);
        decompose(lpenalty, spenalty);
    }

    public RealMatrix getLowRankMatrix() {
        return lowRankMatrix;
    }

    public RealMatrix getSparseMatrix() {
        return sparseMatrix;
    }

    public RealMatrix getErrorMatrix() {
        return errorMatrix;
    }

    private void decompose(double lpenalty, double spenalty) {
        // mu is the entry count over four times the sum of absolute entries; a 2 x 2 matrix whose
        // absolute entries sum to 8 gives 4 / 32 = 0.125.
        double mu = x.getRowDimension() * x.getColumnDimension() / (4 * l1Norm(x));
        double objective = Double.MAX_VALUE;

        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // Entries within spenalty * mu of zero become 0 and the rest move that far toward it:
            // with a threshold of 1, 3 gives 2 and -0.5 gives 0.
            sparseMatrix = softThreshold(x.subtract(lowRankMatrix), spenalty * mu);
            // This call replaces lowRankMatrix, so E on the next line is computed from the new L.
            double nuclearNorm = computeLowRank(x.subtract(sparseMatrix), lpenalty * mu);
            errorMatrix = x.subtract(lowRankMatrix).subtract(sparseMatrix);

            double frobenius = errorMatrix.getFrobeniusNorm();
            double lastObjective = objective;
            objective = 0.5 * frobenius * frobenius + lpenalty * nuclearNorm + spenalty * l1Norm(sparseMatrix);
            // The stop is relative, 1e-5 of the last objective, e.g. a change from 1000 to
            // 999.995. Starting at Double.MAX_VALUE keeps the first pass from stopping.
            if (Math.abs(lastObjective - objective) < TOLERANCE * lastObjective) {
                break;
            }
        }
    }

    /**
     * Sets L to U * softThreshold(Sigma) * V^T and returns the nuclear norm of the new L.
     */
    private double computeLowRank(RealMatrix m, double penalty) {
        SingularValueDecomposition svd = new SingularValueDecomposition(m);
        double[] singularValues = svd.getSingularValues();
        double nuclearNorm = 0;
        for (int i = 0; i < singularValues.length; i++) {
            // Singular values below the penalty become 0, which lowers the rank of the new L.
            singularValues[i] = Math.max(singularValues[i] - penalty, 0);
            nuclearNorm += singularValues[i];
        }
        lowRankMatrix = svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues)).multiply(svd.getVT());
        return nuclearNorm;
    }

    private static RealMatrix softThreshold(RealMatrix m, double penalty) {
        // The copy only fixes the shape; every entry is overwritten below.
        RealMatrix result = m.copy();
        for (int i = 0; i < m.getRowDimension(); i++) {
            for (int j = 0; j < m.getColumnDimension(); j++) {
                double value = m.getEntry(i, j);
                result.setEntry(i, j, Math.signum(value) * Math.max(Math.abs(value) - penalty, 0));
            }
        }
        return result;
    }

    private static double l1Norm(RealMatrix m) {
        double sum = 0;
        for (double[] row : m.getData()) {
            for (double value : row) {
                sum += Math.abs(value);
            }
        }
        return sum;
    }
}
