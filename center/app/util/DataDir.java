package util;

import java.io.File;

/** Helper methods to extract (and create if necessary) sub-folders of the "data" folder in the context of this project.
 *
 */
public class DataDir {

    /**
     * Resolved against the working directory when the class loads. If creation fails, class
     * initialization fails.
     */
    private static final File ROOT = FileUtil.prepareDirectory(new File("data").getAbsoluteFile());

    public static File get() {
        return ROOT;
    }

    /** Creates the given folder as a sub-folder of the data folder and returns it.
     *
     * @param name
     * @return
     */
    public static File _getSubDir(String name) {
        // A name containing separators creates all intermediate folders.
        return FileUtil.prepareDirectory(new File(ROOT, name));
    }


}
