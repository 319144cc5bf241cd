package edu.pm;

import edu.pm.tools.Rnd128;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Сервер вычислений для тестов в одном процессе: раздаёт итерации 0..n-1 одному узлу
 * и хранит результаты наблюдателей.
 */
class LocalServer implements CommunityComputingServerInterface {

    /** Модель теста: {@code init} выполняется в начале каждой итерации, генератор с постоянным зерном. */
    static class Model extends Community {
        Event init = () -> {};

        Model() {
            // A fixed seed makes the statistical tests give the same counts on every run.
            rnd = new Rnd128(12345, 1L << 40);
        }

        @Override
        protected void initialize() throws PmException {
            init.execute();
        }
    }

    /** Вычисляет одну итерацию с наблюдателем траектории и возвращает его результат. */
    static double[][] run(Community community, double endTime, int n, String... names) throws Exception {
        ArrayList<Observer> observers = new ArrayList<>();
        // The only observer gets id 0. It samples from 0 to endTime in n steps, which gives n + 1
        // rows.
        observers.add(new TrajectoryObserver(0, endTime, n, names));
        community.installDataHandlersObservers(observers);
        // Only iteration 0 is handed out, so results holds exactly one entry.
        LocalServer server = new LocalServer(1);
        community.compute(server, 0);
        return (double[][]) server.results.get(0);
    }

    private final int numIterations;
    private int next = 0;
    final ArrayList<Serializable> results = new ArrayList<>();

    LocalServer(int numIterations) {
        this.numIterations = numIterations;
    }

    @Override
    public int registerNode() {
        return 0;
    }

    @Override
    public long getProgressPeriod() {
        return 1000;
    }

    @Override
    public int nextIter(int nodeId) {
        // Hands out 0..numIterations-1 in order, then -1 for every later request.
        return next < numIterations ? next++ : -1;
    }

    @Override
    public void progress(int nodeId, int iter, double progress, long numRandoms) {
    }

    @Override
    public String getState() {
        return "";
    }

    @Override
    public Community createCommunity() {
        return null;
    }

    @Override
    public void processResult(int iter, int observerId, Serializable result) {
        // Stored in arrival order; iter and observerId are ignored, which is enough for one
        // iteration with one observer.
        results.add(result);
    }

    @Override
    public void processException(int nodeId, Exception e) {
    }
}
