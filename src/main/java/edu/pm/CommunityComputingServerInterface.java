package edu.pm;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Интерфейс сервера вычислений на множестве структур. Реализуется
 * классом {@link CommunityComputingServer CommunityComputingServer}
 * и задает список методов, необходимых для расчета множеств структур на
 * некотором количестве вычислительных узлов. Нужен, в том числе, для
 * использования указанных в интерфейсе методов через remote method invocation (RMI).
 */
interface CommunityComputingServerInterface extends Remote {

    // Получение номера ноды
    int registerNode() throws RemoteException;

    // Получение интервала
    long getProgressPeriod() throws RemoteException;

    // Получение номера очередной итерации
    int nextIter(int nodeId) throws RemoteException;

    // Информация о выполнении очередной итерации
    void progress(int nodeId, int iter, double progress, long numRandoms) throws RemoteException;

    // Получение информации о текущем состоянии сервера
    String getState() throws RemoteException;

    // Создание объекта множества для вычислений
    Community createCommunity() throws PmException, RemoteException;

    // Принятие результата от наблюдателя
    void processResult(int iter, int observerId, Serializable result) throws RemoteException;

    // Принятие исключения от ноды
    void processException(int nodeId, Exception e) throws RemoteException;

}
