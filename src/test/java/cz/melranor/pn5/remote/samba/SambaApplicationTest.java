/*
 * Exercises a remote file share session on the webdriver farm named by the webdriver.farm.url
 * system property. Each test opens a session and creates its own folder, then writes, lists,
 * reads, moves and deletes files there, and the session is closed afterwards. Errors reported by
 * the remote agent arrive as WebDriverException, and the message carries the agent's text.
 */
package cz.melranor.pn5.remote.samba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.pn5.core.spring.Core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.WebDriverException;

class SambaApplicationTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own nano-time folder name
     * and runs do not see each other's files.
     */
    private final String dir = "samba-" + System.nanoTime();
    private SambaApplication share;

    @BeforeEach
    void start() {
        // startSession returns the application that all later calls use. The folder must exist
        // before write can put files under it.
        share = new SambaApplicationSupport(new Core(), System.getProperty("webdriver.farm.url"), Map.of()).startSession();
        share.createFolder(dir);
    }

    @AfterEach
    void close() {
        // In failsWithoutASession the test has already closed the session, so in that case this
        // call runs a second time.
        share.closeSession();
    }

    /**
     * Encodes the text as UTF-8 and writes it from a stream to a path inside the test folder;
     * share paths are joined with '/'.
     */
    private void write(String name, String text) {
        share.writeFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), dir + "/" + name);
    }

    @Test
    void listsTheFilesWrittenIntoACreatedFolder() {
        write("b.txt", "b");
        share.createFolder(dir + "/a");
        // The listing is expected to hold folders and files together in name order, so 'a' comes
        // before 'b.txt' even though it was created later.
        assertEquals(List.of("a", "b.txt"), share.listFiles(dir).files);
    }

    @Test
    void readsTheBytesWrittenFromAFile(@TempDir Path local) throws Exception {
        // A zero byte, 0xff and a lone 0xc3 are not valid UTF-8 text, so the check only passes if
        // the File overload and readFile carry raw bytes unchanged.
        byte[] bytes = {0, (byte) 0xff, (byte) 0xc3, 'x'};
        share.writeFile(Files.write(local.resolve("in.bin"), bytes).toFile(), dir + "/in.bin");
        assertArrayEquals(bytes, share.readFile(dir + "/in.bin").file);
    }

    @Test
    void movesAFile() {
        write("old.txt", "moved");
        share.moveFile(dir + "/old.txt", dir + "/new.txt");
        // After the move only the new name is listed, so nothing is left under the old name.
        assertEquals(List.of("new.txt"), share.listFiles(dir).files);
        assertEquals("moved", new String(share.readFile(dir + "/new.txt").file, StandardCharsets.UTF_8));
    }

    @Test
    void deletesAFileOnceAndThenFailsWithTheAgentsError() {
        write("gone.txt", "x");
        share.deleteFile(dir + "/gone.txt");
        assertEquals(List.of(), share.listFiles(dir).files);
        // A second delete of the same path must fail, and its message must name the path.
        WebDriverException e = assertThrows(WebDriverException.class, () -> share.deleteFile(dir + "/gone.txt"));
        assertTrue(e.getMessage().contains("No such file: " + dir + "/gone.txt"), e.getMessage());
    }

    @Test
    void deletesAFolderWithContentsOnlyWhenRecursive() {
        write("keep.txt", "x");
        // A non-recursive delete of a folder that holds a file must fail. The recursive delete
        // then removes the test folder itself, and the test expects createFolder of dir/empty to
        // make dir again.
        WebDriverException e = assertThrows(WebDriverException.class, () -> share.deleteFolder(dir, false));
        assertTrue(e.getMessage().contains("Folder not empty"), e.getMessage());
        share.deleteFolder(dir, true);
        share.createFolder(dir + "/empty");
        share.deleteFolder(dir + "/empty", false);
        assertEquals(List.of(), share.listFiles(dir).files);
    }

    @Test
    void failsWithoutASession() {
        share.closeSession();
        // Once the session is closed, calls are expected to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> share.listFiles(dir));
    }
}
