package edu.pm;

import edu.pm.tools.QReal;

import java.util.concurrent.TimeUnit;

/**
 * Модель для тестов с заранее известной траекторией: в моменты 1, 2 и 3
 * в популяцию A добавляются 1, 2 и 3 индивида.
 * Запуск: {@code local DIR}, {@code server DIR} или {@code client HOST}.
 */
public class FixedTimesModel extends Community {

    /**
     * RunTest expects this count in the num column of every CSV row.
     */
    static final int ITERATIONS = 40;

    private final Population<Individual> population;

    public FixedTimesModel() throws PmException {
        // The population is created in the constructor, so "A.size" exists as soon as the server
        // builds the model through the no-argument constructor.
        population = new Population<>(this, "A");
    }

    @Override
    protected void initialize() throws PmException {
        // This runs every iteration, so every iteration follows the same path: A.size is 0, 1, 3,
        // 6 after times 0, 1, 2, 3.
        for (int k = 1; k <= 3; k++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int count = k;
            addEvent(new QReal(k), () -> {
                for (int i = 0; i < count; i++)
                    population.putIndividual(new Individual());
            });
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the mode. args[1] is a directory for server and local, and a host for client.
        if (args[0].equals("client")) {
            CommunityComputingClient.start(args[1], 2);
            return;
        }
        CommunityComputingServer server =
                new CommunityComputingServer(FixedTimesModel.class, ITERATIONS, 1, TimeUnit.HOURS);
        // Первые два обработчика создают равные наблюдатели, третий — другой
        server.addDataHandler(new StatisticDataHandler(args[1] + "/a.csv", 1, TimeUnit.HOURS, 2, 0, 4, 4, "A.size"));
        server.addDataHandler(new StatisticDataHandler(args[1] + "/b.csv", 1, TimeUnit.HOURS, 2, 0, 4, 4, "A.size"));
        // Two steps over [0, 4] give only the rows at 0, 2 and 4.
        server.addDataHandler(new StatisticDataHandler(args[1] + "/c.csv", 1, TimeUnit.HOURS, 2, 0, 4, 2, "A.size"));
        // Any mode other than client or server computes in this process.
        if (args[0].equals("server"))
            server.startServer();
        else
            server.startComputing(2);
    }
}
