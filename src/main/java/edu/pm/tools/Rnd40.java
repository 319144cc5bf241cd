package edu.pm.tools;

import java.util.Locale;

// 40-bit multiplicative congruential generator
// a(i+1) = 5^17 * a(i) (mod 2^40)

public final class Rnd40 extends Rnd {

    // Coefficients
    private static final double X = 0x1p-40;
    private static final long M = 762939453125L;      // 5^17

    // Added to the time-based seed so that consecutive seeds differ
    private static long seedUniquifier = 1;

    // a - current value, seed - initial value, bm - multiplier for one big skip
    private long a;
    private final long seed, bm;

    // Number of random numbers generated since last bigSkip()
    private long numRandoms = 0;

    // Generate random object basing on unique seed based on current time
    public Rnd40() {
	// One big skip is 2^30 - 1 steps.
	this(System.nanoTime() + seedUniquifier, (1L << 30) - 1);

	// Advance seed uniquifier
	seedUniquifier += 2;
    }

    // Generate random object for given seed and big skip
    public Rnd40(long seed, long bigSkip) {
	// & binds tighter than |, so this keeps the low 40 seed bits and then forces the value odd.
	this.a = seed & 0xFFFFFFFFFFL | 1;
	this.seed = a;

	long b = 1, p = M;

	// b = M^bigSkip by binary exponentiation
	while (bigSkip != 0) {
	    // Products exceed 64 bits, but long multiplication wraps mod 2^64, so the low 40 bits kept
	    // by the mask are exact.
	    if ((bigSkip & 1) == 1) b = b * p & 0xFFFFFFFFFFL;
	    p = p * p & 0xFFFFFFFFFFL;
	    bigSkip >>>= 1;
	}

	// Save computed coefficient for bigSkip
	this.bm = b;
    }

    // Random double in interval [0, 1)
    public double rnd() {
	// Advance
	++numRandoms;

	// Compute
	a = a * M & 0xFFFFFFFFFFL;

	// Result
	return a * X;
    }

    // Restart from the seed and skip n big skips in the sequence
    public void bigSkip(int n) {
	// Reset number of randoms
	numRandoms = 0;
	isNormComputed = false;

	long b = 1, p = bm;

	while (n != 0) {
	    if ((n & 1) == 1) b = b * p & 0xFFFFFFFFFFL;

	    p = p * p & 0xFFFFFFFFFFL;

	    n >>>= 1;
	}

	// The state is seed * bm^n mod 2^40, n big skips past the seed.
	a = seed * b & 0xFFFFFFFFFFL;
    }

    // Get number of random numbers generated since last bigSkip()
    public long getNumRandoms() {
	return numRandoms;
    }

    public String toString() {
	return String.format(Locale.US, "a = 0x%010X, rnd = %f, num = %d",
		    a, a * X, numRandoms);
    }

    // Set current state to the seed advanced by 2^power random numbers
    private void skip2(int power) {
	// Reset number of randoms
	numRandoms = 0;

	long p = M;

	while (power > 0) {
	    p = p * p & 0xFFFFFFFFFFL;
	    --power;
	}

	// p = M^(2^power), so the state is 2^power steps past the seed; power <= 0 gives one step.
	a = seed * p & 0xFFFFFFFFFFL;
    }

    public static void main(String[] args) {
	Rnd40 rnd = new Rnd40();
	System.out.printf("---: %s%n", rnd);
	for (int i = 0; i < 8 * 5; i++) {
	    rnd.skip2(i);
	    System.out.printf("%3d: %s%n", i, rnd);
	}
    }
}
