/*
 * Collects trajectory results from repeated runs, adding each variable's value at each of n+1 grid
 * times into per-point sums and sums of squares. The TrajectoryObserver it creates produces those
 * n+1 by names.length arrays. Saving writes a semicolon-separated table with, for each variable,
 * the mean, u times the standard error, and the sample variance. The table goes to a fresh
 * numbered file that is then renamed over the target, and processResult saves again once
 * savePeriod milliseconds have passed since the last save.
 */
package edu.pm;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StatisticDataHandler implements DataHandler {
    private final String fileName;
    private final long savePeriod;
    /**
     * Multiplier applied to the standard error in the dE column.
     */
    private final double u;

    private final double startTime;
    private final double endTime;
    private final int n;
    private final String[] names;

    private int num = 0;
    private final double[][] sum;
    private final double[][] sum2;

    private long lastSaveTime = System.currentTimeMillis();

    public StatisticDataHandler(String fileName, long savePeriod, TimeUnit timeUnit, double u,
                                double startTime, double endTime, int n, String... names)
    {
        this.fileName = fileName;
        this.savePeriod = timeUnit.toMillis(savePeriod);
        this.u = u;

        this.startTime = startTime;
        this.endTime = endTime;
        this.n = n;
        this.names = names;
        // One row per grid time, one column per variable.
        sum = new double[n + 1][names.length];
        sum2 = new double[n + 1][names.length];
    }

    @Override
    public Observer createObserver() {
        return new TrajectoryObserver(startTime, endTime, n, names);
    }

    @Override
    public synchronized void processResult(int iter, Object result) {
        double[][] values = (double[][]) result;
        int numVariables = names.length;
        num++;
        for (int i = 0; i <= n; i++) {
            final double[] v = values[i];
            final double[] s = sum[i];
            final double[] s2 = sum2[i];
            for (int k = 0; k < numVariables; k++) {
                double x = v[k];
                s[k] += x;
                s2[k] += x * x;
            }
        }

        // Saves are driven by incoming results; nothing is written while none arrive.
        if (lastSaveTime + savePeriod < System.currentTimeMillis())
            saveResults();
    }

    @Override
    public void saveResults() {
        try {
            File newFile = getTmpFile();
            PrintStream ps = new PrintStream(newFile);
            try {
                ps.print("time;num");
                for (String name : names)
                    ps.print(";;E(" + name + ");dE(" + name + ");V(" + name + ")");
                ps.println();

                int numVariables = names.length;
                for (int i = 0; i <= n; i++) {
                    // Same grid as the observer: startTime 0, endTime 10 and n 4 give times 0,
                    // 2.5, 5, 7.5 and 10.
                    double time = startTime + i * (endTime - startTime) / n;
                    ps.printf(Locale.US, "%g;%d", time, num);
                    if (num == 0)
                        for (String name : names)
                            ps.print(";;0.0;0.0;0.0");
                    else {
                        final double[] s = sum[i];
                        final double[] s2 = sum2[i];
                        for (int k = 0; k < numVariables; k++) {
                            final double sk = s[k];
                            // Sample variance from the running sums; for values 1 and 3, s=4,
                            // s2=10, giving (10-16/2)/1 = 2. With one run it is set to 0 to avoid
                            // dividing by zero.
                            final double vk = num <= 1 ? 0 : (s2[k] - sk * sk / num) / (num - 1);
                            ps.printf(Locale.US, ";;%g;%g;%g", sk / num, u * Math.sqrt(vk / num), vk);
                        }
                    }

                    ps.println();
                }
            } finally {
                ps.close();
            }

            // The old file is deleted first, since renameTo may fail onto an existing file; if the
            // rename still fails, the results stay in the numbered file.
            File oldFile = new File(fileName);
            oldFile.delete();
            if (newFile.renameTo(oldFile)) {
                System.out.printf(Locale.US, "[%tF %<tT] [StatisticDataHandler] File '%s' updated.%n", new Date(), fileName);
            } else
                System.out.printf(Locale.US, "[%tF %<tT] [StatisticDataHandler] File '%s' is blocked. Results saved to file '%s'.%n", new Date(), fileName, newFile.getName());
            lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // Sets lastSaveTime so that lastSaveTime + savePeriod equals now plus 60000, and the
            // next attempt comes a minute later.
            lastSaveTime = System.currentTimeMillis() - savePeriod + 60000;
        }
    }

    /**
     * Returns the first name of the form fileName.0, fileName.1, … that does not exist yet.
     */
    private File getTmpFile() {
        for (int i = 0; ; i++) {
            File file = new File(fileName + "." + i);
            if (!file.exists())
                return file;
        }
    }
}
