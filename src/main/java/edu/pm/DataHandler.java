package edu.pm;

import java.io.Serializable;

/**
 * Интерфейс обработчиков данных, которые сервер получает от вычислительных узлов.
 */
public interface DataHandler extends Serializable {

    /**
     * Возвращает объект {@link Observer}, который будет использоваться
     * для сбора данных, подлежащих обработке.
     * @return {@link Observer}, результаты которого передаются данному обработчику.
     */
    Observer createObserver();

    /**
     * Обрабатывает полученные данные. Вызывается на сервере.
     * @param iter номер прогона
     * @param result данные, полученные от наблюдателя.
     */
    void processResult(int iter, Object result);

    /**
     * Действия, выполняемые уже по окончании вычислений.
     */
    void saveResults();

}
