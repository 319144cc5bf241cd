/*
 * Runs repeated stochastic simulation iterations of a community of populations on worker threads,
 * which pull iteration numbers from a computing server until it returns a negative one. Each
 * iteration resets time to zero and lets the subclass seed state in initialize. Time then advances
 * through scheduled events and, when interactions exist, through exponential waiting times drawn
 * from the interactions' summed intensity. Observers are told before each step and populations
 * commit after each step. At the end time, the results of the data-handler observers go to the
 * server by their index, and progress is reported along the way.
 */
package edu.pm;

import edu.pm.tools.QReal;
import edu.pm.tools.Rnd;
import edu.pm.tools.Rnd128;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class Community implements Serializable {

    /**
     * Returned by computeInteractionTime when the total intensity is zero, so the next interaction
     * lies past any end time taken from the observers' finite end times.
     */
    public static final QReal MAX_TIME = new QReal(Double.MAX_VALUE / 2.0);

    /**
     * Starts numThreads workers, or one per available processor when numThreads is zero or
     * negative, and blocks until it has joined each one. Each worker registers as a node and
     * computes on the community that its own createCommunity call returns. An exception from
     * computing is printed and passed to processException; one from registering or reporting is
     * only printed.
     */
    static void startComputing(final CommunityComputingServerInterface server, int numThreads) {
        if (numThreads <= 0) numThreads = Runtime.getRuntime().availableProcessors();
        final Thread[] threads = new Thread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            threads[i] = new Thread("Computing thread #" + i) {
                public void run() {
                    try {
                        final int nodeId = server.registerNode();
                        System.out.printf(Locale.US, "[%tF %<tT] [CLIENT] Node #%d started.%n", new Date(), nodeId);
                        try {
                            final Community community = server.createCommunity();
                            community.compute(server, nodeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            server.processException(nodeId, e);
                        } finally {
                            System.out.printf(Locale.US, "[%tF %<tT] [CLIENT] Node #%d finished.%n", new Date(), nodeId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < numThreads; i++) {
            try {
                // An interrupt is swallowed and the loop moves on to the next thread, so this
                // method can return while that thread still runs.
                threads[i].join();
            } catch (InterruptedException ignored) {
            }
        }
    }


    /**
     * Supplies waiting times and interaction choices; startIteration calls bigSkip with the
     * iteration number before every iteration.
     */
    public Rnd rnd = new Rnd128();


    /**
     * The constructor fills this with iter, currentTime and numEvents, and addVariable then
     * refuses those names.
     */
    private final HashMap<String, Variable> variables = new HashMap<>();
    private final ArrayList<Population> populationsList = new ArrayList<>();
    private final ArrayList<Interaction> interactionsList = new ArrayList<>();
    /**
     * Stays null until installDataHandlersObservers runs; these observers are placed first in the
     * observer array, and only their results reach the server.
     */
    private ArrayList<Observer> dhObserversList = null;
    private final ArrayList<Observer> observersList = new ArrayList<>();

    /**
     * Minimum number of milliseconds between progress reports sent from commitStep.
     */
    private long progressPeriod = 10_000;


    public Community() {
        variables.put("iter", new Variable() {
            @Override
            public double value(double time) {
                return Community.this.iter;
            }
        });
        variables.put("currentTime", new Variable() {
            @Override
            public double value(double time) {
                return Community.this.currentTime.asDouble();
            }
        });
        variables.put("numEvents", new Variable() {
            @Override
            public double value(double time) {
                return Community.this.events.size();
            }
        });
    }


    /**
     * Throws when the name is taken, the built-in names included, so a registered variable is
     * never replaced.
     */
    public final void addVariable(String name, Variable variable) throws PmException {
        if (variables.containsKey(name)) {
            throw new PmException("Variable " + name + " is already added to the community.");
        }
        variables.put(name, variable);
    }

    public final Variable getVariable(String name) throws PmException {
        Variable variable = variables.get(name);
        if (variable == null) {
            throw new PmException("Variable " + name + " not registered in the community.");
        }
        return variable;
    }

    /**
     * Population names must be unique; the check is a linear scan by name.
     */
    final void addPopulation(Population population) throws PmException {
        for (Population p : populationsList) {
            if (p.name().equals(population.name())) {
                throw new PmException("Population " + population.name() + " is already added to the community.");
            }
        }
        populationsList.add(population);
    }

    public final void addInteraction(Interaction interaction) {
        interactionsList.add(interaction);
    }

    /**
     * An observer already in the list (by equals) is ignored silently. A new one is bound first,
     * so one that fails binding is never added.
     */
    public final void addObserver(Observer observer) throws PmException {
        if (!observersList.contains(observer)) {
            bindObserver(observer);
            observersList.add(observer);
        }
    }

    /**
     * Allowed once; a second call throws even if the first list was empty. If an observer fails
     * binding, dhObserversList stays null, but the observers before it are already bound and may
     * have raised endTime.
     */
    final void installDataHandlersObservers(ArrayList<Observer> dhObservers) throws PmException {
        if (dhObserversList != null) {
            throw new PmException("Data handlers observers are already installed.");
        }
        for (Observer observer : dhObservers) {
            bindObserver(observer);
        }
        dhObserversList = dhObservers;
    }

    /**
     * Rejects a non-positive end time and raises endTime to the largest end time seen, which makes
     * endTime the horizon of every iteration.
     */
    private void bindObserver(Observer observer) throws PmException {
        final double observerEndTime = observer.getEndTime();
        if (observerEndTime <= 0) {
            throw new PmException("End observe time must be positive." + " endTime = " + endTime + ", observer = " + observer);
        }
        if (endTime < observerEndTime) endTime = observerEndTime;
        observer.bind(this);
    }

    void setProgressPeriod(long progressPeriod) {
        this.progressPeriod = progressPeriod;
    }

    /**
     * Called by startIteration after time is reset to zero and events and populations are cleared,
     * so any event added here must be strictly later than zero.
     */
    protected void initialize() throws PmException {
    }


    /**
     * Null until the first iteration starts; afterwards it holds the time of each step and, at the
     * end of an iteration, endTime.
     */
    public QReal currentTime = null;

    /**
     * Events later than endTime are dropped without error, and an event at or before currentTime
     * throws. Because endTime stays 0 until an observer is bound, every event at a positive time
     * is dropped before then.
     */
    public final void addEvent(QReal time, Event event) throws PmException {
        if (time.difference(endTime) > 0) return;
        if (time.difference(currentTime) <= 0) {
            throw new PmException(
                    "Событие " + event + " запланировано на момент времени предшествующий или совпадающий с текущим.");
        }
        events.put(time, event);
    }


    private double endTime = 0;
    private final EventSequence events = new EventSequence();

    void compute(CommunityComputingServerInterface server, int nodeId) throws Exception {
        if (interactionsList.size() == 0) {
            computeWithoutInteractions(server, nodeId);
        } else {
            computeWithInteractions(server, nodeId);
        }
    }


    /**
     * sumQ holds the total intensity from the latest computeInteractionTime call, and the event
     * branch and executeInteraction reuse it.
     */
    private long lastProgressReportSTime = 0;
    private double sumQ = 0;

    private int iter = 0;

    /**
     * Within an iteration, events run in time order until the queue empties or the next event lies
     * past endTime; leftovers are cleared when the next iteration starts.
     */
    private void computeWithoutInteractions(CommunityComputingServerInterface server, int nodeId) throws Exception {
        final Population[] populations = populationsList.toArray(new Population[populationsList.size()]);
        final Observer[] observers = createObserversArray();

        while ((iter = server.nextIter(nodeId)) >= 0) {
            startIteration(populations, observers);

            QReal eventTime;
            while ((eventTime = events.firstTime()) != null && !(eventTime.difference(endTime) > 0)) {
                currentTime = eventTime;
                fireBeforeStep(observers);
                executeFirstEvents();
                commitStep(server, nodeId, populations);
            }
            finishIteration(server, nodeId, observers);
        }
    }

    /**
     * lnRnd is a waiting budget measured in total intensity times time. An interaction fires once
     * the budget is used up, which is at currentTime + lnRnd / sumQ while the intensities stay
     * constant.
     */
    private void computeWithInteractions(CommunityComputingServerInterface server, int nodeId) throws Exception {
        final Population[] populations = populationsList.toArray(new Population[populationsList.size()]);
        final Interaction[] interactions = interactionsList.toArray(new Interaction[interactionsList.size()]);
        final double[] q = new double[interactions.length];
        final Observer[] observers = createObserversArray();

        while ((iter = server.nextIter(nodeId)) >= 0) {
            startIteration(populations, observers);

            // Minus the log of a uniform draw gives an exponential budget with mean 1.
            double lnRnd = -Math.log(rnd.rnd());

            for (; ; ) {
                if (events.size() == 0) {
                    // With no events pending, only interactions move time, and the first one past
                    // endTime ends the iteration.
                    final QReal interactionTime = computeInteractionTime(lnRnd, interactions, q);
                    if (interactionTime.difference(endTime) > 0) {
                        finishIteration(server, nodeId, observers);
                        break;
                    }
                    lnRnd = -Math.log(rnd.rnd());
                    currentTime = interactionTime;

                    fireBeforeStep(observers);
                    executeInteraction(interactions, q);
                } else {
                    final QReal eventTime = events.firstTime();
                    final QReal interactionTime = computeInteractionTime(lnRnd, interactions, q);
                    // A negative d means the event comes first, and zero means the event and the
                    // interaction fall at the same time.
                    final double d = eventTime.difference(interactionTime);

                    if (d < 0) {
                        if (eventTime.difference(endTime) > 0) {
                            finishIteration(server, nodeId, observers);
                            break;
                        }
                        // The event comes first, so the elapsed time times sumQ is taken off the
                        // budget and the rest carries over, because intensities may change after
                        // the event. For example, lnRnd 2, sumQ 4 and currentTime 1 put the
                        // interaction at 1.5; an event at 1.2 leaves 2 − 0.2·4 = 1.2.
                        lnRnd = lnRnd - eventTime.difference(currentTime) * sumQ;
                        currentTime = eventTime;

                        fireBeforeStep(observers);
                        executeFirstEvents();
                    } else {
                        if (interactionTime.difference(endTime) > 0) {
                            finishIteration(server, nodeId, observers);
                            break;
                        }
                        // The interaction fires, so a fresh budget is drawn for the next one.
                        lnRnd = -Math.log(rnd.rnd());
                        currentTime = interactionTime;

                        fireBeforeStep(observers);
                        // On a tie the events run first, and the interaction is then chosen from
                        // the q values computed before those events.
                        if (d == 0) executeFirstEvents();
                        executeInteraction(interactions, q);
                    }
                }
                commitStep(server, nodeId, populations);
            }
        }
    }

    /**
     * The data-handler observers take the indices from 0 to n−1, so finishIteration can use the
     * position as observerId.
     */
    private Observer[] createObserversArray() {
        final int n = dhObserversList == null ? 0 : dhObserversList.size();
        final int m = observersList.size();
        final Observer[] observers = new Observer[n + m];
        for (int i = 0; i < n; i++) {
            observers[i] = dhObserversList.get(i);
        }
        for (int i = 0; i < m; i++) {
            observers[n + i] = observersList.get(i);
        }
        return observers;
    }

    /**
     * Clearing comes before initialize, and the commit after it, so observers learn an iteration
     * started only once its initial state is committed.
     */
    private void startIteration(Population[] populations, Observer[] observers) throws PmException {
        lastProgressReportSTime = System.currentTimeMillis();
        rnd.bigSkip(iter);

        currentTime = new QReal(0);

        events.clear();
        for (Population population : populations) population.clear();

        initialize();

        for (Population population : populations) population.commitStep();

        for (Observer observer : observers) observer.iterationStarted(iter);
    }

    private void commitStep(CommunityComputingServerInterface server, int nodeId, Population[] populations)
            throws Exception {
        for (Population population : populations) population.commitStep();
        // The reported progress is the fraction currentTime / endTime; for example, time 30 with
        // endTime 120 gives 0.25.
        if (lastProgressReportSTime + progressPeriod < System.currentTimeMillis()) {
            server.progress(nodeId, iter, currentTime.asDouble() / endTime, rnd.getNumRandoms());
            lastProgressReportSTime = System.currentTimeMillis();
        }
    }

    /**
     * Any negative, NaN or infinite intensity throws. With several interactions, q[i] gets the sum
     * of the intensities before i, so intensities 1, 2, 3 give q = [0, 1, 3] and sumQ = 6. With a
     * single interaction, q is left untouched.
     */
    private QReal computeInteractionTime(double lnRnd, Interaction[] interactions, double[] q) throws PmException {
        if (interactions.length == 1) {
            sumQ = interactions[0].getIntensity();
            if (sumQ < 0) {
                throw new PmException("Взаимодействие " + interactions[0] + " имеет отрицательную интенсивность.");
            }
            if (Double.isNaN(sumQ)) {
                throw new PmException("Взаимодействие " + interactions[0] + " имеет неопределённую интенсивность.");
            }
            if (Double.isInfinite(sumQ)) {
                throw new PmException("Взаимодействие " + interactions[0] + " имеет бесконечную интенсивность.");
            }
        } else {
            sumQ = 0;
            for (int i = 0, length = interactions.length; i < length; i++) {
                final double intensity = interactions[i].getIntensity();
                if (intensity < 0) {
                    throw new PmException("Взаимодействие " + interactions[i] + " имеет отрицательную интенсивность.");
                }
                if (Double.isNaN(intensity)) {
                    throw new PmException("Взаимодействие " + interactions[i] + " имеет неопределённую интенсивность.");
                }
                if (Double.isInfinite(intensity)) {
                    throw new PmException("Взаимодействие " + interactions[i] + " имеет бесконечную интенсивность.");
                }
                q[i] = sumQ;
                sumQ += intensity;
            }
        }
        if (sumQ <= 0) return MAX_TIME;
        return new QReal(currentTime, lnRnd / sumQ);
    }

    /**
     * The caller has already set currentTime to the first event's time. Later events already
     * queued at exactly that time also run, while addEvent refuses new ones at currentTime.
     */
    private void executeFirstEvents() throws PmException {
        QReal firstTime;
        final Event event = events.firstEvent();
        events.removeFirst();
        event.execute();
        while ((firstTime = events.firstTime()) != null && firstTime.equals(currentTime)) {
            events.firstEvent().execute();
            events.removeFirst();
        }
    }

    private void executeInteraction(Interaction[] interactions, double[] q) throws PmException {
        if (interactions.length == 1) interactions[0].execute();
        else {
            // The binary search keeps q[a] < r ≤ q[b], treating q[length] as sumQ. With q = [0, 1,
            // 3] and r = 2.5: c = 1 gives a = 1, then c = 2 gives b = 2, so the interaction at
            // index 1 runs, since it owns (1, 3].
            final double r = rnd.rnd() * sumQ;
            int a = 0;
            int b = interactions.length;
            while (a < b - 1) {
                final int c = (a + b) >> 1;
                if (r <= q[c]) {
                    b = c;
                } else {
                    a = c;
                }
            }
            interactions[a].execute();
        }
    }

    /**
     * Called after currentTime moves to the new step's time and before any event or interaction of
     * that step runs.
     */
    private void fireBeforeStep(Observer[] observers) {
        for (Observer observer : observers) {
            observer.beforeStep(iter, currentTime);
        }
    }

    /**
     * Moves the clock to endTime even if the last step was earlier, then collects results. The
     * first n observers' results go to the server keyed by position; the others are still asked,
     * but their results are discarded. Progress is then reported as 1.
     */
    private void finishIteration(CommunityComputingServerInterface server, int nodeId, Observer[] observers)
            throws Exception {
        currentTime = new QReal(endTime);
        int observerId;
        final int n = dhObserversList == null ? 0 : dhObserversList.size();
        final int m = observers.length;
        for (observerId = 0; observerId < n; observerId++) {
            final Observer observer = observers[observerId];
            final Serializable result = observer.getResult(iter, currentTime);
            server.processResult(iter, observerId, result);
        }
        for (; observerId < m; observerId++) {
            observers[observerId].getResult(iter, currentTime);
        }
        server.progress(nodeId, iter, 1, rnd.getNumRandoms());
    }


}
