/*
 * Runs SQL through a remote SQL application session on the farm named by webdriver.farm.url. Tests
 * create tables and insert rows, then check query rows mapped both to a bean and to JSON nodes,
 * update counts, and the errors for bad SQL, a missing session and wrong row counts. The app field
 * is built without a session, so each test calls startSession before executing anything. Each test
 * closes the session in finally, so a failed assertion still releases it.
 */
package cz.melranor.pn5.remote.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.core.spring.Core;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriverException;

class SqlApplicationTest {

    /**
     * Target type for rowsAsListOf, with public fields named like the visit table's columns and
     * java.sql types for the DATE, TIME and TIMESTAMP columns.
     */
    public static class Visit {
        public int id;
        public String name;
        public Date visited;
        public Time arrival;
        public Timestamp seen;
    }

    private final SqlApplication app = new SqlApplicationSupport(new Core(), System.getProperty("webdriver.farm.url"), Map.of());

    @Test
    void queryReadsRowsWithParametersAndTimeColumns() {
        app.startSession();
        try {
            app.prepareUpdate("CREATE TABLE visit (id INT, name VARCHAR(20), visited DATE, arrival TIME, seen TIMESTAMP)").execute();
            app.prepareUpdate("INSERT INTO visit VALUES (1, 'Ann', DATE '1990-05-17', TIME '06:30:15', TIMESTAMP '2024-03-01 12:34:56.789'),"
                    + " (2, 'Bob', NULL, NULL, NULL), (3, 'Cid', NULL, NULL, NULL)").execute();

            // Two kinds of parameter: withJdbcParams binds the ? to 2, and withParam puts 'Bob'
            // into #{skip} in the text. Rows 1 and 2 pass id <= 2, and the name filter drops row
            // 2, which leaves one row. assertThatRowCountIs(1) checks that and returns the
            // response for chaining.
            SelectResponse response = app.prepareQuery("SELECT * FROM visit WHERE id <= ? AND name <> '#{skip}' ORDER BY id")
                    .withJdbcParams(2).withParam("skip", "Bob").execute().assertThatRowCountIs(1);

            assertEquals(1, response.rowCount());
            List<Visit> visits = response.rowsAsListOf(Visit.class);
            assertEquals("Ann", visits.get(0).name);
            // Date, time and timestamp come back as the same calendar values that were inserted,
            // down to the timestamp's milliseconds.
            assertEquals("1990-05-17", visits.get(0).visited.toString());
            assertEquals("06:30:15", visits.get(0).arrival.toString());
            assertEquals(Timestamp.valueOf("2024-03-01 12:34:56.789"), visits.get(0).seen);
            // The same row read as JSON exposes columns by name.
            assertEquals(1, response.rowsAsListOfJsonNodes().get(0).get("id").asInt());
            // andThen leads back to the same application for further calls.
            assertEquals(app, response.andThen());
        } finally {
            app.closeSession();
        }
    }

    @Test
    void updateCountsTheRowsItChanged() {
        app.startSession();
        try {
            app.prepareUpdate("CREATE TABLE stock (item VARCHAR(20), amount INT)").execute();
            app.prepareUpdate("INSERT INTO stock VALUES ('nut', 1), ('bolt', 2), ('gear', 3)").execute();

            // Only the rows with amount 2 and 3 match amount > 1, so two rows change and bolt goes
            // from 2 to 3.
            UpdateResponse response = app.prepareUpdate("UPDATE stock SET amount = amount + 1 WHERE amount > 1").execute();

            assertEquals(2, response.assertThatRowCountIs(2).rowsAffected());
            assertEquals(3, app.prepareQuery("SELECT amount FROM stock WHERE item = 'bolt'").execute()
                    .rowsAsListOfJsonNodes().get(0).get("amount").asInt());
        } finally {
            app.closeSession();
        }
    }

    @Test
    void badSqlAndWrongCountsFail() {
        // Before startSession, execute fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> app.prepareQuery("SELECT 1").execute());
        app.startSession();
        try {
            WebDriverException query = assertThrows(WebDriverException.class, () -> app.prepareQuery("SELECT * FROM missing").execute());
            // Errors from the remote database come back as WebDriverException, and the message
            // keeps the database's own text.
            assertTrue(query.getMessage().contains("\"missing\" not found"), query.getMessage());
            WebDriverException update = assertThrows(WebDriverException.class, () -> app.prepareUpdate("DELETE FROM").execute());
            assertTrue(update.getMessage().contains("Syntax error"), update.getMessage());

            // assertThatRowCountIs throws AssertionError on a mismatch. SELECT 1 gives one row,
            // not two, and CREATE TABLE is expected to report no affected rows, not one.
            assertThrows(AssertionError.class, () -> app.prepareQuery("SELECT 1").execute().assertThatRowCountIs(2));
            assertThrows(AssertionError.class, () -> app.prepareUpdate("CREATE TABLE empty (id INT)").execute().assertThatRowCountIs(1));
        } finally {
            app.closeSession();
        }
    }
}
