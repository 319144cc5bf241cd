/*
 * Holds a number as a double plus a correction that keeps what rounding dropped when adding to it,
 * so differences and comparisons are finer than the double alone.
 */
package edu.pm.tools;

import java.io.Serializable;

// Value kept as a double plus a correction term

public final class QReal implements Comparable<QReal>, Serializable {

    // Data: value = mv + dv;
    private final double mv;
    private final double dv;

    public QReal(double value) {
	this.mv = value;
	this.dv = 0;
    }

    public QReal(QReal qReal, double a) {
	a += qReal.dv;
	mv = qReal.mv + a;
	// aa is how much of a actually reached mv; dv keeps the rest. Example: mv 1e16 plus a 1 rounds
	// to 1e16, so aa 0, dv 1.
	double aa = mv - qReal.mv;
	dv = a - aa;
    }

    public double difference(QReal subtrahend) {
	// Main parts are subtracted first so small corrections are not swamped.
	return mv - subtrahend.mv + (dv - subtrahend.dv);
    }

    public double difference(double subtrahend) {
	return mv - subtrahend + dv;
    }

    public double asDouble() {
	return mv;
    }

    public int compareTo(QReal o) {
	double d = mv - o.mv + (dv - o.dv);
	return d < 0 ? -1 : d > 0 ? 1 : 0;
    }

    @Override public boolean equals(Object obj) {
	return this == obj || obj instanceof QReal &&
		difference((QReal)obj) == 0;
    }

    @Override public int hashCode() {
	long temp = mv != 0.0d ? Double.doubleToLongBits(mv) : 0L;
	int result = (int)(temp ^ (temp >>> 32));
	temp = dv != 0.0d ? Double.doubleToLongBits(dv) : 0L;
	result = 31 * result + (int)(temp ^ (temp >>> 32));
	return result;
    }

    @Override public String toString() {
	return Double.toString(mv);
    }
}
