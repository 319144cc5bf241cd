package edu.pm;

// Serializable обеспечивается Event

/**
 * Событие индивида. Выполняется, только если индивид не свободен.
 */
public abstract class IndividualEvent<I extends Individual> implements Event {

    protected final I individual;

    protected IndividualEvent(I individual) {
        this.individual = individual;
    }

    @Override
    public final void execute() throws PmException {
        // Runs for active (positive) and new (negative) individuals. Free ones with key 0 are
        // skipped.
        if (individual.key != 0) {
            executeIfAlive();
        }
    }

    public abstract void executeIfAlive() throws PmException;

}
