/*
 * Connects local worker threads to a computing server found in a Java RMI registry and runs
 * Community.startComputing against it. All threads share one proxy whose forwarding methods are
 * synchronized, so their remote calls go out one at a time. The proxy also caches the server's
 * progress period and uses it to throttle console printing of the server state.
 */
package edu.pm;

import java.io.Serializable;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.Locale;

public class CommunityComputingClient {
    /**
     * Blocks until every worker has finished, because startComputing joins its threads.
     */
    public static void start(String address, int numThreads) throws NotBoundException, RemoteException {
        final CommunityComputingRemoteServer remoteServer = new CommunityComputingRemoteServer(address);
        //noinspection UseOfSystemOutOrSystemErr
        System.out.printf(Locale.US, "[%tF %<tT] [CLIENT] Started.%n", new Date());
        Community.startComputing(remoteServer, numThreads);
    }

    private static final class CommunityComputingRemoteServer implements CommunityComputingServerInterface {
        private final CommunityComputingServerInterface server;
        private final long progressPeriod;

        private CommunityComputingRemoteServer(String address) throws RemoteException, NotBoundException {
            final Registry registry = LocateRegistry.getRegistry(address);
            // The server is looked up under the fully qualified name of the interface.
            this.server = (CommunityComputingServerInterface) registry.lookup(CommunityComputingServerInterface.class.getName());
            // Fetched once here, so getProgressPeriod answers without a remote call and needs no
            // lock.
            progressPeriod = server.getProgressPeriod();
        }

        @Override
        public synchronized int registerNode() throws RemoteException {
            return server.registerNode();
        }

        @Override
        public long getProgressPeriod() {
            return progressPeriod;
        }

        @Override
        public synchronized int nextIter(int nodeId) throws RemoteException {
            return server.nextIter(nodeId);
        }

        /**
         * Shared by every thread, so the state is printed at most once per period across all nodes
         * together.
         */
        private long lastPrintTime = System.currentTimeMillis();

        @Override
        public synchronized void progress(int nodeId, int iter, double progress, long numRandoms) throws RemoteException {
            server.progress(nodeId, iter, progress, numRandoms);
            final long time = System.currentTimeMillis();
            // getState is another remote call, made while still holding this proxy's lock.
            if (lastPrintTime + progressPeriod < time) {
                //noinspection UseOfSystemOutOrSystemErr
                System.out.printf(Locale.US, "[%tF %<tT] [CLIENT] %s%n", new Date(), getState());
                lastPrintTime = System.currentTimeMillis();
            }
        }

        @Override
        public synchronized String getState() throws RemoteException {
            return server.getState();
        }

        @Override
        public synchronized Community createCommunity() throws PmException, RemoteException {
            return server.createCommunity();
        }

        @Override
        public synchronized void processResult(int iter, int observerId, Serializable result) throws RemoteException {
            server.processResult(iter, observerId, result);
        }

        @Override
        public synchronized void processException(int nodeId, Exception e) throws RemoteException {
            server.processException(nodeId, e);
        }
    }
}
