/*
 * Records the named community variables at n+1 evenly spaced times from startTime to endTime into
 * one row per time. bind must run first to resolve the variables and allocate the rows. Before
 * each step, beforeStep fills every grid point still ahead for which toTime.difference(time) is
 * positive. getResult fills whatever points remain and returns the same array, which later
 * iterations overwrite.
 */
package edu.pm;

import edu.pm.tools.QReal;

import java.util.Arrays;

/**
 * Класс для наблюдения за траекторией переменных
 */
public class TrajectoryObserver implements Observer {
    private final double startTime;
    private final double endTime;
    private final int n;
    private final String[] names;
    private Variable[] variables = null;
    private double[][] values = null;
    private int timeId = 0;

    TrajectoryObserver(double startTime, double endTime, int n, String[] names) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.names = names;
        this.n = n;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof TrajectoryObserver))
            return false;
        TrajectoryObserver that = (TrajectoryObserver) obj;
        return (this.startTime == that.startTime)
                && (this.endTime == that.endTime)
                && (this.n == that.n)
                && Arrays.equals(this.names, that.names);
    }

    @Override
    public int hashCode() {
        // Leaves out the times, which still agrees with equals because equal observers also have
        // equal n and names.
        return 31 * n + Arrays.hashCode(names);
    }

    @Override
    public double getEndTime() {
        return endTime;
    }

    @Override
    public void bind(Community community) throws PmException {
        variables = new Variable[names.length];
        values = new double[n + 1][names.length];
        for (int k = 0; k < variables.length; k++)
            variables[k] = community.getVariable(names[k]);
    }

    @Override
    public void iterationStarted(int iter) {
        // Restarts sampling from the first grid point for each iteration.
        timeId = 0;
    }

    @Override
    public void beforeStep(int iter, QReal toTime) {
        while (timeId <= n) {
            double time = startTime + timeId * (endTime - startTime) / n;
            // Negated test, so a non-comparable (NaN) difference also stops sampling.
            if (!(toTime.difference(time) > 0))
                break;
            double[] v = values[timeId];
            int len = variables.length;
            for (int j = 0; j < len; j++)
                v[j] = variables[j].value(time);
            timeId++;
        }
    }

    @Override
    public double[][] getResult(int iter, QReal currentTime) {
        // Remaining points are each evaluated at their own grid time, whatever the current time
        // is.
        while (timeId <= n) {
            double time = startTime + timeId * (endTime - startTime) / n;
            double[] v = values[timeId];
            int len = variables.length;
            for (int j = 0; j < len; j++)
                v[j] = variables[j].value(time);
            timeId++;
        }

        return values;
    }
}
