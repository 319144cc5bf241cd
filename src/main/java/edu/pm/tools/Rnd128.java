package edu.pm.tools;

import java.util.Locale;

// 128-bit congruential generator

public final class Rnd128 extends Rnd {

    // Power-of-two coefficients
    private static final double X4 = 0x1p-24;
    /**
     * Cell k of the state has weight 2^(26k), and dividing by 2^128 gives these factors. For
     * example, the 24-bit top cell a4 weighs 2^-24, so the sum stays in [0, 1).
     */
    private static final double X3 = 0x1p-50;
    private static final double X2 = 0x1p-76;
    private static final double X1 = 0x1p-102;
    private static final double X0 = 0x1p-128;

    // Coefficients
    private static final long M0 = 14919573L;
    /**
     * Cells of one 128-bit multiplier, lowest first: M = M0 + M1*2^26 + M2*2^52 + M3*2^78 +
     * M4*2^104.
     */
    private static final long M1 = 10735332L;
    private static final long M2 = 23806020L;
    private static final long M3 = 21375263L;
    private static final long M4 = 16382667L;

    // Added to the time-based seed so that consecutive seeds differ
    private static long seedUniquifier = 1;

    // S - seed, used for restart
    // B - coefficients, used for bigSkip
    private long s0, s1, s2, s3, s4;
    /**
     * bm0..bm4 hold M^bigSkip mod 2^128 in the same cells.
     */
    private final long bm0, bm1, bm2, bm3, bm4;

    // A - current value
    private long a0, a1, a2, a3, a4;

    // Number of random numbers generated since last bigSkip()
    private long numRandoms = 0;

    // Generate random object basing on unique seed basing on current time
    public Rnd128() {
	// A bigSkip of Long.MAX_VALUE makes one big skip 2^63 - 1 steps; the uniquifier starts at 1
	// and grows by 2, so it stays odd.
	this(System.nanoTime() + seedUniquifier, Long.MAX_VALUE);

	// Advance seed uniquifier
	seedUniquifier += 2;
    }

    // Generate random object for given seed and big skip
    public Rnd128(long seed, long bigSkip) {
	// Setup seeds and coefficients
	seed |= 1;
	// The 64-bit seed fills only the low three cells, and s2 gets seed bits 52 to 63. Because of
	// seed |= 1 the state is odd.
	s0 = a0 = seed & 0x3FFFFFF;
	seed >>>= 26;
	s1 = a1 = seed & 0x3FFFFFF;
	seed >>>= 26;
	s2 = a2 = seed & 0x3FFFFFF;
	a3 = 0;
	s3 = 0;
	a4 = 0;
	s4 = 0;

	// Setup skipping coefficients, starting from 1
	long r0, r1, r2, r3, r4;
	// r starts at 1 and ends as M^bigSkip mod 2^128 by square-and-multiply.
	r0 = 1; r1 = 0; r2 = 0; r3 = 0; r4 = 0;

	// Power of 2 multiplier = M^(2^k)
	long pw0, pw1, pw2, pw3, pw4;
	pw0 = M0; pw1 = M1; pw2 = M2; pw3 = M3; pw4 = M4;

	// Check next bit of bigSkip:
	// 1) multiply current coefficient by the power of 2 multiplier if bit is set,
	// 2) square the power of 2 multiplier
	long c0, c1, c2, c3, c4;
	// >>> treats a negative bigSkip as unsigned, so the loop runs at most 64 times.
	while (bigSkip != 0) {
	    if ((bigSkip & 1) == 1) {
		// Multiply current coefficient by the power of 2 multiplier
		c0 = (r0 * pw0);
		c1 = (r1 * pw0 + r0 * pw1) + (c0 >>> 26);
		c2 = (r2 * pw0 + r1 * pw1 + r0 * pw2) + (c1 >>> 26);
		c3 = (r3 * pw0 + r2 * pw1 + r1 * pw2 + r0 * pw3) + (c2 >>> 26);
		c4 = (r4 * pw0 + r3 * pw1 + r2 * pw2 + r1 * pw3 + r0 * pw4)
			+ (c3 >>> 26);

		// Store result into 26-bit cells of the current coefficient
		r0 = c0 & 0x3FFFFFF;
		r1 = c1 & 0x3FFFFFF;
		r2 = c2 & 0x3FFFFFF;
		r3 = c3 & 0x3FFFFFF;
		// Masking the top cell to 24 bits drops everything at or above 2^128, which is the
		// modulus.
		r4 = c4 & 0xFFFFFF;
	    }

	    // Rise power of 2 multiplier to the next power of 2
	    c0 = (pw0 * pw0);
	    c1 = (pw1 * pw0 + pw0 * pw1) + (c0 >>> 26);
	    c2 = (pw2 * pw0 + pw1 * pw1 + pw0 * pw2) + (c1 >>> 26);
	    c3 = (pw3 * pw0 + pw2 * pw1 + pw1 * pw2 + pw0 * pw3) + (c2 >>> 26);
	    c4 = (pw4 * pw0 + pw3 * pw1 + pw2 * pw2 + pw1 * pw3 + pw0 * pw4)
		    + (c3 >>> 26);

	    // Store result into 26-bit cells of power of 2 multiplier
	    pw0 = c0 & 0x3FFFFFF;
	    pw1 = c1 & 0x3FFFFFF;
	    pw2 = c2 & 0x3FFFFFF;
	    pw3 = c3 & 0x3FFFFFF;
	    pw4 = c4 & 0xFFFFFF;

	    // Go to the next bit
	    bigSkip >>>= 1;
	}

	// Store coefficients
	bm0 = r0;
	bm1 = r1;
	bm2 = r2;
	bm3 = r3;
	bm4 = r4;
    }

    // Random double in interval [0, 1)
    public double rnd() {
	// Advance
	++numRandoms;

        // Multiply in 26-bit cells
	long c0 = (a0 * M0);
	// Each product of two cells is below 2^52, so five of them plus a carry stay below 2^55 and
	// fit in a long.
	long c1 = (a1 * M0 + a0 * M1) + (c0 >>> 26);
	long c2 = (a2 * M0 + a1 * M1 + a0 * M2) + (c1 >>> 26);
	long c3 = (a3 * M0 + a2 * M1 + a1 * M2 + a0 * M3) + (c2 >>> 26);
	long c4 = (a4 * M0 + a3 * M1 + a2 * M2 + a1 * M3 + a0 * M4)
		+ (c3 >>> 26);

        // Store result into 26-bit cells
	a0 = c0 & 0x3FFFFFF;
	a1 = c1 & 0x3FFFFFF;
	a2 = c2 & 0x3FFFFFF;
	a3 = c3 & 0x3FFFFFF;
	a4 = c4 & 0xFFFFFF;

	// Convert cells to double
	return a0 * X0 + a1 * X1 + a2 * X2 + a3 * X3 + a4 * X4;
    }

    // Restart from the seed and skip n big skips in the sequence
    public void bigSkip(int n) {
	// Reset number of randoms
	numRandoms = 0;
	// Drops a cached normal so the restarted sequence repeats exactly.
	isNormComputed = false;

	// Setup skipping coefficients, starting from 1
	long r0, r1, r2, r3, r4;
	r0 = 1; r1 = 0; r2 = 0; r3 = 0; r4 = 0;

	// Power of 2 multiplier = B^(2^k)
	long pw0, pw1, pw2, pw3, pw4;
	// Computes r = B^n mod 2^128, so the state becomes seed * M^(bigSkip*n), n big skips past the
	// seed.
	pw0 = bm0; pw1 = bm1; pw2 = bm2; pw3 = bm3; pw4 = bm4;

	// Check next bit of n:
	// 1) multiply current coefficient by the power of 2 multiplier if bit is set,
	// 2) square the power of 2 multiplier
	long c0, c1, c2, c3, c4;
	// n is an int shifted with >>>, so a negative n counts as its unsigned 32-bit value.
	while (n != 0) {
	    if ((n & 1) == 1) {
		// Multiply current coefficient by the power of 2 multiplier
		c0 = (r0 * pw0);
		c1 = (r1 * pw0 + r0 * pw1) + (c0 >>> 26);
		c2 = (r2 * pw0 + r1 * pw1 + r0 * pw2) + (c1 >>> 26);
		c3 = (r3 * pw0 + r2 * pw1 + r1 * pw2 + r0 * pw3) + (c2 >>> 26);
		c4 = (r4 * pw0 + r3 * pw1 + r2 * pw2 + r1 * pw3 + r0 * pw4)
			+ (c3 >>> 26);

		// Store result into 26-bit cells of the current coefficient
		r0 = c0 & 0x3FFFFFF;
		r1 = c1 & 0x3FFFFFF;
		r2 = c2 & 0x3FFFFFF;
		r3 = c3 & 0x3FFFFFF;
		r4 = c4 & 0xFFFFFF;
	    }

	    // Rise power of 2 multiplier to the next power of 2
	    c0 = (pw0 * pw0);
	    c1 = (pw1 * pw0 + pw0 * pw1) + (c0 >>> 26);
	    c2 = (pw2 * pw0 + pw1 * pw1 + pw0 * pw2) + (c1 >>> 26);
	    c3 = (pw3 * pw0 + pw2 * pw1 + pw1 * pw2 + pw0 * pw3) + (c2 >>> 26);
	    c4 = (pw4 * pw0 + pw3 * pw1 + pw2 * pw2 + pw1 * pw3 + pw0 * pw4)
		    + (c3 >>> 26);

	    // Store result into 26-bit cells of power of 2 multiplier
	    pw0 = c0 & 0x3FFFFFF;
	    pw1 = c1 & 0x3FFFFFF;
	    pw2 = c2 & 0x3FFFFFF;
	    pw3 = c3 & 0x3FFFFFF;
	    pw4 = c4 & 0xFFFFFF;

	    // Go to the next bit
	    n >>>= 1;
	}

	// Apply computed shift to the seed
	c0 = (s0 * r0);
	c1 = (s1 * r0 + s0 * r1) + (c0 >>> 26);
	c2 = (s2 * r0 + s1 * r1 + s0 * r2) + (c1 >>> 26);
	c3 = (s3 * r0 + s2 * r1 + s1 * r2 + s0 * r3) + (c2 >>> 26);
	c4 = (s4 * r0 + s3 * r1 + s2 * r2 + s1 * r3 + s0 * r4) + (c3 >>> 26);

	// Store result into current state
	a0 = c0 & 0x3FFFFFF;
	a1 = c1 & 0x3FFFFFF;
	a2 = c2 & 0x3FFFFFF;
	a3 = c3 & 0x3FFFFFF;
	a4 = c4 & 0xFFFFFF;
    }

    // Get number of random numbers generated since last bigSkip()
    public long getNumRandoms() {
	return numRandoms;
    }

    public String toString() {
	return String.format(Locale.US,
		"(%06X, %07X, %07X, %07X, %07X) = %f, num = %d",
		a4, a3, a2, a1, a0,
		a0 * X0 + a1 * X1 + a2 * X2 + a3 * X3 + a4 * X4,
		numRandoms);
    }

    // Set current state to the seed advanced by 2^power random numbers
    private void skip2(int power) {
	// Reset number of randoms
	numRandoms = 0;

	// Power of 2 multiplier = M^(2^k)
	long pw0, pw1, pw2, pw3, pw4;
	pw0 = M0; pw1 = M1; pw2 = M2; pw3 = M3; pw4 = M4;

	// Square the multiplier power times
	long c0, c1, c2, c3, c4;
	// Squaring power times gives M^(2^power); power <= 0 leaves M, one step past the seed.
	while (power > 0) {
	    // Rise power of 2 multiplier to the next power of 2
	    c0 = (pw0 * pw0);
	    c1 = (pw1 * pw0 + pw0 * pw1) + (c0 >>> 26);
	    c2 = (pw2 * pw0 + pw1 * pw1 + pw0 * pw2) + (c1 >>> 26);
	    c3 = (pw3 * pw0 + pw2 * pw1 + pw1 * pw2 + pw0 * pw3) + (c2 >>> 26);
	    c4 = (pw4 * pw0 + pw3 * pw1 + pw2 * pw2 + pw1 * pw3 + pw0 * pw4)
		    + (c3 >>> 26);

	    // Store result into 26-bit cells of power of 2 multiplier
	    pw0 = c0 & 0x3FFFFFF;
	    pw1 = c1 & 0x3FFFFFF;
	    pw2 = c2 & 0x3FFFFFF;
	    pw3 = c3 & 0x3FFFFFF;
	    pw4 = c4 & 0xFFFFFF;

	    --power;
	}

	// Apply computed shift to the seed
	c0 = (s0 * pw0);
	c1 = (s1 * pw0 + s0 * pw1) + (c0 >>> 26);
	c2 = (s2 * pw0 + s1 * pw1 + s0 * pw2) + (c1 >>> 26);
	c3 = (s3 * pw0 + s2 * pw1 + s1 * pw2 + s0 * pw3) + (c2 >>> 26);
	c4 = (s4 * pw0 + s3 * pw1 + s2 * pw2 + s1 * pw3 + s0 * pw4)
		+ (c3 >>> 26);

	// Store result into current state
	a0 = c0 & 0x3FFFFFF;
	a1 = c1 & 0x3FFFFFF;
	a2 = c2 & 0x3FFFFFF;
	a3 = c3 & 0x3FFFFFF;
	a4 = c4 & 0xFFFFFF;
    }

    /**
     * Prints the state 2^i steps past the seed for i from 0 to 127.
     */
    public static void main(String[] args) {
	Rnd128 rnd = new Rnd128();
	System.out.println(rnd);
	for (int i = 0; i < 128; i++) {
	    rnd.skip2(i);
	    System.out.printf("%3d: %s%n", i, rnd);
	}
    }
}
