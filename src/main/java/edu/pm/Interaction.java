package edu.pm;

import java.io.Serializable;

/**
 * Взаимодействия между индивидами. Класс взаимодействия задает тип взаимодействия между индивидами.
 */
public interface Interaction extends Serializable {

    /**
     * Возвращает задаваемую данным типом взаимодействия величину интенсивности.
     * @return величина интенсивности взаимодействия.
     */
    double getIntensity();

    /**
     * Carries out one occurrence of this interaction. May throw PmException.
     */
    void execute() throws PmException;

}
