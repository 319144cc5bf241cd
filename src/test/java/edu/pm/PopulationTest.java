/*
 * Tests for Population keys, the commit step, weighted drawing and the two integer weight tables.
 * The tests check the individuals' keys and states as they are put, committed, deleted and drawn,
 * and compare draw frequencies with weight shares. checkTable checks totals, weights per id and
 * lookup by fraction for a table filled with known weights.
 */
package edu.pm;

import edu.pm.LocalServer.Model;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PopulationTest {

    @Test
    void putsCommitsDrawsAndDeletes() throws Exception {
        Model model = new Model();
        Population<Individual> population = new Population<>(model, "P");
        Individual a = new Individual();
        Individual b = new Individual();
        Individual c = new Individual();
        population.putIndividual(a);
        population.putIndividual(b);
        population.putIndividual(c);
        assertTrue(a.isNew());
        assertEquals(-3, c.key);
        assertTrue(population.delete(b));
        assertTrue(b.isFree());
        assertEquals(-2, c.key);
        assertNull(population.peekRandomIndividual());

        population.commitStep();
        assertTrue(a.isActive());
        assertEquals(2, c.key);
        assertFalse(population.delete(b));
        assertTrue(population.delete(a));
        assertTrue(a.isFree());
        assertEquals(1, c.key);
        // After a is deleted, P.size still reads 2 while P.activeSize reads 1.
        assertEquals(2, model.getVariable("P.size").value(0));
        assertEquals(1, model.getVariable("P.activeSize").value(0));
        assertSame(c, population.peekRandomIndividual());
        // drawRandomIndividual removes c and marks it free, which leaves nothing for a second
        // draw.
        assertSame(c, population.drawRandomIndividual());
        assertTrue(c.isFree());
        assertNull(population.drawRandomIndividual());
    }

    @Test
    void refusesToDeleteByAKeyOfAnotherIndividual() throws Exception {
        Model model = new Model();
        Population<Individual> first = new Population<>(model, "first");
        Population<Individual> second = new Population<>(model, "second");
        Individual x = new Individual();
        first.putIndividual(x);
        second.putIndividual(new Individual());
        assertThrows(PmException.class, () -> second.delete(x));
        first.commitStep();
        second.commitStep();
        assertThrows(PmException.class, () -> second.delete(x));
    }

    /**
     * The weight w, from 1 to 4, also serves as the index in the draw counts.
     */
    static class Cell extends Individual {
        final int w;

        Cell(int w) {
            this.w = w;
        }
    }

    /**
     * peekRandomIndividual does not remove anyone, so all 20000 draws see the same population.
     * Index 0 of counts stays unused because w starts at 1. Each share must match weight / total
     * within 0.015.
     */
    static void assertDrawnInProportion(Population<Cell> population, int k, double... weights) {
        double total = 0;
        for (double weight : weights)
            total += weight;
        int[] counts = new int[weights.length + 1];
        for (int i = 0; i < 20000; i++)
            counts[population.peekRandomIndividual(k).w]++;
        for (int w = 1; w <= weights.length; w++)
            assertEquals(weights[w - 1] / total, counts[w] / 20000.0, 0.015, "weight " + k + ", cell " + w);
    }

    @Test
    void drawsInProportionToWeights() throws Exception {
        for (boolean twoWeights : new boolean[] {false, true}) {
            Model model = new Model();
            Population<Cell> population = new Population<>(model, "P");
            population.addWeight("w", new RealWeight<>(4) {
                @Override
                public double getRealWeight(Cell cell) {
                    return cell.w;
                }
            });
            if (twoWeights)
                population.addWeight("v", cell -> (5 - cell.w) << 20);
            population.clear();
            for (int w = 1; w <= 4; w++)
                population.putIndividual(new Cell(w));
            population.commitStep();
            // RealWeight с наибольшим весом 4: единица веса — 2^28
            assertEquals(10L << 28, model.getVariable("P.w").value(0));
            assertDrawnInProportion(population, 0, 1, 2, 3, 4);
            if (twoWeights)
                assertDrawnInProportion(population, 1, 4, 3, 2, 1);

            // After one cell is drawn by weight 0 and the step is committed, its weights drop out.
            // If w = 3 is drawn, the total becomes 7 << 28 and the shares become 1, 2, 0, 4.
            Cell drawn = population.drawRandomIndividual(0);
            assertTrue(drawn.isFree());
            population.commitStep();
            double[] w = {1, 2, 3, 4};
            double[] v = {4, 3, 2, 1};
            w[drawn.w - 1] = 0;
            v[drawn.w - 1] = 0;
            assertEquals((10L - drawn.w) << 28, population.getTotalWeight(0));
            assertDrawnInProportion(population, 0, w);
            if (twoWeights)
                assertDrawnInProportion(population, 1, v);

            while (population.drawRandomIndividual() != null) ;
            population.commitStep();
            assertEquals(0, model.getVariable("P.w").value(0));
        }
    }

    /** Проверяет веса и выбор по весу для весов (k + 1) * (id + 1), id < size. */
    static void checkTable(IntWeightTable table, int numWeights, int size, int... ids) {
        // With weights (k + 1) * (id + 1), the total for weight k is (k + 1) * size * (size + 1) /
        // 2. The fraction (below + 0.5) / total lies inside the range of id. For example, for k =
        // 0 and id = 1, below is 1 and the fraction is 1.5 / total, past id 0's range [0, 1).
        int[] w = new int[numWeights];
        for (int k = 0; k < numWeights; k++)
            assertEquals((k + 1) * (long) size * (size + 1) / 2, table.getTotal(k));
        for (int id : ids) {
            table.fillWeights(id, w);
            for (int k = 0; k < numWeights; k++) {
                assertEquals(id < size ? (k + 1) * (id + 1) : 0, w[k]);
                long below = (k + 1) * (long) id * (id + 1) / 2;
                if (id < size)
                    assertEquals(id, table.get(k, (below + 0.5) / table.getTotal(k)));
            }
        }
    }

    @Test
    void weightTablesGrowShrinkAndRefuseNegativeWeights() throws Exception {
        IntWeightTable[] tables = {new UnoWeightTable(), new MultiWeightTable(2)};
        for (int t = 0; t < tables.length; t++) {
            IntWeightTable table = tables[t];
            for (int id = 0; id < 3000; id++)
                table.add(id, id + 1, 2 * (id + 1));
            table.setSize(3000);
            checkTable(table, t + 1, 3000, 0, 1023, 1024, 2047, 2999);
            for (int id = 1000; id < 3000; id++)
                table.add(id, -(id + 1), -2 * (id + 1));
            table.setSize(1000);
            checkTable(table, t + 1, 1000, 0, 511, 999, 2000);
            // Id 0 has weights 1 and 2, so the deltas -2 and -4 would make them negative.
            assertThrows(PmException.class, () -> table.add(0, -2, -4));
        }
    }
}
