/*
 * Scales a real-valued weight so that maxWeight maps to 2^30 and rounds half up: with maxWeight 2
 * and a real weight 1, factor is 2^29 and the result is 536870912.
 */
package edu.pm;

/**
 * Вещественная весовая функция, приводимая к целочисленной шкале
 */
abstract class RealWeight<I extends Individual> implements Weight<I> {
    private final double factor;

    protected RealWeight(double maxWeight) {
        factor = (1 << 30) / maxWeight;
    }

    public abstract double getRealWeight(I individual);

    @Override
    public final int getWeight(I individual) {
        return (int) StrictMath.floor(factor * getRealWeight(individual) + 0.5);
    }
}
