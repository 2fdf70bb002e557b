package farm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Stands in for the farm's Samba share agent (POST samba/*) and SFTP agent (POST pn5-sftp/*):
 * each acts on real files under its own folder, samba/ and sftp/ under one root folder (the
 * farm.files.root system property, else a new temp folder). A path names a place under that
 * folder (a leading "/" is dropped) and may not lead out of it. A failed file operation answers
 * the WebDriver "unknown error" with a message such as "No such file: a/b.txt".
 */
class FileShares {

    private static Path root;

    static void register() {
        samba("create_folder", (dir, p) -> Files.createDirectories(dir.path(p, "folder")));
        samba("delete_folder", (dir, p) -> {
            Path folder = requireFolder(dir.path(p, "pathToFolder"));
            if (Boolean.parseBoolean(Farm.text(p, "recursive"))) FileUtils.deleteDirectory(folder.toFile());
            else Files.delete(folder);
            return null;
        });
        samba("list_files", (dir, p) -> Map.of("files", names(dir.path(p, "pathToFolder"))));
        samba("write_file", (dir, p) -> Files.write(dir.path(p, "fileName"), Base64.getDecoder().decode(Farm.text(p, "file"))));
        samba("read_file", (dir, p) -> Map.of("file", Base64.getEncoder().encodeToString(Files.readAllBytes(dir.path(p, "pathToFile")))));
        samba("move_file", (dir, p) -> Files.move(dir.path(p, "oldFile"), dir.path(p, "newFile")));
        samba("delete_file", (dir, p) -> deleteFile(dir, dir.path(p, "pathToFile")));

        sftp("download", (dir, p) -> Base64.getEncoder().encodeToString(Files.readAllBytes(dir.path(p, "path"))));
        sftp("upload", (dir, p) -> Files.write(dir.path(p, "path"), Base64.getDecoder().decode(Farm.text(p, "contents"))));
        sftp("ls", (dir, p) -> names(dir.path(p, "path")));
        sftp("lstat", (dir, p) -> {
            Path path = dir.path(p, "path");
            Map<String, Object> stat = new LinkedHashMap<>();
            stat.put("type", Files.isDirectory(path) ? "directory" : "file");
            stat.put("size", Files.size(path));
            stat.put("mtime", Files.getLastModifiedTime(path).toMillis());
            return stat;
        });
        sftp("mkdir", (dir, p) -> Files.createDirectory(dir.path(p, "path")));
        sftp("rename", (dir, p) -> Files.move(dir.path(p, "oldPath"), dir.path(p, "newPath")));
        sftp("rm", (dir, p) -> deleteFile(dir, dir.path(p, "path")));
        sftp("rmdir", (dir, p) -> {
            Files.delete(requireFolder(dir.path(p, "path")));
            return null;
        });
    }

    private interface FileCommand {
        Object run(Folder folder, Map<String, Object> params) throws IOException;
    }

    /**
     * The folder an agent works in.
     */
    private record Folder(Path base) {

        Path path(Map<String, Object> params, String key) {
            String name = Farm.text(params, key).replaceFirst("^/+", "");
            Path path = base.resolve(name).normalize();
            if (!path.startsWith(base)) throw new Farm.FarmError(400, "invalid argument", "Path leaves the share: " + name);
            return path;
        }

        String name(Path path) {
            return base.relativize(path).toString();
        }
    }

    private static void samba(String name, FileCommand command) {
        register("samba/" + name, "samba", command);
    }

    private static void sftp(String name, FileCommand command) {
        register("pn5-sftp/" + name, "sftp", command);
    }

    private static void register(String path, String folderName, FileCommand command) {
        Farm.command("POST", path, (session, params) -> {
            Folder folder = new Folder(folder(folderName));
            try {
                Object value = command.run(folder, params);
                return value instanceof Path ? null : value;
            } catch (NoSuchFileException e) {
                throw new Farm.FarmError("No such file: " + folder.name(Path.of(e.getFile())));
            } catch (FileAlreadyExistsException e) {
                throw new Farm.FarmError("File exists: " + folder.name(Path.of(e.getFile())));
            } catch (DirectoryNotEmptyException e) {
                throw new Farm.FarmError("Folder not empty: " + folder.name(Path.of(e.getFile())));
            } catch (NotDirectoryException e) {
                throw new Farm.FarmError("Not a folder: " + folder.name(Path.of(e.getFile())));
            }
        });
    }

    private static Object deleteFile(Folder folder, Path file) throws IOException {
        if (Files.isDirectory(file)) throw new Farm.FarmError("Not a file: " + folder.name(file));
        Files.delete(file);
        return null;
    }

    private static Path requireFolder(Path path) throws IOException {
        if (Files.isDirectory(path)) return path;
        throw Files.exists(path) ? new NotDirectoryException(path.toString()) : new NoSuchFileException(path.toString());
    }

    private static List<String> names(Path folder) throws IOException {
        try (Stream<Path> children = Files.list(folder)) {
            return children.map(child -> child.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static synchronized Path folder(String name) {
        try {
            if (root == null) {
                String configured = System.getProperty("farm.files.root");
                root = configured != null ? Path.of(configured) : Files.createTempDirectory("pn5-farm-files");
                if (configured == null) Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(root.toFile())));
            }
            return Files.createDirectories(root.resolve(name)).toAbsolutePath().normalize();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
