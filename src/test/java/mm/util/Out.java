/*
 * Test helpers: of captures what a main method prints to System.out, and read and write move UTF-8
 * text between strings and files.
 */
package mm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * What a tool prints, and the files it writes.
 */
public class Out {

    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions.
     */
    public interface Main {
        void run() throws Exception;
    }

    public static String of(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The stream autoflushes and uses UTF-8, so the bytes decode back to the same text below.
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally, so a failing main cannot leave System.out captured for later
            // tests.
            System.setOut(old);
        }
        return b.toString("UTF-8");
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    public static File write(File f, String text) throws IOException {
        // Parent folders are created first, so nested paths such as over/leaf can be written. The
        // file is returned so calls can be chained.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}
