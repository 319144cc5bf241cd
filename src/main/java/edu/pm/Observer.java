/*
 * Contract for a serializable collector bound to a Community, told of iteration starts and steps,
 * returning per-iteration results.
 */
package edu.pm;

import edu.pm.tools.QReal;

import java.io.Serializable;

public interface Observer extends Serializable {

    double getEndTime();

    void bind(Community community) throws PmException;

    void iterationStarted(int iter) throws PmException;

    void beforeStep(int iter, QReal time);

    Serializable getResult(int iter, QReal time) throws PmException;

}
