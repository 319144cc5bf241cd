package edu.pm;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Сервер распределенных вычислений на множестве структур (множеств).
 * Вычислительные узлы обращаются к нему через RMI: регистрируются, получают номера итераций,
 * сообщают о ходе их выполнения, пересылают результаты и исключения.
 * <p></p>
 * Результаты принимаются {@link DataHandler обработчиками данных}, которые добавляются
 * методом {@link #addDataHandler(DataHandler) addDataHandler()} до вызова
 * {@link #startServer() startServer()} или {@link #startComputing(int) startComputing()}.
 * Результаты каждого {@link Observer наблюдателя} передаются всем обработчикам данных,
 * создавшим равный ему наблюдатель.
 */
public class CommunityComputingServer implements CommunityComputingServerInterface {

    private final int numIterations;

    /**
     * Creating a registry on the standard port fails if one already runs there, so the existing
     * local registry on the default port is used instead.
     */
    private static Registry getRegistry() throws RemoteException {
        try { // Если реестр уже создан, используется существующий
            return LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        } catch (RemoteException e) {
            return LocateRegistry.getRegistry();
        }
    }

    private DataHandlers dataHandlers = new DataHandlers();
    /**
     * Indexed by observer id and built once by fillDataHandlersesByObservers. Its length is the
     * number of handlers, so slots past the number of distinct observers stay null.
     */
    private DataHandlers[] dataHandlersesByObservers = null;

    private final long progressPeriod;
    private final Constructor<?> communityConstructor;

    /**
     * Next iteration number to hand out. Once it reaches numIterations, nextIter returns -1.
     */
    private int nextId = 0;

    private long startTime = System.currentTimeMillis();

    private int computed = 0;
    private long maxNumRandoms = 0;
    /**
     * Sum of numRandoms over finished iterations only. Iterations still running are added in
     * getState.
     */
    double numRandomsInComputed = 0;

    private final ArrayList<Node> nodes = new ArrayList<>();

    private long lastPrintTime = System.currentTimeMillis();

    /**
     * Создает сервер для распределенных вычислений
     * структур (множеств) заданного класса.
     * @param communityClass класс множеств, унаследованный от {@link Community Community}
     *                       и имеющий открытый конструктор без параметров.
     * @param numIterations число итераций (прогонов модели), которое нужно вычислить.
     * @param progressPeriod период вывода информации о ходе вычислений на консоль,
     *                       он же передается создаваемым множествам.
     *                       Время указывается в соответствии с параметром {@code timeUnit}.
     * @param timeUnit единица измерения времени, см. также {@link TimeUnit TimeUnit}.
     * @throws PmException если {@code communityClass} не унаследован от {@link Community Community},
     *                     либо не имеет открытого конструктора без параметров.
     */
    public CommunityComputingServer(
            Class<?> communityClass,
            int numIterations,
            long progressPeriod, TimeUnit timeUnit
    ) throws PmException {
        this.numIterations = numIterations;
        // Stored in milliseconds, e.g. 5 with TimeUnit.SECONDS gives 5000.
        this.progressPeriod = timeUnit.toMillis(progressPeriod);

        if (!Community.class.isAssignableFrom(communityClass))
            throw new PmException(
                    "Class " + communityClass.getCanonicalName()
                    + " must be inherited from class " + Community.class.getCanonicalName() + "."
            );

        try {
            this.communityConstructor = communityClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new PmException(
                    "Class " + communityClass.getCanonicalName() + " not have a public constructor without parameters."
            );
        }
    }

    /* ================================= Пересылаемые по сети методы ===================================== **/

    @Override
    public final synchronized int registerNode() {
        // A node id is its index in nodes, so ids are never reused.
        int nodeId = nodes.size();
        // The clock for the total time starts when the first node registers.
        if (nodeId == 0)
            startTime = System.currentTimeMillis();
        nodes.add(new Node());
        System.out.printf(Locale.US, "[%tF %<tT] [SERVER] Register node %d%n", new Date(), nodeId);
        return nodeId;
    }

    @Override
    public long getProgressPeriod() {
        return progressPeriod;
    }

    @Override
    public final synchronized int nextIter(int nodeId) {
        if (nextId >= numIterations) {
            return -1;
        } else {
            // Clears the node's partial progress for the new iteration and refreshes its
            // activeTime, so the node counts as alive.
            nodes.get(nodeId).progress(0, 0);
            return nextId++;
        }
    }

    @Override
    public final synchronized void progress(int nodeId, int iter, double progress, long numRandoms) {

        // An unknown nodeId throws from nodes.get before any state changes.
        nodes.get(nodeId).progress(progress, numRandoms);

        // Any report with progress >= 1 counts as one finished iteration.
        if (progress >= 1) {
            computed++;
            numRandomsInComputed += numRandoms;
            if (numRandoms > maxNumRandoms)
                maxNumRandoms = numRandoms;
            // Results are saved only when computed equals numIterations exactly. The exit then
            // waits 500 ms on a separate thread, so this remote call can return first.
            if (computed == numIterations) {
                printState();
                for (DataHandler dataHandler : dataHandlers) {
                    dataHandler.saveResults();
                }
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(500);
                        } catch (InterruptedException ignored) {}
                        System.out.printf(Locale.US, "[%tF %<tT] [SERVER] Computing finished.%n", new Date());
                        System.exit(0);
                    }
                }.start();
            }
        }

        if (lastPrintTime + progressPeriod < System.currentTimeMillis()) {
            // Периодический вывод состояния вычислений
            printState();
        }
    }

    @Override
    public synchronized String getState() {
        int numActive = 0;
        double totalTime = 0;
        // Finished iterations plus the fractional progress of alive nodes, e.g. 10 finished and
        // nodes at 0.5 and 0.25 give 10.75.
        double activeProgress = computed;
        double speed = 0;
        double totalNumRandoms = numRandomsInComputed;
        for (Node node : nodes) {
            // Summed over all nodes, including ones no longer alive.
            totalTime += node.activeTime - node.nodeStartTime;
            if (node.isAlive()) {
                numActive++;
                activeProgress += node.progress;
                totalNumRandoms += node.numRandoms;
                // Node.speed is in iterations per millisecond, so the end estimate adds ms and the
                // output multiplies by 1e3.
                speed += node.speed();
            }
        }
        long time = System.currentTimeMillis();
        // Elapsed ms split as h:mm:ss.mmm, e.g. 3723004 gives 1:02:03.004.
        long tt = time - startTime;
        return String.format(Locale.US,
                "num active nodes %d, progress %05.2f%%, end at ~%tF %<tT, " +
                        "speed %g iter/sec, total time %d:%02d:%02d.%03d, time per iteration %.1fms, " +
                        "total num randoms %g, num randoms per iteration %g, max num randoms per iteration %d",
                numActive,
                100 * activeProgress / numIterations,
                new Date((long)(time + (numIterations - activeProgress) / speed)),
                speed * 1e3,
                tt / 3600000, (tt / 60000) % 60, (tt / 1000) % 60, tt % 1000,
                totalTime / activeProgress,
                totalNumRandoms, totalNumRandoms / activeProgress, maxNumRandoms
        );
    }

    @Override
    public synchronized Community createCommunity() throws PmException {
        try {
            Community community = (Community) communityConstructor.newInstance();
            community.setProgressPeriod(progressPeriod);

            ArrayList<Observer> observers = new ArrayList<>();
            for (DataHandler dataHandler : dataHandlers) {
                Observer observer = dataHandler.createObserver();
                // Same deduplication by equals and the same order as
                // fillDataHandlersesByObservers. An observer's position here matches its index in
                // dataHandlersesByObservers if createObserver returns equal objects on every call.
                if (!observers.contains(observer))
                    observers.add(observer);
            }
            community.installDataHandlersObservers(observers);
            return community;
        } catch (InvocationTargetException e) {
            throw new PmException("Cannot create community.", e.getCause());
        } catch (Exception e) {
            throw new PmException("Cannot create community.", e);
        }
    }

    @Override
    public synchronized void processResult(int iter, int observerId, Serializable result) {
        // observerId must index a filled slot of the table built by startServer or startComputing.
        for (DataHandler dataHandler : getDataHandlersesByObserver(observerId))
            dataHandler.processResult(iter, result);
    }

    @Override
    public synchronized void processException(int nodeId, Exception e) {
        System.err.printf(Locale.US, "[%tF %<tT] [SERVER] Exception on node %d:%n", new Date(), nodeId);
        e.printStackTrace();
    }

    /**
     * Добавляет на сервер обработчик данных, получаемых от вычислительных узлов.
     * Повторно тот же (равный) обработчик не добавляется.
     * @param dataHandler объект, обрабатывающий результаты вычислительного процесса.
     *                    Обработчики добавляются до вызова
     *                    {@link #startServer() startServer()} или
     *                    {@link #startComputing(int) startComputing()}.
     */
    public void addDataHandler(DataHandler dataHandler) {
        // Duplicates are detected with equals.
        if (!dataHandlers.contains(dataHandler))
            dataHandlers.add(dataHandler);
    }

    /**
     * Запускает сервер: экспортирует его через RMI и регистрирует в реестре
     * (созданном на стандартном порту либо уже существующем).
     * @throws RemoteException при ошибке экспорта объекта или доступа к реестру.
     * @throws AlreadyBoundException если имя сервера уже занято в реестре.
     */
    public void startServer() throws RemoteException, AlreadyBoundException {
        // The table is built before export, so remote calls never see it null.
        fillDataHandlersesByObservers();

        // Port 0 lets RMI pick any free port for the exported object.
        CommunityComputingServerInterface stub = (CommunityComputingServerInterface)
                UnicastRemoteObject.exportObject(this, 0);

        Registry registry = getRegistry();
        // Bound under the interface's fully qualified name. Nodes look it up by the same name.
        registry.bind(CommunityComputingServerInterface.class.getName(), stub);

        System.out.printf(Locale.US, "[%tF %<tT] [SERVER] Started.%n", new Date());

        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Only the first call builds the table. Later calls keep it.
     */
    private void fillDataHandlersesByObservers() {
        if (dataHandlersesByObservers == null) {
            // Для каждого уникального объекта Observer заводится таблица обработчиков данных того объекта.
            // processResult(...) передает результат всем обработчикам данных своего Observer
            ArrayList<Observer> observers = new ArrayList<>();
            dataHandlersesByObservers = new DataHandlers[dataHandlers.size()];
            for (DataHandler dataHandler : dataHandlers) {
                Observer observer = dataHandler.createObserver();
                int observerId = observers.indexOf(observer);
                if (observerId == -1) {
                    observerId = observers.size();
                    observers.add(observer);
                }
                if (dataHandlersesByObservers[observerId] == null)
                    dataHandlersesByObservers[observerId] = new DataHandlers();
                dataHandlersesByObservers[observerId].add(dataHandler);
            }
        }
    }

    /**
     * Запускает вычисления на множествах класса, заданного в
     * {@link #CommunityComputingServer(Class, int, long, TimeUnit) конструкторе},
     * используя подключенные обработчики данных.
     * @param numThreads число потоков (тредов), привлекаемых для расчетов.
     */
    public void startComputing(int numThreads) {
        fillDataHandlersesByObservers();
        Community.startComputing(CommunityComputingServer.this, numThreads);
    }

    private void printState() {
        System.out.printf(Locale.US, "[%tF %<tT] [SERVER] %s%n", new Date(), getState());
        // Restarts the period for the next periodic output.
        lastPrintTime = System.currentTimeMillis();
    }

    private DataHandlers getDataHandlersesByObserver(int observerId) {
        return dataHandlersesByObservers[observerId];
    }

    /**
     * Состояние вычислительного узла: время работы и ход выполнения текущей итерации.
     */
    private final class Node {
        /**
         * Times are milliseconds since the epoch.
         */
        long nodeStartTime = System.currentTimeMillis();
        long activeTime = System.currentTimeMillis();
        int nodeComputed = 0;
        double progress = 0;
        long numRandoms = 0;

        void progress(double progress, long numRandoms) {
            activeTime = System.currentTimeMillis();
            // Below 1 stores partial progress. At 1 or more the iteration is finished, so the
            // counters reset and nodeComputed grows.
            if (progress < 1) {
                this.progress = progress;
                this.numRandoms = numRandoms;
            } else {
                this.progress = 0;
                this.numRandoms = 0;
                nodeComputed++;
            }
        }

        boolean isAlive() {
            // A node is alive if it reported within four progress periods, e.g. 20000 ms for a
            // 5000 ms period.
            return activeTime + 4 * progressPeriod >= System.currentTimeMillis();
        }

        double speed() {
            // Iterations per ms since the node started, e.g. 3.5 iterations over 7000 ms gives
            // 0.0005.
            return (nodeComputed + progress) / (activeTime - nodeStartTime);
        }
    }

}
