/*
 * Runs FixedTimesModel and the compiled Epidemic example in child JVMs and checks their logs and
 * CSV output. start launches java from the test JVM's own java.home, with stdout and stderr merged
 * into a log file. finish waits for the exit and checks exit code 0. rows reads a CSV file after
 * checking its header. One test runs the nodes as threads in one process, and another runs a
 * separate RMI server and client.
 */
package edu.pm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Полные вычисления в дочерних JVM: сервер завершает свою JVM после последней итерации.
 */
class RunTest {

    /**
     * This is a fresh directory per test, used both as the children's working directory and as the
     * output directory of the models.
     */
    @TempDir
    Path dir;

    /** Запускает java с выводом в файл {@code log} в каталоге {@code workDir}. */
    static Process start(Path workDir, String log, String classPath, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve(log).toFile()).start();
    }

    /** Ждёт завершения процесса, проверяет код выхода 0 и возвращает его вывод. */
    static String finish(Process process, Path log) throws Exception {
        // Whether or not the wait succeeded, the child is killed, so a hung process does not
        // outlive the failed assertion. The log is read afterwards so that failures show the
        // child's output.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        String out = Files.readString(log);
        assertTrue(ended, out);
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    /** Строки CSV без заголовка, разбитые по ';'; заголовок проверяется. */
    static List<String[]> rows(Path csv, String header) throws Exception {
        List<String> lines = Files.readAllLines(csv);
        assertEquals(header, lines.get(0));
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size()))
            rows.add(line.split(";"));
        return rows;
    }

    /** Траектория FixedTimesModel: A.size = 0, 1, 3, 6, 6 в моменты 0..4, без разброса. */
    void checkFixedTimesResults() throws Exception {
        // An empty column separates the columns of different variables. a.csv has 4 intervals and
        // gives rows at times 0 to 4, while c.csv has 2 intervals and gives only times 0, 2 and 4,
        // with A.size 0, 3 and 6.
        String header = "time;num;;E(A.size);dE(A.size);V(A.size)";
        double[][] expected = {{0, 1, 3, 6, 6}, {0, 3, 6}};
        String[] files = {"a.csv", "c.csv"};
        for (int f = 0; f < 2; f++) {
            List<String[]> rows = rows(dir.resolve(files[f]), header);
            assertEquals(expected[f].length, rows.size());
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                // Row i lies at time 4 * i / (rows - 1), so in c.csv row 1 lies at time 2.0.
                assertEquals(4.0 * i / (rows.size() - 1), Double.parseDouble(row[0]), 1e-9);
                assertEquals(FixedTimesModel.ITERATIONS, Integer.parseInt(row[1]));
                assertEquals(expected[f][i], Double.parseDouble(row[3]), 1e-9);
                // Every iteration follows the same fixed trajectory, so the half-width and the
                // variance are exactly 0.
                assertEquals(0, Double.parseDouble(row[4]), 1e-9);
                assertEquals(0, Double.parseDouble(row[5]), 1e-9);
            }
        }
        // a.csv and b.csv come from handlers with equal settings, so they must match line by line.
        assertEquals(Files.readAllLines(dir.resolve("a.csv")), Files.readAllLines(dir.resolve("b.csv")));
    }

    @Test
    void computesOnThreads() throws Exception {
        Process process = start(dir, "out.txt", System.getProperty("java.class.path"),
                "edu.pm.FixedTimesModel", "local", dir.toString());
        String out = finish(process, dir.resolve("out.txt"));
        assertTrue(out.contains("Register node 1"), out);
        assertTrue(out.contains("[SERVER] Computing finished."), out);
        checkFixedTimesResults();
    }

    @Test
    void computesOnRmiClient() throws Exception {
        String classPath = System.getProperty("java.class.path");
        // The server registers with host name localhost so that the client can reach it by that
        // name.
        Process server = start(dir, "server.txt", classPath, "-Djava.rmi.server.hostname=localhost",
                "edu.pm.FixedTimesModel", "server", dir.toString());
        // The loop polls the server log for up to 300 * 100 ms = 30 s until the server reports
        // that it has started.
        for (int i = 0; i < 300 && !Files.readString(dir.resolve("server.txt")).contains("[SERVER] Started."); i++)
            Thread.sleep(100);
        try {
            Process client = start(dir, "client.txt", classPath, "edu.pm.FixedTimesModel", "client", "localhost");
            String clientOut = finish(client, dir.resolve("client.txt"));
            assertTrue(clientOut.contains("Node #1 finished."), clientOut);
            assertTrue(finish(server, dir.resolve("server.txt")).contains("[SERVER] Computing finished."));
        } finally {
            // The server is killed even if a client assertion fails, so it does not keep running.
            server.destroyForcibly();
        }
        checkFixedTimesResults();
    }

    @Test
    void runsTheExample() throws Exception {
        // The path "target/classes" is resolved against the test JVM's working directory, and the
        // example compiles against it into the temporary directory.
        String classes = Path.of("target/classes").toAbsolutePath().toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", classes, "-d", dir.toString(), "examples/Epidemic.java"));
        Process process = start(dir, "out.txt", classes + File.pathSeparator + dir, "Epidemic", "local", "2");
        assertTrue(finish(process, dir.resolve("out.txt")).contains("Computing finished."));
        List<String[]> rows = rows(dir.resolve("epidemic.csv"),
                "time;num;;E(S.size);dE(S.size);V(S.size);;E(I.size);dE(I.size);V(I.size);;E(R.size);dE(R.size);V(R.size)");
        assertEquals(21, rows.size());
        for (String[] row : rows) {
            assertEquals(200, Integer.parseInt(row[1]));
            double sum = Double.parseDouble(row[3]) + Double.parseDouble(row[7]) + Double.parseDouble(row[11]);
            assertEquals(1000, sum, 0.01);
        }
    }
}
