/*
 * Stores a single weight function as a Fenwick (binary indexed) tree of long partial sums, indexed
 * from 1, whose capacity is a power of two. wt[capacity] holds the total weight. add walks up the
 * tree to apply a change, and get descends it to find the slot whose cumulative weight range
 * contains a scaled random value. The k argument is ignored throughout, and fillWeights recovers
 * one slot's weight from the sums.
 */
package edu.pm;

/**
 * Весовая таблица для одной весовой функции
 */
class UnoWeightTable implements IntWeightTable {
    private static final int MIN_CAPACITY = 1025;
    private static final int MAX_CAPACITY = 1073741824; // 2^30
    /**
     * With 1025 entries, capacities up to 1024 fit before any reallocation.
     */
    private long[] wt = new long[MIN_CAPACITY];
    private int capacity = 0;

    @Override
    public void add(int id, int... dw) throws PmException {
        // Slot id is tree node id+1.
        int wtId = id + 1;
        ensureCapacity(wtId);
        int dw0 = dw[0];
        while (wtId <= capacity) {
            if ((wt[wtId] += dw0) < 0)
                throw new PmException("Отрицательный вес в весовой таблице.");
            // Adds the lowest set bit to move to the next node covering this slot.
            wtId += wtId & -wtId;
        }
    }

    public void add0(int id, int dw) throws PmException {
        int wtId = id + 1;
        ensureCapacity(wtId);
        while (wtId <= capacity) {
            if ((wt[wtId] += dw) < 0)
                throw new PmException("Отрицательный вес в весовой таблице.");
            wtId += wtId & -wtId;
        }
    }

    @Override
    public int get(int k, double r) {
        if (capacity == 0)
            return -1;

        // Scales r by the total. The descent then finds the largest prefix whose sum is at most rw
        // and returns its length as the slot index. Example with weights [1,2]: wt[1]=1 and
        // wt[2]=3; r=0.5 gives rw=1, node 1 fits, and slot 1 is returned, while r=0.2 gives rw=0
        // and slot 0.
        long rw = (long) (r * wt[capacity]);
        int id = 0;
        for (int level = capacity >> 1; level != 0; level >>= 1) {
            int wtId = (id | level);
            long w = wt[wtId];
            if (w <= rw) {
                rw -= w;
                id = wtId;
            }
        }
        return id;
    }

    @Override
    public long getTotal(int k) {
        return wt[capacity];
    }

    private void ensureCapacity(int size) throws PmException {
        if (size > MAX_CAPACITY)
            throw new PmException("Слишком большой размер для весовой таблицы: size = " + size);

        if (size > capacity) {
            int oldCapacity = capacity;
            if (capacity == 0)
                capacity = 1;
            while (size > capacity)
                capacity <<= 1;

            if (capacity > wt.length) {
                long[] newWt = new long[capacity + 1];
                System.arraycopy(wt, 0, newWt, 0, wt.length);
                wt = newWt;
            }

            if (oldCapacity > 0) {
                // Nodes at the new powers of two cover the whole old range, so each gets the old
                // total: growing from 2 to 8 with total 3 sets wt[4]=3 and wt[8]=3.
                long sw = wt[oldCapacity];
                for (int i = (oldCapacity << 1); i <= capacity; i <<= 1)
                    wt[i] = sw;
            }
        }
    }

    @Override
    public void setSize(int size) throws PmException {
        if (size < 0)
            throw new PmException("Размер весовой таблицы не может быть отрицательным: size = " + size);
        if (size > MAX_CAPACITY)
            throw new PmException("Слишком большой размер для весовой таблицы: size = " + size);

        if (size == 0) {
            clear();
            return;
        }

        int oldCapacity = capacity;
        if (size > capacity) {
            if (capacity == 0)
                capacity = 1;
            while (size > capacity)
                capacity <<= 1;

            if (capacity > wt.length) {
                long[] newWt = new long[capacity + 1];
                System.arraycopy(wt, 0, newWt, 0, wt.length);
                wt = newWt;
            }

            if (oldCapacity > 0) {
                long sw = wt[oldCapacity];
                for (int i = (oldCapacity << 1); i <= capacity; i <<= 1)
                    wt[i] = sw;
            }
        } else {
            // Halves the capacity while size still fits, then zeroes the nodes beyond it.
            while (size <= (capacity >> 1))
                capacity >>= 1;

            for (int i = capacity + 1; i <= oldCapacity; i++)
                wt[i] = 0;
        }
    }

    @Override
    public void clear() {
        for (int i = 1; i <= capacity; i++)
            wt[i] = 0;
        capacity = 0;
    }

    @Override
    public void fillWeights(int id, int[] w) {
        long w0;
        // Starts from node id+1 and subtracts the sibling partial sums below it. For id 3, node 4
        // minus wt[3] minus wt[2] leaves slot 3 alone.
        if (id < capacity && (w0 = wt[id + 1]) != 0) {
            int mask = -2;
            while ((id & mask) != id) {
                w0 -= wt[id];
                id &= mask;
                mask <<= 1;
            }
            w[0] = (int) w0;
        } else
            w[0] = 0;
    }
}
