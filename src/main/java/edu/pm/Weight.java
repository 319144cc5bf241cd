package edu.pm;

import java.io.Serializable;

/**
 * Весовая функция.
 */
public interface Weight<I extends Individual> extends Serializable {
    /**
     * Вычисляет значение весовой функции для заданного индивидуума в целочисленной арифметике, 
     * используя 30 бит дробной части
     * <p>
     * Возвращаемое значение в диапазоне от 0 до 2<sup>30</sup>.
     * 
     * @param individual индивидуум
     * @return значение весовой функции для заданного индивидуума
     */
    int getWeight(I individual);
}
