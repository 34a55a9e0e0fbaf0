package app.storage;

import java.io.File;

public class FileStorage {
    /**
     * Deletes the file and says whether it was deleted.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
