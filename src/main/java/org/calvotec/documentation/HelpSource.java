package org.calvotec.documentation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Where the help comes from: the copy of help source bundled with the application, or a folder
 * of help source on this computer.
 */
public interface HelpSource {

    /**
     * Upper bounds for one page, one image, one listing and one path. MAX_PATH_SEGMENTS is also
     * the depth limit of the folder walk in listFiles.
     */
    long MAX_PAGE_BYTES= 256 * 1024;
    long MAX_IMAGE_BYTES= 8 * 1024 * 1024;
    int MAX_FOLDER_FILES= 5_000;
    int MAX_PATH_SEGMENTS= 8;
    int MAX_PATH_LENGTH= 300;
    /**
     * One segment is a name of 1 to 100 allowed characters with at most one extension of 1 to 10.
     * "intro.md" passes, while "a.b.md", ".hidden" and "" fail.
     */
    Pattern ALLOWED_SEGMENT= Pattern.compile("[A-Za-z0-9_-]{1,100}(\\.[A-Za-z0-9]{1,10})?");

    /**
     * Windows treats a file named NUL - in any folder, typed with or without an extension - as the
     * device NUL.
     */
    Set<String> WINDOWS_DEVICE_NAMES= Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /**
     * The page and image paths that may resolve at all: forward slashes only, short, segments of
     * letters, digits, underscore and hyphen with at most one short extension, and no device names.
     * A leading dot is not allowed, which keeps hidden files and traversal out. Because the segments
     * are never '.' or '..', every resolved path is by construction a descendant of the folder's root.
     */
    static boolean isAllowedPath(String path) {
        if (path == null || path.isEmpty() || path.length() > MAX_PATH_LENGTH) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so "a/", "a//b" and "/a" all yield an empty
        // segment and are refused. This also rules out absolute paths.
        String[] segments= path.split("/", -1);
        if (segments.length > MAX_PATH_SEGMENTS) {
            return false;
        }
        for (String segment : segments) {
            if (!ALLOWED_SEGMENT.matcher(segment).matches()) {
                return false;
            }
            // The device check uses the text before the first dot, so "nul.png" is refused as NUL.
            String baseName= segment.contains(".") ? segment.substring(0, segment.indexOf('.')) : segment;
            // Locale.ROOT makes the upper-casing independent of the user's language settings.
            if (WINDOWS_DEVICE_NAMES.contains(baseName.toUpperCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /** Where {@code path} lives, or null when this source does not have it. */
    URL locate(String path);

    /** The size in bytes, or -1 when it is not known. */
    long size(String path);

    /**
     * The file's bytes, refused when it is larger than {@code maxBytes} or can not be read as a file
     * of this help.
     */
    byte[] read(String path, long maxBytes) throws IOException;

    /** The files under pages and images as relative paths; empty when the source can't list them. */
    List<String> listFiles() throws IOException;

    /** A description of this source for the user. */
    String describe();

    /** Reads {@code in} to its end, refusing anything larger than {@code maxBytes}. */
    private static byte[] readAtMost(InputStream in, long maxBytes, String path) throws IOException {
        // Asking for one byte more than allowed shows whether the stream is too long without
        // trusting any reported size. With maxBytes 262144, up to 262145 bytes are read, and
        // 262145 means refused. The Integer.MAX_VALUE - 8 cap keeps the request within what one
        // array can hold.
        byte[] bytes= in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
        if (bytes.length > maxBytes) {
            throw new IOException(path + " is larger than " + maxBytes + " bytes");
        }
        return bytes;
    }

    /** The help bundled into the application, read from /vcellHelp on the class path. */
    final class BuiltIn implements HelpSource {

        /**
         * The built-in source holds no state, so one shared instance serves every caller.
         */
        static final BuiltIn INSTANCE= new BuiltIn();

        private BuiltIn() {
        }

        @Override
        public URL locate(String path) {
            if (!isAllowedPath(path)) {
                return null;
            }
            // The leading slash makes the lookup absolute on the class path rather than relative
            // to this package.
            return HelpSource.class.getResource("/vcellHelp/" + path);
        }

        @Override
        public long size(String path) {
            URL url= locate(path);
            if (url == null) {
                return -1;
            }
            try {
                URLConnection connection= url.openConnection();
                connection.setUseCaches(false);
                long length= connection.getContentLengthLong();
                // Only the length is wanted. The stream is closed at once so the connection does
                // not stay open.
                connection.getInputStream().close();
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public byte[] read(String path, long maxBytes) throws IOException {
            URL url= locate(path);
            if (url == null) {
                throw new IOException(path + " is not in the help");
            }
            try (InputStream in= url.openStream()) {
                return readAtMost(in, maxBytes, path);
            }
        }

        @Override
        public List<String> listFiles() {
            // the bundled help offers no listing
            return List.of();
        }

        @Override
        public String describe() {
            return "the built-in help";
        }
    }

    /** Thrown when a chosen folder is not help source, carrying the text the viewer shows. */
    final class FolderException extends IOException {
        public FolderException(String message) {
            super(message);
        }
    }

    /** A folder of help source on this computer. */
    final class Folder implements HelpSource {

        private final Path root;

        /**
         * Folders are made only through open, so root is always the real path of an existing local
         * folder.
         */
        private Folder(Path root) {
            this.root= root;
        }

        /**
         * Opens a chosen folder, refusing network folders and folders that are not help source, with
         * a message the viewer can show. A folder has to hold both a toc.md and a pages folder.
         */
        public static Folder open(File directory) throws FolderException {
            if (directory == null) {
                throw new FolderException("No folder was chosen.");
            }
            String given= directory.getPath();
            // Network paths are refused before toRealPath, so choosing one never reaches the
            // network.
            if (given.startsWith("\\\\") || given.startsWith("//")) {
                throw new FolderException("Help can't be read from a network folder (" + given
                        + "). Copy it to this computer first.");
            }
            Path root;
            try {
                // The real path resolves links and relative parts. resolve() depends on this,
                // because a candidate under a real root is its own real path only when nothing on
                // the way is a link.
                root= directory.toPath().toRealPath();
            } catch (IOException | RuntimeException e) {
                throw new FolderException("The folder " + given + " can't be found.");
            }
            // A local-looking path can still resolve to a network share, so the resolved form is
            // checked again.
            if (root.toString().startsWith("\\\\")) {
                throw new FolderException("Help can't be read from a network folder ("
                        + root + "). Copy it to this computer first.");
            }
            if (!Files.isDirectory(root)) {
                throw new FolderException(given + " is not a folder.");
            }
            Folder folder= new Folder(root);
            // toc.md goes through the same rules as every page, so a linked or hidden toc.md does
            // not count.
            if (folder.locate("toc.md") == null) {
                throw new FolderException("This folder has no toc.md. Choose the help source folder"
                        + " (vcell-client/UserDocumentation in a VCell checkout), the one that holds"
                        + " toc.md, pages and images.");
            }
            // NOFOLLOW_LINKS means a link to a folder does not count as the pages folder.
            if (!Files.isDirectory(root.resolve("pages"), LinkOption.NOFOLLOW_LINKS)) {
                throw new FolderException("This folder has a toc.md but no pages folder, so it is not VCell help source.");
            }
            return folder;
        }

        public Path getRoot() {
            return root;
        }

        /** The file {@code path} names, or null when it names none. */
        private Path resolve(String path) {
            if (!isAllowedPath(path)) {
                return null;
            }
            Path candidate= root.resolve(path);
            try {
                // a path through a link, or one that differs from the file's real name, is not its
                // own real path and is refused
                if (!candidate.toRealPath().equals(candidate)) {
                    return null;
                }
            } catch (IOException | RuntimeException e) {
                return null;
            }
            // Refuses folders and other non-regular files under an allowed name.
            if (!Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            }
            return candidate;
        }

        @Override
        public URL locate(String path) {
            Path file= resolve(path);
            if (file == null) {
                return null;
            }
            try {
                return file.toUri().toURL();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        @Override
        public long size(String path) {
            Path file= resolve(path);
            if (file == null) {
                return -1;
            }
            try {
                return Files.size(file);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public byte[] read(String path, long maxBytes) throws IOException {
            Path file= resolve(path);
            if (file == null) {
                throw new IOException(path + " is not a file in the help folder");
            }
            // NOFOLLOW_LINKS asks the file system not to follow a link that appeared after
            // resolve() checked the path.
            try (InputStream in= Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                return readAtMost(in, maxBytes, path);
            }
        }

        @Override
        public List<String> listFiles() throws IOException {
            List<String> paths= new ArrayList<>();
            for (String top : List.of("pages", "images")) {
                Path start= root.resolve(top);
                if (!Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                int entriesSeen= 0;
                // The walk does not follow links, so a linked folder's contents stay out of the listing.
                try (Stream<Path> entries= Files.walk(start, MAX_PATH_SEGMENTS)) {
                    for (Path entry : (Iterable<Path>) entries::iterator) {
                        // every entry is counted, files and folders, hidden ones included
                        if (++entriesSeen > MAX_FOLDER_FILES) {
                            throw new FolderException("The help folder has more than " + MAX_FOLDER_FILES
                                    + " files and folders in " + top + ".");
                        }
                        if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                            continue;
                        }
                        // Listed paths use forward slashes on every platform, the same form locate
                        // and read accept.
                        String relative= root.relativize(entry).toString().replace(File.separatorChar, '/');
                        // skips hidden files and anything inside hidden folders
                        if (relative.contains("/.")) {
                            continue;
                        }
                        paths.add(relative);
                    }
                } catch (UncheckedIOException e) {
                    // walk carries the error of an unreadable sub-folder out this way
                    throw new FolderException("Part of the " + top + " folder can't be read: " + e.getCause().getMessage());
                }
            }
            return paths;
        }

        @Override
        public String describe() {
            return root.toString();
        }
    }
}
