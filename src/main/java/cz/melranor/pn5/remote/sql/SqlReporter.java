package cz.melranor.pn5.remote.sql;

/**
 * Hook that receives every SQL query and update the SQL application runs, with its response.
 */
public interface SqlReporter {

    /**
     * The global store key the hook is kept under.
     */
    String STORE_KEY = "cz.melranor.pn5.sqlFilter";

    void reportSelect(String query, SelectResponse selectResponse);

    void reportUpdate(String query, UpdateResponse updateResponse);
}
