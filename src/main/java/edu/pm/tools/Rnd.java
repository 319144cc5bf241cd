package edu.pm.tools;

import java.io.Serializable;

// Abstract random number generator base class

public abstract class Rnd implements Serializable {

    // Random double in interval [0, 1)
    public abstract double rnd();

    // Restart from the seed and skip n big skips in the sequence
    public abstract void bigSkip(int n);

    // Get number of random numbers generated since last bigSkip()
    public abstract long getNumRandoms();

    // Random integer in interval [0, n)
    public final int rnd(int n) { return (int)(n * rnd()); }

    // Random double in interval [a, b)
    public final double rnd(double a, double b) {
	return a + (b - a) * rnd();
    }

    // Random exponentially distributed double
    public final double rndExp(double lambda) {
	return -StrictMath.log(rnd()) / lambda;
    }

    // Random normally distributed double
    boolean isNormComputed = false;
    private double normValue = 0;
    /**
     * Box-Muller gives two normals per pair of draws. The sine one is cached in normValue and
     * returned on the next call, scaled by that call's a and s. bigSkip clears isNormComputed so a
     * restart never returns a cached value.
     */
    public final double rndNormal(double a, double s) {
	if (isNormComputed) {
	    isNormComputed = false;
	    return a + s * normValue;
	} else {
	    isNormComputed = true;
	    double x1 = rnd();
	    double x2 = rnd();
	    normValue = StrictMath.sqrt(-2 * StrictMath.log(x1)) *
			      StrictMath.sin(2 * StrictMath.PI * x2);
	    return a + s * StrictMath.sqrt(-2 * StrictMath.log(x1)) *
		       StrictMath.cos(2 * StrictMath.PI * x2);
	}
    }
}
