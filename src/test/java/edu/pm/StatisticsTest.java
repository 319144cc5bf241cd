/*
 * Tests for StatisticDataHandler: how its observer samples a variable on the time grid, and the
 * CSV it writes. The CSV holds the mean, the half-width and the variance for each grid point,
 * computed over the results processed so far.
 */
package edu.pm;

import edu.pm.LocalServer.Model;
import edu.pm.tools.QReal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class StatisticsTest {

    @TempDir
    Path dir;

    @Test
    void observerSamplesVariablesOnTheGrid() throws Exception {
        Model model = new Model();
        double[] x = {1};
        model.addVariable("x", time -> x[0]);
        StatisticDataHandler handler = new StatisticDataHandler(
                dir.resolve("x.csv").toString(), 1, TimeUnit.HOURS, 2, 0, 4, 4, "x");
        Observer observer = handler.createObserver();
        observer.bind(model);
        observer.iterationStarted(0);
        observer.beforeStep(0, new QReal(1.5));
        x[0] = 2;
        observer.beforeStep(0, new QReal(2));
        x[0] = 3;
        observer.beforeStep(0, new QReal(3.5));
        x[0] = 5;
        double[][] result = (double[][]) observer.getResult(0, new QReal(4));
        assertArrayEquals(new double[] {1, 1, 3, 3, 5}, CommunityTest.column(result, 0));
    }

    @Test
    void writesMeanHalfWidthAndVariance() throws Exception {
        Path file = dir.resolve("x.csv");
        StatisticDataHandler handler = new StatisticDataHandler(file.toString(), 1, TimeUnit.HOURS, 2, 0, 4, 2, "x", "y");
        String header = "time;num;;E(x);dE(x);V(x);;E(y);dE(y);V(y)";

        handler.saveResults();
        // Without any results, each row has num 0 and all statistics 0.0. The time field is cut
        // off before the comparison.
        for (String[] row : RunTest.rows(file, header))
            assertEquals("0;;0.0;0.0;0.0;;0.0;0.0;0.0", String.join(";", row).substring(row[0].length() + 1));

        handler.processResult(0, new double[][] {{1, 10}, {2, 10}, {3, 10}});
        handler.saveResults();
        List<String[]> rows = RunTest.rows(file, header);
        for (int i = 0; i < 3; i++) {
            assertEquals(2.0 * i, Double.parseDouble(rows.get(i)[0]));
            assertEquals("1", rows.get(i)[1]);
            assertEquals(i + 1, Double.parseDouble(rows.get(i)[3]));
            assertEquals(0, Double.parseDouble(rows.get(i)[4]));
            assertEquals(0, Double.parseDouble(rows.get(i)[5]));
        }

        // Together with the first result, x has the samples {1, 3}, {2, 2} and {3, 7}. The means
        // are 2, 2 and 5. The variances, with divisor num - 1, are 2, 0 and 8. The half-widths are
        // 2 * sqrt(2 / 2) = 2, 0 and 2 * sqrt(8 / 2) = 4.
        handler.processResult(1, new double[][] {{3, 10}, {2, 10}, {7, 10}});
        handler.saveResults();
        rows = RunTest.rows(file, header);
        double[][] expected = {{2, 2, 2}, {2, 0, 0}, {5, 4, 8}}; // E, u * sqrt(V / num), V
        for (int i = 0; i < 3; i++) {
            assertEquals("2", rows.get(i)[1]);
            for (int c = 0; c < 3; c++)
                assertEquals(expected[i][c], Double.parseDouble(rows.get(i)[3 + c]), 1e-9);
            // y is always 10, so its mean is 10 and its variance is 0.
            assertEquals(10, Double.parseDouble(rows.get(i)[7]));
            assertEquals(0, Double.parseDouble(rows.get(i)[9]));
        }
    }
}
