/*
 * Tests for event and interaction scheduling in Community, mostly run through LocalServer.run,
 * which computes iteration 0 with a trajectory observer over a grid from 0 to endTime and returns
 * the samples as rows of variable values. Each test builds a Model, adds interactions, timed
 * events, populations or its own observer, and then checks counts, the order of execution or the
 * sampled columns. The last tests check CommunityComputingServer on bad model classes and when
 * iterations are handed out, and check that EventSequence keeps its times in order.
 */
package edu.pm;

import edu.pm.LocalServer.Model;
import edu.pm.tools.QReal;
import edu.pm.tools.Rnd128;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class CommunityTest {

    /**
     * Returns the given intensity unchanged, so tests can also pass negative, NaN or infinite
     * values.
     */
    static Interaction interaction(double intensity, Event action) {
        return new Interaction() {
            @Override
            public double getIntensity() {
                return intensity;
            }

            @Override
            public void execute() throws PmException {
                action.execute();
            }
        };
    }

    @Test
    void choosesInteractionsInProportionToIntensities() throws Exception {
        Model model = new Model();
        int[] counts = new int[3];
        model.addInteraction(interaction(1, () -> counts[0]++));
        model.addInteraction(interaction(0, () -> counts[1]++));
        model.addInteraction(interaction(3, () -> counts[2]++));
        LocalServer.run(model, 2500, 1, "iter");
        int total = counts[0] + counts[1] + counts[2];
        // The expected count is total intensity times end time: 4 * 2500 = 10000, with a tolerance
        // of 400.
        assertEquals(4 * 2500, total, 400);
        assertEquals(0, counts[1]);
        assertEquals(0.75, counts[2] / (double) total, 0.02);
    }

    @Test
    void runsEventsAndInteractionsInTimeOrder() throws Exception {
        Model model = new Model();
        List<Double> interactionTimes = new ArrayList<>();
        List<Double> times = new ArrayList<>();
        // Каждое взаимодействие планирует событие через 0.25: события и взаимодействия чередуются
        model.addInteraction(interaction(2, () -> {
            interactionTimes.add(model.currentTime.asDouble());
            times.add(model.currentTime.asDouble());
            model.addEvent(new QReal(model.currentTime, 0.25), () -> times.add(model.currentTime.asDouble()));
        }));
        LocalServer.run(model, 1000, 1, "iter");
        // An intensity of 2 over 1000 time units gives about 2000 interactions.
        assertEquals(2000, interactionTimes.size(), 150);
        for (int i = 1; i < times.size(); i++)
            assertTrue(times.get(i - 1) <= times.get(i), "step " + i);
        // An event due after end time 1000 is not run, so only interactions at t ≤ 999.75 add an
        // event entry to times.
        long events = interactionTimes.stream().filter(t -> t + 0.25 <= 1000).count();
        assertEquals(interactionTimes.size() + events, times.size());
    }

    @Test
    void runsEventsOnlyInOrderWithTiesTogether() throws Exception {
        Model model = new Model();
        Population<Individual> population = new Population<>(model, "P");
        List<String> log = new ArrayList<>();
        List<Double> steps = new ArrayList<>();
        model.init = () -> {
            Individual deleted = new Individual();
            Individual kept = new Individual();
            population.putIndividual(deleted);
            population.putIndividual(kept);
            model.addEvent(new QReal(3), () -> log.add("3"));
            model.addEvent(new QReal(2), new IndividualEvent<>(deleted) {
                @Override
                public void executeIfAlive() {
                    log.add("deleted");
                }
            });
            model.addEvent(new QReal(2), new IndividualEvent<>(kept) {
                @Override
                public void executeIfAlive() {
                    log.add("kept");
                }
            });
            model.addEvent(new QReal(1), () -> population.delete(deleted));
            model.addEvent(new QReal(2), () -> population.putIndividual(new Individual()));
        };
        // This observer records the time of each step. It contributes nothing to the result, so
        // the rows checked below come only from the trajectory observer.
        model.addObserver(new Observer() {
            @Override
            public double getEndTime() {
                return 4;
            }

            @Override
            public void bind(Community community) {
            }

            @Override
            public void iterationStarted(int iter) {
            }

            @Override
            public void beforeStep(int iter, QReal time) {
                steps.add(time.asDouble());
            }

            @Override
            public Double getResult(int iter, QReal time) {
                return null;
            }
        });
        // The grid from 0 to 4 has 4 intervals, which gives rows at times 0, 1, 2, 3 and 4. Column
        // 0 is P.size and column 1 is numEvents.
        double[][] result = LocalServer.run(model, 4, 4, "P.size", "numEvents");
        assertEquals(List.of("kept", "3"), log);
        assertEquals(List.of(1.0, 2.0, 3.0), steps);
        // P.size is 2 at time 0, and 1 after the deletion at time 1. The insertion at time 2
        // brings it back to 2. numEvents falls from 5 to 4 after time 1, to 1 after the three
        // events at time 2, and to 0 after time 3. A grid point equal to a step time therefore
        // shows the state after that step.
        assertArrayEquals(new double[] {2, 1, 2, 2, 2}, column(result, 0));
        assertArrayEquals(new double[] {5, 4, 1, 0, 0}, column(result, 1));
    }

    /**
     * Copies entry k of every row into a new array. StatisticsTest uses it too.
     */
    static double[] column(double[][] values, int k) {
        double[] column = new double[values.length];
        for (int i = 0; i < values.length; i++)
            column[i] = values[i][k];
        return column;
    }

    @Test
    void reportsModelMistakes() throws Exception {
        Model late = new Model();
        // An event at time 0, scheduled from init at the start of the iteration, is expected to
        // raise PmException.
        late.init = () -> late.addEvent(new QReal(0), () -> {});
        assertThrows(PmException.class, () -> LocalServer.run(late, 1, 1, "iter"));

        // Each bad intensity must be refused both alone and next to a valid interaction of
        // intensity 1.
        for (double intensity : new double[] {-1, Double.NaN, Double.POSITIVE_INFINITY}) {
            Model single = new Model();
            single.addInteraction(interaction(intensity, () -> {}));
            assertThrows(PmException.class, () -> LocalServer.run(single, 1, 1, "iter"));
            Model pair = new Model();
            pair.addInteraction(interaction(1, () -> {}));
            pair.addInteraction(interaction(intensity, () -> {}));
            assertThrows(PmException.class, () -> LocalServer.run(pair, 1, 1, "iter"));
        }

        Model model = new Model();
        new Population<>(model, "P");
        // These calls must fail: a second population named "P", a variable named "iter" (run reads
        // "iter" as an existing variable) and a request for an unknown variable.
        assertThrows(PmException.class, () -> new Population<>(model, "P"));
        assertThrows(PmException.class, () -> model.addVariable("iter", time -> 0));
        assertThrows(PmException.class, () -> LocalServer.run(model, 1, 1, "unknown"));
    }

    /**
     * This class has only a constructor that takes an int, so the server cannot create it without
     * arguments and must refuse it.
     */
    public static class NoDefaultConstructor extends Community {
        public NoDefaultConstructor(int value) {
        }
    }

    public static class Failing extends Community {
        @Override
        protected void initialize() throws PmException {
            throw new PmException("model failure");
        }
    }

    @Test
    void serverRefusesBadClassesAndReportsNodeExceptions() throws Exception {
        assertThrows(PmException.class, () -> new CommunityComputingServer(String.class, 1, 1, TimeUnit.SECONDS));
        assertThrows(PmException.class,
                () -> new CommunityComputingServer(NoDefaultConstructor.class, 1, 1, TimeUnit.SECONDS));

        // The original System.err is kept so that the finally block restores it even if
        // startComputing throws.
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            new CommunityComputingServer(Failing.class, 1, 1, TimeUnit.SECONDS).startComputing(1);
        } finally {
            System.setErr(err);
        }
        assertTrue(buffer.toString().contains("[SERVER] Exception on node 0"), buffer.toString());
        assertTrue(buffer.toString().contains("model failure"));
    }

    @Test
    void serverHandsOutOnlyTheRequestedIterations() throws Exception {
        CommunityComputingServer server = new CommunityComputingServer(FixedTimesModel.class, 2, 1, TimeUnit.HOURS);
        int first = server.registerNode(), second = server.registerNode();
        assertEquals(0, server.nextIter(first));
        assertEquals(1, server.nextIter(second));
        // Обе итерации ещё считаются: новых номеров нет
        assertEquals(-1, server.nextIter(first));
    }

    @Test
    void eventSequenceKeepsTimeOrder() throws Exception {
        EventSequence sequence = new EventSequence();
        Rnd128 rnd = new Rnd128(777, 1L << 40);
        for (int i = 0; i < 3000; i++)
            sequence.put(new QReal(rnd.rnd(0, 100)), () -> {});
        QReal previous = new QReal(0);
        for (int i = 0; i < 3000; i++) {
            assertTrue(sequence.firstTime().compareTo(previous) >= 0);
            assertNotNull(sequence.firstEvent());
            previous = sequence.firstTime();
            sequence.removeFirst();
        }
        assertEquals(0, sequence.size());
        assertNull(sequence.firstTime());
        sequence.removeFirst();

        sequence.put(new QReal(5), () -> {});
        sequence.put(new QReal(6), () -> {});
        sequence.clear();
        assertEquals(0, sequence.size());
        Event last = () -> {};
        sequence.put(new QReal(7), last);
        assertSame(last, sequence.firstEvent());
        assertEquals(new QReal(7), sequence.firstTime());
    }
}
