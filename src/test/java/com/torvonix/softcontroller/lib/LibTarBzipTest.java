/*
 * Checks the bzip2 tar extraction against an archive made by the system's tar command. The first
 * test packs a folder and a multi-block text file, then compares the extracted copies with what
 * was written. The second test feeds a plain text file and expects an IOException.
 */
package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertEquals;

import com.torvonix.softcontroller.lib.core.TarBzipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native extraction of a downloaded asset bundle (.tar.bz2). */
@RunWith(RobolectricTestRunner.class)
public class LibTarBzipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsFilesAndFolders() throws Exception {
        File src = folder.newFolder("src");
        new File(src, "xhdpi").mkdir();
        write(new File(src, "xhdpi/x18p_button_a.png"), "PNG-A");
        StringBuilder big = new StringBuilder();
        // The 300 lines come to 2590 bytes (10 lines of 7 bytes, 90 of 8, 200 of 9), more than
        // five 512-byte tar blocks, so the extractor must join several blocks of one entry.
        for (int i = 0; i < 300; i++) {
            big.append("line ").append(i).append('\n');
        }
        write(new File(src, "layout.json"), big.toString());
        File bundle = new File(folder.getRoot(), "bundle.tar.bz2");
        // Needs a tar with bzip2 support on the path; -C makes the entry names relative, so they
        // land under dest as xhdpi/x18p_button_a.png and layout.json.
        Process tar = new ProcessBuilder("tar", "--format=ustar", "-cjf", bundle.getPath(), "-C", src.getPath(), "xhdpi", "layout.json")
                .redirectErrorStream(true).start();
        assertEquals(0, tar.waitFor());
        File dest = folder.newFolder("dest");

        // The extractor returns 0 when the extraction succeeds.
        assertEquals(0, TarBzipExtractor.extract_bzip2(bundle.getPath(), dest.getPath()));

        assertEquals("PNG-A", read(new File(dest, "xhdpi/x18p_button_a.png")));
        assertEquals(big.toString(), read(new File(dest, "layout.json")));
    }

    @Test(expected = IOException.class)
    public void fileThatIsNoArchiveFailsTheExtraction() throws Exception {
        File bundle = new File(folder.getRoot(), "bundle.tar.bz2");
        // Plain text is no bzip2 stream, so the timed extraction must end in an IOException.
        write(bundle, "not a bzip2 stream");

        TarBzipExtractor.extractBzip2Timed(bundle.getPath(), folder.newFolder("dest").getPath());
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
