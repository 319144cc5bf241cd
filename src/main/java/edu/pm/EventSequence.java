/*
 * Keeps events ordered by QReal time as a binary min-heap in two parallel arrays, so the earliest
 * event sits at slot 1. put sifts a new entry up from the end, removeFirst moves the last entry to
 * the root and sifts it down, and callers read firstTime and firstEvent before calling
 * removeFirst.
 */
package edu.pm;

import edu.pm.tools.QReal;

import java.io.Serializable;
import java.util.Arrays;

class EventSequence implements Serializable {

    /**
     * Slot 0 is unused: index i has parent i/2 and children 2i and 2i+1, and entries fill slots
     * 1..size.
     */
    private QReal[] times = new QReal[1024];
    private Event[] events = new Event[1024];
    private int size = 0;

    public int size() {
        return size;
    }

    /**
     * Вставка элемента в последовательность
     */
    public void put(QReal time, Event event) throws PmException {

        // Проверка размера
        if (size == Integer.MAX_VALUE - 1)
            throw new PmException("Слишком большой размер последовательности событий: size = " + size);

        // Увеличение размера массива
        if (size == events.length - 1) {

            // Growing when size reaches length - 1 keeps slot size + 1 free for the new entry; at
            // size 1023 both arrays double to 2048.
            int newCapacity = events.length < Integer.MAX_VALUE / 2 ? 2 * events.length : Integer.MAX_VALUE;
            this.times = Arrays.copyOf(times, newCapacity);
            this.events = Arrays.copyOf(events, newCapacity);

        }

        // Larger parents shift down into the hole until the new time fits; for size 3 and the
        // earliest time so far the hole moves 4, 2, 1.
        int id = ++size;
        int parentId = id >>> 1;

        // Поиск элемента
        QReal parentTime;
        while (parentId != 0 && time.compareTo(parentTime = times[parentId]) < 0) {
            times[id] = parentTime;
            events[id] = events[parentId];
            id = parentId;
            parentId = id >>> 1;
        }

        // Вставка
        times[id] = time;
        events[id] = event;

    }

    /**
     * Возвращает время первого события в очереди
     */
    public QReal firstTime() {
        return times[1];
    }

    /**
     * Возвращает первое событие в очереди
     */
    public Event firstEvent() {
        return events[1];
    }

    /**
     * Удаление первого события из очереди
     */
    public void removeFirst() {

        if (size == 0) {
            return;
        }

        // Упрощенное удаление элемента при единственном событии в очереди
        if (size == 1)
        {
            times[1] = null;
            events[1] = null;
            size = 0;
            return;
        }

        // Удаление элемента
        QReal time = times[size];
        times[size] = null;
        size--;

        // The former last entry sinks from the root: the smaller child rises into the hole until
        // no child is earlier than it.
        int id = 1;
        int leftId = 2 * id;

        // Перемещение значений начиная с порядкового номера единичка
        while (leftId <= size) {

            QReal leftTime = times[leftId];

            if (leftId == size) {

                if (leftTime.compareTo(time) < 0) {
                    times[id] = leftTime;
                    events[id] = events[leftId];
                    id = leftId;
                }
                break;

            } else {

                int rightId = leftId + 1;
                QReal rightTime = times[rightId];

                // On equal child times the right child is the one compared and moved.
                if (leftTime.compareTo(rightTime) < 0) {

                    if (leftTime.compareTo(time) < 0) {
                        times[id] = leftTime;
                        events[id] = events[leftId];
                        id = leftId;
                        leftId *= 2;
                    } else {
                        break;
                    }

                } else {

                    if (rightTime.compareTo(time) < 0) {
                        times[id] = rightTime;
                        events[id] = events[rightId];
                        id = rightId;
                        leftId = rightId * 2;
                    } else {
                        break;
                    }

                }

            } // else

        } // while (leftId <= size)

        // Вставка
        times[id] = time;
        // The loop writes only slots up to size, so the moved entry's event is still in its old
        // slot size + 1; it is taken from there and that slot is then cleared.
        events[id] = events[size + 1];
        events[size + 1] = null;
    }

    /**
     * Очищение очереди событий
     */
    public void clear() {
        for (int i = 1; i <= size; i++) {
            events[i] = null;
        }
        size = 0;
    }

}
