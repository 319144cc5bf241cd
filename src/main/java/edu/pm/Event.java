package edu.pm;

import java.io.Serializable;

/**
 * Событие. Содержит алгоритм, который вызывается в заданный момент.
 */
public interface Event extends Serializable {
    /**
     * Runs the event's action at its scheduled time. May throw PmException.
     */
    void execute() throws PmException;
}
