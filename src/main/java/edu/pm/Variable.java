package edu.pm;

import java.io.Serializable;

/**
 * Переменная со значением, заданным во времени
 */
public interface Variable extends Serializable {
    /**
     * Возвращает значение переменной, соответствующее заданному времени
     * 
     * @param time время
     * @return значение переменной в указанное время
     */
    double value(double time);
}
