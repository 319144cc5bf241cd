package edu.pm;

import java.io.Serializable;

/**
 * {@code Individual} — объект, обладающий собственным поведением
 * в {@link Community сообществе}.
 * Таким образом, {@code Individual} это основной структурный элемент модели.
 */
public class Individual implements Serializable {

    /**
     * Ключ индивида: 0 — свободен, положительный — активен, отрицательный — новый.
     */
    int key = 0;

    /**
     * State depends only on the sign of key, so exactly one of the three holds.
     */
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
