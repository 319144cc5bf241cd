package edu.pm;

import java.io.Serializable;

/**
 * {@code Individual} is an object that has its own behavior
 * in a {@link Community community}.
 * Таким образом, {@code Individual} это основной структурный элемент модели.
 */
public class Individual implements Serializable {

    /**
     * Ключ индивида: 0 — свободен, положительный — активен, отрицательный — новый.
     */
    int key = 0;

    public final boolean isFree() {
        return key == 0;
    }

    public final boolean isActive() {
        return key > 0;
    }

    public final boolean isNew() {
        return key < 0;
    }

}
