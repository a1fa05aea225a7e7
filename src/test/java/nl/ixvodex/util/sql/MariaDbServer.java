package nl.ixvodex.util.sql;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import nl.ixvodex.util.TimeZoneUtils;

/**
 * A private MariaDB server for the tests, run from the binaries of Debian's package
 * mariadb-server: a fresh data directory in a temp folder, a free port on 127.0.0.1 and user root
 * without password. It is started once per JVM on first use, so all test classes share it, and a
 * shutdown hook stops it and deletes the data.
 */
public final class MariaDbServer {
    private static final String USER = "root";
    private static final String PASSWORD = "";
    private static MariaDbServer instance = null;

    private final Path dir;
    private final int port;
    private final Process process;
    private final Driver driver = new org.mariadb.jdbc.Driver();

    /**
     * Synchronized so that test classes run on parallel threads still start one server. The
     * shutdown hook is added once, together with the first instance.
     */
    public static synchronized MariaDbServer get() throws Exception {
        if (instance == null) {
            instance = new MariaDbServer();
            // The hook is added only after the constructor returned. A constructor that times out
            // stops its own process first.
            Runtime.getRuntime().addShutdownHook(new Thread(instance::stop, "Stop MariaDB"));
        }
        return instance;
    }

    private MariaDbServer() throws Exception {
        // The server runs as the account of the JVM, the owner of the new data directory.
        final String user = System.getProperty("user.name");
        dir = Files.createTempDirectory("mariadb-test");
        final Path data = dir.resolve("data");
        // --no-defaults keeps the machine's own option files out. The normal root authentication
        // method gives root a password login, here the empty one, so JDBC over TCP can log in.
        final Process install = new ProcessBuilder(find("mariadb-install-db"), "--no-defaults", "--datadir=" + data, "--user=" + user,
                "--auth-root-authentication-method=normal", "--skip-test-db")
                .redirectErrorStream(true).redirectOutput(dir.resolve("install.log").toFile()).start();
        // If waitFor gives false, the || skips exitValue(), which would throw for a process that
        // is still running.
        if (!install.waitFor(120, TimeUnit.SECONDS) || install.exitValue() != 0)
            throw new IOException("mariadb-install-db failed:\n" + log("install.log"));
        // Port 0 makes the system pick a free port. The socket is closed again so mariadbd can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The socket and pid file sit in the temp folder, apart from those of any system server.
        process = new ProcessBuilder(find("mariadbd"), "--no-defaults", "--datadir=" + data, "--user=" + user,
                "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + dir.resolve("mariadb.sock"),
                "--pid-file=" + dir.resolve("mariadb.pid"), "--log-error=" + dir.resolve("error.log"), "--skip-name-resolve")
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
        // Waits until the server accepts connections
        final long end = System.currentTimeMillis() + 60000;
        // Polls every 200 ms for up to 60 s. A dead process fails at once with error.log rather
        // than after the full minute.
        while (true) {
            if (!process.isAlive()) throw new IOException("mariadbd stopped:\n" + log("error.log"));
            // An empty database name connects without a default database. Only the server has to
            // answer.
            try (Connection ignored = driver.connect(getUrl(""), credentials())) {
                return;
            } catch (final SQLException e) {
                if (System.currentTimeMillis() > end) {
                    // This instance has no shutdown hook yet, so it stops itself before the
                    // constructor fails.
                    stop();
                    throw new IOException("mariadbd does not answer on port " + port + ":\n" + log("error.log"), e);
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * A JDBC url of a database on this server. Metadata calls without catalog see only this
     * database, and connections start in manual commit mode.
     */
    public String getUrl(final String database) {
        // With an empty database the url ends in '/', which gives a connection without a default
        // database.
        return "jdbc:mariadb://127.0.0.1:" + port + '/' + database + "?nullDatabaseMeansCurrent=true&autocommit=false";
    }

    /**
     * Drops the database when it exists, creates it empty and runs the statements on it.
     */
    public void createDatabase(final String database, final String... sqls) throws SQLException {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // The name goes into the SQL unquoted, so it must be a plain identifier.
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
            for (final String sql : sqls) statement.execute(sql);
            // Needed because the url turns autocommit off. Without it the inserted rows would be
            // lost.
            connection.commit();
        }
    }

    public Connection connect(final String database) throws SQLException {
        return driver.connect(getUrl(database), credentials());
    }

    /**
     * A pool of connections to the database, times in GMT.
     */
    public DefaultExtendedDataSource newDataSource(final String database, final int connectionCount) throws SQLException {
        return new DefaultExtendedDataSource(driver, getUrl(database), USER, PASSWORD, SqlPreprocessor.NONE, "MariaDB",
                TimeZoneUtils.GMT, connectionCount, false);
    }

    private static Properties credentials() {
        final Properties res = new Properties();
        res.setProperty("user", USER);
        res.setProperty("password", PASSWORD);
        return res;
    }

    private void stop() {
        if (process != null) {
            // Asks for a normal shutdown first and waits 30 s, then kills the process.
            process.destroy();
            try {
                if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                process.destroyForcibly();
            }
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes files before their folders. Files that cannot be deleted are
            // left in place.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (final IOException e) {
            // leave the temp folder
        }
    }

    private String log(final String name) {
        try {
            return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            // The message stands in for the log, so the thrown exception still tells why the log
            // could not be read.
            return e.getMessage();
        }
    }

    /**
     * Looks on the PATH and in the Debian folders, which are not on a normal user's PATH.
     */
    private static String find(final String program) {
        // The Debian folders come after PATH, so a program found on the PATH wins.
        final String path = System.getenv("PATH") + File.pathSeparator + "/usr/sbin" + File.pathSeparator + "/usr/bin";
        for (final String folder : path.split(File.pathSeparator)) {
            final File file = new File(folder, program);
            if (file.canExecute()) return file.getPath();
        }
        throw new IllegalStateException(program + " not found, install the Debian package mariadb-server");
    }
}
