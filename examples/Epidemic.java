import edu.pm.Community;
import edu.pm.CommunityComputingClient;
import edu.pm.CommunityComputingServer;
import edu.pm.Individual;
import edu.pm.IndividualEvent;
import edu.pm.Interaction;
import edu.pm.PmException;
import edu.pm.Population;
import edu.pm.StatisticDataHandler;
import edu.pm.tools.QReal;

import java.util.concurrent.TimeUnit;

/**
 * Пример модели: эпидемия SIR. Восприимчивые (S) заражаются при контакте с больными (I)
 * и выздоравливают (R) через экспоненциально распределённое время.
 * <p>
 * Запуск: {@code local THREADS}, {@code server} или {@code client HOST THREADS}.
 */
public class Epidemic extends Community {

    /**
     * NUM_SUSCEPTIBLE plus NUM_INFECTED gives N = 1000, the divisor in the infection intensity.
     * People only move between populations, so N stays 1000 for the whole run.
     */
    static final int NUM_SUSCEPTIBLE = 990;
    static final int NUM_INFECTED = 10;
    static final double INFECTION_RATE = 2.0;
    static final double RECOVERY_RATE = 1.0;
    static final double END_TIME = 10.0;

    /** Житель; в каждый момент находится в одной из популяций S, I, R. */
    static class Person extends Individual {
    }

    final Population<Person> susceptible;
    final Population<Person> infected;
    final Population<Person> recovered;

    public Epidemic() throws PmException {
        susceptible = new Population<>(this, "S");
        infected = new Population<>(this, "I");
        recovered = new Population<>(this, "R");

        addInteraction(new Interaction() {
            @Override
            public double getIntensity() {
                return INFECTION_RATE * susceptible.getSize() * infected.getSize()
                        / (NUM_SUSCEPTIBLE + NUM_INFECTED);
            }

            @Override
            public void execute() throws PmException {
                Person person = susceptible.drawRandomIndividual();
                infected.putIndividual(person);
                scheduleRecovery(person);
            }
        });
    }

    /** Выздоровление больного: переход из I в R. */
    class Recovery extends IndividualEvent<Person> {
        Recovery(Person person) {
            super(person);
        }

        @Override
        public void executeIfAlive() throws PmException {
            infected.delete(individual);
            recovered.putIndividual(individual);
        }
    }

    void scheduleRecovery(Person person) throws PmException {
        // The event time is built from the current time and an exponential delay drawn with
        // RECOVERY_RATE. With the value 1.0, the rate and the mean are both 1.
        addEvent(new QReal(currentTime, rnd.rndExp(RECOVERY_RATE)), new Recovery(person));
    }

    @Override
    protected void initialize() throws PmException {
        for (int i = 0; i < NUM_SUSCEPTIBLE; i++)
            susceptible.putIndividual(new Person());
        for (int i = 0; i < NUM_INFECTED; i++) {
            Person person = new Person();
            infected.putIndividual(person);
            scheduleRecovery(person);
        }
    }

    public static void main(String[] args) throws Exception {
        CommunityComputingServer server = new CommunityComputingServer(Epidemic.class, 200, 5, TimeUnit.SECONDS);
        server.addDataHandler(new StatisticDataHandler("epidemic.csv", 60, TimeUnit.SECONDS, 1.96,
                0, END_TIME, 20, "S.size", "I.size", "R.size"));
        // With no arguments, mode is empty and the usage line is printed. A wrong argument count
        // for local or client does the same.
        String mode = args.length > 0 ? args[0] : "";
        if (mode.equals("local") && args.length == 2)
            server.startComputing(Integer.parseInt(args[1]));
        else if (mode.equals("server"))
            server.startServer();
        else if (mode.equals("client") && args.length == 3)
            CommunityComputingClient.start(args[1], Integer.parseInt(args[2]));
        else
            System.err.println("Usage: Epidemic local THREADS | server | client HOST THREADS");
    }
}
