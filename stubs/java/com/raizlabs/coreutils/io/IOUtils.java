// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.io.IOUtils (library not served by any
// registry); holds only what this project calls.
package com.raizlabs.coreutils.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies everything left in the input to the output, then closes the input and flushes the
     * output. The output stays open, so several inputs can be appended to it in turn.
     *
     * @return true if the whole input was copied, false if reading or writing failed.
     */
    public static boolean copyStream(InputStream input, OutputStream output) {
        boolean copied = false;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            copied = true;
        } catch (IOException e) {
            // Reported through the return value
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                // Nothing more to do with this stream
            }
        }
        return copied;
    }

    /**
     * Deletes the file (or, when recursive, the directory and everything under it) by running the
     * system's rm command.
     *
     * @throws IOException if the command can't be run or doesn't succeed.
     */
    public static void deleteViaShell(File file, boolean recursive) throws IOException {
        String[] command = recursive
                ? new String[] { "rm", "-r", file.getAbsolutePath() }
                : new String[] { "rm", file.getAbsolutePath() };
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        InputStream output = process.getInputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = output.read(buffer)) != -1) {
            messages.write(buffer, 0, read);
        }
        output.close();
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while deleting " + file, e);
        }
        if (exitCode != 0) {
            throw new IOException("rm exited with " + exitCode + " for " + file + ": " + messages.toString().trim());
        }
    }
}
