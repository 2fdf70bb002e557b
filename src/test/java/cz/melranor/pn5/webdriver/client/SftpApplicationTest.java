/*
 * Tests SftpApplication against the farm's SFTP agent at the URL in the webdriver.farm.url system
 * property. Before each test a new session starts, a remote folder with a nanoTime-based name is
 * made, and BYTES is uploaded into it as f.bin from the JUnit temporary directory. After each test
 * the session closes. The tests then download, list, stat, rename, remove, and check the agent's
 * error for a missing path.
 */
package cz.melranor.pn5.webdriver.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.core.spring.Core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.WebDriverException;

class SftpApplicationTest {

    /**
     * Holds a zero byte and bytes above 0x7f, which any text conversion in transfer would alter;
     * its four bytes show up as size=4 in lstat.
     */
    private static final byte[] BYTES = {0, (byte) 0xff, (byte) 0xc3, 'x'};

    /**
     * An instance field, and JUnit creates a test instance per method by default, so each test
     * gets its own remote folder.
     */
    private final String dir = "/sftp-" + System.nanoTime();
    private SftpApplication sftp;
    @TempDir
    Path local;

    @BeforeEach
    void start() throws Exception {
        sftp = new SftpApplicationSupport(new Core(), System.getProperty("webdriver.farm.url"), Map.of()).startSession();
        sftp.makeDirectory(dir);
        // Files.write returns the written path, whose string names the local source of the upload.
        sftp.upload(Files.write(local.resolve("up.bin"), BYTES).toString(), dir + "/f.bin");
    }

    @AfterEach
    void close() {
        sftp.closeSession();
    }

    @Test
    void downloadsTheUploadedFilesBytes() throws Exception {
        // local/down does not exist in the fresh temporary directory, so the assertion below
        // passes only if download creates that folder.
        sftp.download(dir + "/f.bin", local.resolve("down/f.bin").toString());
        assertArrayEquals(BYTES, Files.readAllBytes(local.resolve("down/f.bin")));
    }

    @Test
    void listsAndStatsWhatWasMade() {
        sftp.makeDirectory(dir + "/sub");
        // The listing is expected to be sorted by name: f.bin, then sub.
        assertEquals(List.of("f.bin", "sub"), sftp.list(dir));
        assertTrue(sftp.lstat(dir + "/f.bin").contains("size=4"), sftp.lstat(dir + "/f.bin"));
    }

    @Test
    void renamesAFile() {
        sftp.rename(dir + "/f.bin", dir + "/g.bin");
        assertEquals(List.of("g.bin"), sftp.list(dir));
    }

    @Test
    void removesAFileThenItsFolder() {
        sftp.remove(dir + "/f.bin");
        sftp.removeDirectory(dir);
        // substring(1) drops the leading slash, since list("/") gives bare names.
        assertFalse(sftp.list("/").contains(dir.substring(1)));
    }

    @Test
    void failsWithTheAgentsErrorOnAMissingPath() {
        String missing = dir + "/missing";
        for (Executable call : List.<Executable>of(() -> sftp.download(missing, local.resolve("x").toString()),
                () -> sftp.lstat(missing), () -> sftp.rename(missing, dir + "/y"), () -> sftp.remove(missing),
                () -> sftp.removeDirectory(missing))) {
            WebDriverException e = assertThrows(WebDriverException.class, call);
            // Each message names the path without its leading slash, for example "No such file:
            // sftp-123/missing".
            assertTrue(e.getMessage().contains("No such file: " + missing.substring(1)), e.getMessage());
        }
    }
}
