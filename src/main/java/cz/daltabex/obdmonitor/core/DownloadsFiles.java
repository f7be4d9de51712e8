/*
 * Exports a finished recording. The source is copied into a uniquely named .pending file inside
 * the target directory, which is then moved to the name CsvRecorder.newFile picks. Until the move,
 * the directory only shows the .pending file.
 */
package cz.daltabex.obdmonitor.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class DownloadsFiles {
    private DownloadsFiles() {}

    /**
     * Copies a finished CSV recording into the target directory through a temporary
     * file that is then moved into place, atomically where supported.
     */
    public static File copy(File source, File directory) throws IOException {
        if (!source.isFile() || !source.getName().endsWith(".csv")) {
            throw new IOException("Chybí dokončený CSV záznam");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Nelze vytvořit Download/CarsLog");
        }
        Path pending = Files.createTempFile(directory.toPath(), "CarsLog_", ".pending");
        File destination = null;
        boolean success = false;
        try {
            Files.copy(source.toPath(), pending, StandardCopyOption.REPLACE_EXISTING);
            // Strips the four-character ".csv" suffix checked above to get the base name that is
            // passed to newFile.
            String original = source.getName().substring(0, source.getName().length() - 4);
            destination = CsvRecorder.newFile(directory, original);
            try {
                Files.move(pending, destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(pending, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            success = true;
            return destination;
        } finally {
            // Runs on every path. After a successful move the temporary file no longer exists, so
            // this does nothing; on failure it removes the partial copy, and the destination is
            // deleted as well.
            Files.deleteIfExists(pending);
            if (!success && destination != null) destination.delete();
        }
    }
}
