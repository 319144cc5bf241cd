/*
 * Stores numWeights non-negative weight columns per id in a 1-based Fenwick tree: wt[i] sums ids i
 * - (i & -i) through i - 1, and wt[capacity] holds the column totals. add, setSize and
 * ensureCapacity keep capacity a power of two, while get, getTotal and fillWeights read the tree.
 */
package edu.pm;

class MultiWeightTable implements IntWeightTable {

    /**
     * Arrays of this length hold capacities up to 1024 without reallocation, since wt is indexed
     * 1..capacity.
     */
    private static final int MIN_CAPACITY = 1025; // 1025 - 1 = 1024 = 0b10000000000
    private static final int MAX_CAPACITY = 1073741824; // 2^30

    private final int numWeights;

    private long[][] wt = new long[MIN_CAPACITY][]; // wt[0] is ignored
    private int capacity = 0; // 0 или степень двойки

    private final long[] w0;

    public MultiWeightTable(int numWeights) {
        this.numWeights = numWeights;
        w0 = new long[numWeights];
    }

    @Override
    public void add(int id, int ... dw) throws PmException {
        int wtId = id + 1;
        ensureCapacity(wtId);
        // Adding the lowest set bit climbs to each node whose range covers this id; for id 4 and
        // capacity 8 it updates wt[5], wt[6] and wt[8]. dw needs numWeights entries.
        for (; wtId <= capacity; wtId += -wtId & wtId) {
            long[] w = wt[wtId];
            if (w == null)
                w = wt[wtId] = new long[numWeights];
            for (int k = 0; k < numWeights; k++) {
                w[k] += dw[k];
                if (w[k] < 0) {
                    throw new PmException("Отрицательный вес в весовой таблице: w[" + k + "] = " + w[k]);
                }
            }
        }
    }

    @Override
    public int get(int k, double r) {
        if (capacity == 0)
            return -1;
        // r scales the column total, and the descent takes each half-range whose sum still fits,
        // returning the id whose cumulative span contains rw. With weights 3, 1, 0, 2 and r = 0.6,
        // rw = 3; wt[2] = 4 is too big, wt[1] = 3 fits, so id 1 is returned.
        long rw = (long) (r * wt[capacity][k]);
        int id = 0;
        for (int level = capacity >> 1; level != 0; level >>= 1) {
            int wtId = id | level;
            long wk = wt[wtId][k];
            if (wk <= rw) {
                rw -= wk;
                id = wtId;
            }
        }
        return id;
    }

    @Override
    public long getTotal(int k) {
        return capacity == 0 ? 0 : wt[capacity][k];
    }

    private void ensureCapacity(int size) throws PmException {
        if (size > MAX_CAPACITY)
            throw new PmException("Слишком большой размер для весовой таблицы: size = " + size);
        if (size > capacity) {
            int oldCapacity = capacity;
            if (capacity == 0) {
                capacity = 1;
            }
            while (size > capacity) {
                capacity <<= 1;
            }
            if (capacity > wt.length) {
                long[][] newWt = new long[capacity + 1][];
                System.arraycopy(wt, 0, newWt, 0, wt.length);
                wt = newWt;
            }
            // Each new power-of-two node covers all old ids plus only empty new ones, so it gets
            // the old total; growing from 4 to 16 copies wt[4] into wt[8] and wt[16].
            if (oldCapacity > 0) {
                long[] sw = wt[oldCapacity];
                for (int i = oldCapacity << 1; i <= capacity; i <<= 1) {
                    long[] w = wt[i];
                    if (w == null)
                        w = wt[i] = new long[numWeights];
                    System.arraycopy(sw, 0, w, 0, numWeights);
                }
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
            if (capacity == 0) {
                capacity = 1;
            }
            while (size > capacity) {
                capacity <<= 1;
            }
            if (capacity > wt.length) {
                long[][] newWt = new long[capacity + 1][];
                System.arraycopy(wt, 0, newWt, 0, wt.length);
                wt = newWt;
            }
            if (oldCapacity > 0) {
                long[] sw = wt[oldCapacity];
                for (int i = oldCapacity << 1; i <= capacity; i <<= 1) {
                    long[] w = wt[i];
                    if (w == null)
                        w = wt[i] = new long[numWeights];
                    System.arraycopy(sw, 0, w, 0, numWeights);
                }
            }
        } else {
            // Shrinks to the smallest power of two not below size, then zeroes the dropped nodes
            // so later growth, which fills only power-of-two nodes, finds no stale sums; capacity
            // 16 with size 5 becomes 8 and wt[9..16] are zeroed.
            while (size <= capacity >> 1) {
                capacity >>= 1;
            }
            for (int i = capacity + 1; i <= oldCapacity; i++) {
                long[] w = wt[i];
                if (w != null)
                    for (int k = 0; k < numWeights; k++) {
                        w[k] = 0;
                    }
            }
        }
    }

    @Override
    public void clear() {
        for (int i = 1; i <= capacity; i++) {
            long[] w = wt[i];
            if (w != null)
                for (int k = 0; k < numWeights; k++) {
                    w[k] = 0;
                }
        }
        capacity = 0;
    }

    @Override
    public void fillWeights(int id, int[] w) {
        if (id >= capacity || wt[id + 1] == null) {
            for (int k = 0; k < numWeights; k++) {
                w[k] = 0;
            }
        } else {
            // An id's own weight is wt[id + 1] minus the nodes reached by clearing id's trailing
            // one bits: for id 3 that is wt[4] - wt[3] - wt[2], for id 5 wt[6] - wt[5]. Missing
            // nodes count as zero.
            System.arraycopy(wt[id + 1], 0, w0, 0, numWeights);
            long[] curWt;
            int mask = -2;
            for (int wtId = id; (wtId & mask) != wtId; wtId &= mask, mask <<= 1) {
                if ((curWt = wt[wtId]) != null)
                    for (int k = 0; k < numWeights; k++) {
                        w0[k] -= curWt[k];
                    }
            }
            for (int k = 0; k < numWeights; k++) {
                w[k] = (int)w0[k];
            }
        }
    }

}
