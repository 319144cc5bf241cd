/*
 * Checks the generators Rnd128 and Rnd40 against exact BigInteger arithmetic, and checks that
 * QReal keeps small time steps. states captures what a generator's main prints and rebuilds each
 * state from its hex cells. checkSkipTable compares those states with successive squarings of the
 * multiplier. Further tests restart streams with bigSkip and add small steps to a large QReal.
 */
package edu.pm.tools;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class RndTest {

	/** Выполняет main и возвращает состояния генератора из строк его вывода. */
	static List<BigInteger> states(Consumer<String[]> main, Pattern state, int[] cellBits) {
		// System.out is restored in finally even if main throws, because later output and other
		// tests depend on it.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.accept(new String[0]);
		} finally {
			System.setOut(out);
		}
		List<BigInteger> states = new ArrayList<>();
		for (String line : buffer.toString().split("\\R")) {
			Matcher m = state.matcher(line);
			assertTrue(m.find(), line);
			BigInteger value = BigInteger.ZERO;
			// The cells are joined from the first group on, each shifted by its width. For Rnd128
			// the widths 24 + 4 * 26 add up to 128 bits.
			for (int g = 1; g <= cellBits.length; g++)
				value = value.shiftLeft(cellBits[g - 1]).add(new BigInteger(m.group(g), 16));
			states.add(value);
		}
		return states;
	}

	/** Строка i + 1 — начальное состояние, умноженное на multiplier^(2^i) по модулю 2^bits. */
	static void checkSkipTable(List<BigInteger> states, BigInteger multiplier, int bits, int numLines) {
		assertEquals(numLines, states.size());
		BigInteger modulus = BigInteger.ONE.shiftLeft(bits);
		// The power is squared modulo 2^bits on each line, so line i is checked against
		// multiplier^(2^(i - 1)).
		BigInteger power = multiplier;
		for (int i = 1; i < numLines; i++) {
			assertEquals(states.get(0).multiply(power).mod(modulus), states.get(i), "line " + i);
			power = power.multiply(power).mod(modulus);
		}
	}

	@Test
	void mainsPrintTheSkipTables() {
		// This builds the 128-bit multiplier from five parts at 26-bit offsets, in the same layout
		// as the printed states.
		BigInteger m128 = BigInteger.valueOf(16382667).shiftLeft(104)
				.add(BigInteger.valueOf(21375263).shiftLeft(78))
				.add(BigInteger.valueOf(23806020).shiftLeft(52))
				.add(BigInteger.valueOf(10735332).shiftLeft(26))
				.add(BigInteger.valueOf(14919573));
		checkSkipTable(states(Rnd128::main,
				Pattern.compile("\\(([0-9A-F]+), ([0-9A-F]+), ([0-9A-F]+), ([0-9A-F]+), ([0-9A-F]+)\\)"),
				new int[] {24, 26, 26, 26, 26}), m128, 128, 129);
		checkSkipTable(states(Rnd40::main, Pattern.compile("a = 0x([0-9A-F]{10})"), new int[] {40}),
				BigInteger.valueOf(5).pow(17), 40, 41);
	}

	@Test
	void bigSkipRestartsTheStreamAndSkipsItsLength() {
		Rnd[] generators = {new Rnd128(987654321, 1001), new Rnd40(987654321, 1001)};
		for (Rnd rnd : generators) {
			// Stream 0 is drawn 1001 times. The first value after bigSkip(1) must equal the 1002nd
			// value of stream 0, and the counter must restart at 0. So each stream covers 1001
			// draws, the second argument of the constructor.
			rnd.bigSkip(0);
			for (int i = 0; i < 1001; i++)
				rnd.rnd();
			assertEquals(1001, rnd.getNumRandoms());
			double afterSkip = rnd.rnd();

			rnd.bigSkip(1);
			assertEquals(0, rnd.getNumRandoms());
			assertEquals(afterSkip, rnd.rnd());

			rnd.bigSkip(3);
			double[] first = {rnd.rnd(), rnd.rnd(), rnd.rndExp(2)};
			// Restarting stream 3 must repeat the same sequence, rndExp included.
			rnd.bigSkip(3);
			assertArrayEquals(first, new double[] {rnd.rnd(), rnd.rnd(), rnd.rndExp(2)});
		}
	}

	@Test
	void qRealKeepsSmallStepsOfALargeTime() {
		// The spacing of doubles near 1e9 is about 1.19e-7. Half of that is about 6e-8, more than
		// 1e-8, so each addition of 1e-8 to the plain double rounds back to 1e9. QReal must keep
		// all 1000 steps and reach a difference of 1e-5.
		QReal time = new QReal(1e9);
		double plain = 1e9;
		for (int i = 0; i < 1000; i++) {
			time = new QReal(time, 1e-8);
			plain += 1e-8;
		}
		assertEquals(1e9, plain);
		assertEquals(1e-5, time.difference(1e9), 1e-12);
		assertEquals(1, time.compareTo(new QReal(1e9)));
	}
}
