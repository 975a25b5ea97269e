/*
 * File helpers: the files of one folder that match a glob, and a file name without its extension.
 */
package lorlatia.commons.utils

import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class FileUtils {

    static List<File> listFiles(String dir, String glob) {
        Path path = Paths.get(dir)
        if (!Files.isDirectory(path)) {
            return []
        }
        DirectoryStream<Path> stream = Files.newDirectoryStream(path, glob)
        try {
            return stream.collect { it.toFile() }.sort { it.name }
        } finally {
            stream.close()
        }
    }

    static String removeExtension(String name) {
        int dot = name.lastIndexOf('.')
        return dot > 0 ? name.substring(0, dot) : name
    }

}
