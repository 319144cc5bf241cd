/*
 * Keeps a population of individuals in two stages: putIndividual queues newcomers in a pending
 * buffer, and commitStep moves them into the active array and adds their weights to a weight
 * table, so draws only ever see committed individuals. Each individual's key records where it
 * sits: key id+1 for active slot id, key -(id+1) for pending slot id, and 0 once it has left.
 * Removal fills the hole with the last element in the same array, so both arrays stay dense and
 * the weight table is updated by deltas to match. clear() builds the weight table from the
 * registered weights, and the constructor and addWeight expose size, activeSize and each weight
 * total as community variables.
 */
package edu.pm;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Популяция индивидуумов сообщества.
 */
@SuppressWarnings("unchecked")
public class Population<I extends Individual> implements Serializable {
    private final Community community;
    private final String name;

    /**
     * Active individuals occupy indices [0, activeSize); the array length is only capacity.
     */
    private I[] individuals = null;
    private int size = 0;
    private int activeSize = 0;

    /**
     * Individuals added since the last commit, dense in [0, newSize).
     */
    private I[] newIndividuals = null;
    private int newSize = 0;

    private final ArrayList<Weight<I>> weightsList = new ArrayList<>();
    private Weight<I>[] weights = null;
    private IntWeightTable wt = null;
    /**
     * Reusable per-weight delta buffers passed to wt.add, so no array is allocated per change.
     */
    private int[] w0 = null;
    private int[] w1 = null;

    public Population(Community community, String name) throws PmException {
        if (community == null)
            throw new NullPointerException("Argument community is null.");
        if (name == null)
            throw new NullPointerException("Argument name is null.");

        this.community = community;
        this.name = name;

        community.addPopulation(this);

        community.addVariable(name + ".size",
                new Variable() {
                    @Override
                    public double value(double time) {
                        return size;
                    }
                });

        community.addVariable(name + ".activeSize",
                new Variable() {
                    @Override
                    public double value(double time) {
                        return activeSize;
                    }
                });
    }

    public void addWeight(String weightName, final Weight<I> weight) throws PmException {
        if (weightName == null)
            throw new NullPointerException("Argument weightName is null.");
        if (weight == null)
            throw new NullPointerException("Argument weight is null.");

        // k is this weight's position in weightsList and later in weights, and it is the index
        // that the table is read with.
        final int k = weightsList.size();
        weightsList.add(weight);
        community.addVariable(name + '.' + weightName,
                new Variable() {
                    @Override
                    public double value(double time) {
                        return getTotalWeight(k);
                    }
                });
    }

    /**
     * Имя популяции
     */
    public String name() {
        return name;
    }

    /**
     * Полное количество жителей в популяции
     */
    public int getSize() {
        return size;
    }

    /**
     * Количество активных жителей в популяции
     */
    public int getActiveSize() {
        return activeSize;
    }

    /**
     * Удаление всех жителей из популяции
     */
    void clear() {
        size = 0;
        activeSize = 0;
        newSize = 0;

        // The else belongs to the inner if: the table is only reset when the weight count is
        // unchanged since the last build, and otherwise the arrays and table are rebuilt. Weights
        // added after the last clear() are not sampled until clear() runs again.
        if (weightsList.size() > 0)
            if (weights != null && weights.length == weightsList.size())
                wt.clear();
            else {
                int numWeights = weightsList.size();
                weights = (Weight<I>[]) Array.newInstance(Weight.class, numWeights);
                for (int i = 0; i < numWeights; i++)
                    weights[i] = weightsList.get(i);
                wt = weights.length == 1 ? new UnoWeightTable() : new MultiWeightTable(weights.length);
                w0 = new int[weights.length];
                w1 = new int[weights.length];
            }
    }

    /**
     * Помещение новых жителей в популяцию
     */
    void commitStep() throws PmException {
        // size already counts pending individuals, which become active below.
        size = activeSize + newSize;

        if (newSize > 0) {
            // 1000 spare slots are added so that successive commits do not reallocate every time.
            if (individuals == null)
                individuals = (I[]) Array.newInstance(Individual.class, size + 1000);

            else if (individuals.length < size) {
                I[] tmpIndividuals = (I[]) Array.newInstance(Individual.class, size + 1000);
                // Only the first activeSize entries hold individuals, so only those are copied.
                System.arraycopy(individuals, 0, tmpIndividuals, 0, activeSize);
                individuals = tmpIndividuals;
            }

            for (int id = activeSize; id < size; id++) {
                int newId = id - activeSize;
                individuals[id] = newIndividuals[newId];
                // Positive key means active; delete() reads key-1 back as the array index.
                individuals[id].key = id + 1;
                newIndividuals[newId] = null;
            }

            if (weights != null) {
                for (int id = activeSize; id < size; id++) {
                    final I individual = individuals[id];
                    // All weights of one newcomer are gathered, then added to the table at its
                    // slot in one call. Its slot holds zero before this, because removals subtract
                    // the full weight.
                    for (int k = w0.length - 1; k >= 0; k--)
                        w0[k] = weights[k].getWeight(individual);
                    wt.add(id, w0);
                }
                // Still runs when no one is new, so the table size follows removals as well.
                wt.setSize(size);
            }

            activeSize = size;
            newSize = 0;
        } else
            if (wt != null)
                wt.setSize(size);
    }

    /**
     * Помещение в популяцию индивидуума
     */
    public void putIndividual(I individual) {
        if (newIndividuals == null)
            newIndividuals = (I[]) Array.newInstance(Individual.class, 100);
        else if (newIndividuals.length == newSize) {
            I[] tmpIndividuals = (I[]) Array.newInstance(Individual.class, newSize + 100);
            System.arraycopy(newIndividuals, 0, tmpIndividuals, 0, newSize);
            newIndividuals = tmpIndividuals;
        }

        newIndividuals[newSize++] = individual;
        // The key equals -(index+1); the first pending individual gets key -1.
        individual.key = -newSize;
    }

    /**
     * Извлечение из популяции равновероятного случайного активного индивидуума, без удаления
     *
     * @return случайный индивидуум или null, если популяция пуста или состоит только из новых индивидуумов
     */
    public I peekRandomIndividual() {
        // The index comes from community.rnd.rnd(activeSize) and is used directly; pending
        // individuals are never returned.
        return activeSize == 0 ? null : individuals[community.rnd.rnd(activeSize)];
    }

    /**
     * Извлечение из популяции равновероятного случайного активного индивидуума, с удалением
     *
     * @return случайный индивидуум или null, если популяция пуста или состоит только из новых индивидуумов
     */
    public I drawRandomIndividual() throws PmException {
        return activeSize == 0 ? null : removeFromActive(community.rnd.rnd(activeSize));
    }

    /**
     * Удаление из активных индивидуумов популяции индивидуума с заданным индексом
     */
    protected I removeFromActive(int id) throws PmException {
        final I[] inds = individuals;
        final I individual = inds[id];
        if (weights != null) {
            // The table must lose the removed weight and, if the last individual moves into slot
            // id, move its weight there too.
            final int lastActiveId = activeSize - 1;

            if (id == lastActiveId) {
                for (int k = w0.length - 1; k >= 0; k--)
                    w0[k] = -weights[k].getWeight(individual);
                wt.add(id, w0);
            } else {
                final I lastIndividual = inds[lastActiveId];
                // Example with weight 5 at id and weight 3 at the last slot: id changes by 3-5 =
                // -2, leaving 3, and the last slot changes by -3, leaving 0.
                for (int k = w0.length - 1; k >= 0; k--) {
                    int w = weights[k].getWeight(lastIndividual);
                    w0[k] = w - weights[k].getWeight(individual);
                    w1[k] = -w;
                }
                wt.add(id, w0);
                wt.add(lastActiveId, w1);
            }
        }

        individual.key = 0;
        activeSize--;
        // Unless the removed individual was last, the last one fills the hole and its key is
        // updated to the new slot.
        if (id < activeSize) {
            final I lastIndividual = inds[activeSize];
            inds[id] = lastIndividual;
            lastIndividual.key = id + 1;
        }
        // Clears the freed slot so the array keeps no reference to a removed individual.
        inds[activeSize] = null;

        return individual;
    }

    /**
     * Удаляет индивидуум из популяции
     *
     * @param individual индивидуум
     * @return результат удаления: true - индивидуум удален, false - индивидуум не находится в популяции
     * @throws PmException по индексу индивидуума расположен другой индивидуум
     */
    public boolean delete(I individual) throws PmException {
        // A positive key means the individual should be in the active array; a different occupant
        // of that slot is treated as an error.
        if (individual.key > 0) {
            final int id = individual.key - 1;
            if (individuals[id] == individual) {
                removeFromActive(id);
                return true;
            } else
                throw new PmException("По индексу живущего индивидуума [" + individual
                        + "] расположен другой индивидуум [" + individuals[id] + "].");
        }

        // Pending individuals are not in the weight table, so only the swap-with-last in the
        // buffer is needed.
        if (individual.key < 0) {
            final I[] inds = newIndividuals;
            final int id = -individual.key - 1;
            if (inds[id] == individual) {
                individual.key = 0;
                newSize--;
                if (id < newSize) {
                    final I lastIndividual = inds[newSize];
                    lastIndividual.key = -id - 1;
                    inds[id] = lastIndividual;
                }
                inds[newSize] = null;
                return true;
            } else
                throw new PmException("По индексу нового индивидуума [" + individual
                        + "] расположен другой индивидуум [" + inds[id] + "].");
        }

        // Key 0: not in this population, so nothing is changed.
        return false;
    }

    /**
     * Извлечение случайного активного индивидуума с заданной весовой функцией, без удаления
     *
     * @param weightId номер весовой функции
     */
    public I peekRandomIndividual(int weightId) {
        // The table maps a random value to a slot with probability proportional to weight
        // weightId.
        return activeSize == 0 ? null : individuals[wt.get(weightId, community.rnd.rnd())];
    }

    /**
     * Извлечение случайного активного индивидуума с заданной весовой функцией, с удалением
     *
     * @param weightId номер весовой функции
     */
    public I drawRandomIndividual(int weightId) throws PmException {
        return activeSize == 0 ? null : removeFromActive(wt.get(weightId, community.rnd.rnd()));
    }

    public double getTotalWeight(int k) {
        return wt.getTotal(k);
    }
}
