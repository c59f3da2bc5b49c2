/*
 * Checks the dream end to end through DreamHost: which files end up in its flash folder, which
 * preferences it writes and what the slideshow shows. The cases are a first start, a listed model,
 * later starts, picked images, web pushes, missing storage and the path check for downloads. Each
 * test sets up files and preferences first, then calls DreamHost.start, which already joins the
 * worker threads, so the assertions can follow directly.
 */
package com.galdaren.zidoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zidoo.custom.file.ZidooFileTool;
import com.zidoo.gallery.GalleryServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SampleDreamTest {

    private static final Set<String> BUNDLED = Set.of("zd_01.jpg", "zd_02.jpg", "zd_03.jpg", "zd_04.jpg");

    /**
     * File drops getFlashPath's trailing "/", so folder.getPath() ends in zddaydream.
     */
    private final File folder = new File(ZidooFileTool.getFlashPath("zddaydream"));
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("push", Context.MODE_PRIVATE);

    @Test
    public void firstStartShowsTheBundledImagesFullScreen() throws Exception {
        SampleDream dream = DreamHost.start();
        assertTrue(dream.isFullscreen());
        assertFalse(dream.isInteractive());
        // A set comparison, so order is free, but the names must be exactly these four.
        assertEquals(BUNDLED, Set.of(folder.list()));
        assertEquals(BUNDLED, new HashSet<>(DreamHost.play(dream, 4)));
    }

    @Test
    public void listedModelUnpacksItsOwnZipOnce() throws Exception {
        // Sets Build.MODEL. With update already 2 and a stale zd_01.jpg present, the test still
        // expects this model's own zip to be unpacked.
        ShadowBuild.setModel("H30 III");
        prefs.edit().putInt("update", 2).commit();
        image(new File(folder, "zd_01.jpg"));
        SampleDream dream = DreamHost.start();
        // The default of 1 makes this fail unless the dream wrote 0.
        assertEquals(0, prefs.getInt("haidili_zddaydream_flag", 1));
        for (String name : BUNDLED) {
            // The byte comparison shows that the 2x2 PNG written as zd_01.jpg was overwritten from
            // haidaydream.zip.
            assertArrayEquals(name, entry("haidaydream.zip", name), Files.readAllBytes(new File(folder, name).toPath()));
        }
        assertEquals(BUNDLED, new HashSet<>(DreamHost.play(dream, 4)));
    }

    @Test
    public void laterStartShowsTheFolderAfterTheOneTimeCleanup() throws Exception {
        // The folder holds an old bundled name, a user image and a file named zddaydream.zip, and
        // there is no update key yet.
        image(new File(folder, "zd_01.jpg"));
        image(new File(folder, "own.jpg"));
        image(new File(folder, "zddaydream.zip"));
        SampleDream dream = DreamHost.start();
        assertArrayEquals(new String[]{"own.jpg"}, folder.list());
        assertEquals("own.jpg", DreamHost.shown(dream));
        assertEquals(2, prefs.getInt("update", 0));
    }

    @Test
    public void pickedImagesComeFirstAndMissingOnesAreDropped() throws Exception {
        // The picked images sit in a sibling directory outside folder; gone.jpg is never created.
        File a = image(new File(folder.getParentFile(), "picked/a.jpg"));
        File b = image(new File(a.getParentFile(), "b.jpg"));
        SampleDream dream = DreamHost.start(a.getPath(), new File(a.getParentFile(), "gone.jpg").getPath(), b.getPath());
        // Three intervals over two images wrap once, and the set must be exactly a.jpg and b.jpg.
        assertEquals(Set.of("a.jpg", "b.jpg"), new HashSet<>(DreamHost.play(dream, 3)));
        assertFalse(new File(folder, "zd_01.jpg").exists());
    }

    @Test
    public void newerWebPushReplacesTheImagesAndOthersChangeNothing() throws Exception {
        File gallery = new File(folder.getParentFile(), "gallery");
        image(new File(gallery, "a.jpg"));
        image(new File(gallery, "b.jpg"));
        HttpServer server = serve(gallery, "1");
        try {
            SampleDream dream = DreamHost.start();
            // A second settle also joins any thread started during start's last idle.
            DreamHost.settle();
            assertEquals(Set.of("a.jpg", "b.jpg"), Set.of(folder.list()));
            assertEquals(1, prefs.getInt("push", -1));
            assertEquals(Set.of("a.jpg", "b.jpg"), prefs.getStringSet("imageName", null));
            assertEquals(Set.of("a.jpg", "b.jpg"), new HashSet<>(DreamHost.play(dream, 2)));

            // The test expects b.jpg not to be fetched again while the push stays 1.
            new File(folder, "b.jpg").delete();
            DreamHost.start();
            assertArrayEquals(new String[]{"a.jpg"}, folder.list());

            server.stop(0);
            // The push "x" is not a number; the test expects folder and preferences to stay
            // unchanged.
            server = serve(gallery, "x");
            DreamHost.start();
            assertArrayEquals(new String[]{"a.jpg"}, folder.list());
            assertEquals(1, prefs.getInt("push", -1));
            assertEquals(Set.of("a.jpg", "b.jpg"), prefs.getStringSet("imageName", null));

            server.stop(0);
            // Locally b.jpg is back, while the gallery now lists a.jpg and c.jpg at push 2; the
            // expected result is a.jpg and c.jpg.
            image(new File(folder, "b.jpg"));
            new File(gallery, "b.jpg").delete();
            image(new File(gallery, "c.jpg"));
            server = serve(gallery, "2");
            DreamHost.start();
            assertEquals(Set.of("a.jpg", "c.jpg"), Set.of(folder.list()));
        } finally {
            // server is reassigned above, so this stops the current one; clearing the proxy
            // properties keeps later tests off the closed port.
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void unavailableStorageShowsNothing() throws Exception {
        // delete removes only an empty directory; the plain file put in its place means the flash
        // folder cannot be created.
        folder.getParentFile().delete();
        folder.getParentFile().createNewFile();
        assertNull(DreamHost.shown(DreamHost.start()));
    }

    @Test
    public void downloadsStayInsideTheFolder() {
        assertTrue(insideDir("a.jpg"));
        assertFalse(insideDir("../a.jpg"));
        // A bare string-prefix check would accept this sibling, because .../zddaydreamx/a.jpg
        // starts with .../zddaydream.
        assertFalse(insideDir("../zddaydreamx/a.jpg"));
        // An empty name points at the folder itself, not at a file inside it.
        assertFalse(insideDir(""));
    }

    @Test
    public void slideshowAdvancesOnItsTimerAndWraps() throws Exception {
        SampleDream dream = DreamHost.start();
        List<String> shown = DreamHost.play(dream, 5);
        assertEquals(BUNDLED, new HashSet<>(shown.subList(0, 4)));
        // Index 3 wraps to 0, so the fifth image equals the first.
        assertEquals(shown.get(0), shown.get(4));

        ImagePlayerHandler3 player = ReflectionHelpers.getField(dream, "mPlayerView");
        // An empty list clears the image and schedules nothing, so the view stays empty after
        // another interval.
        player.show(0, new String[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImagePlayerHandler3.INTERVAL));
        assertNull(DreamHost.shown(dream));
    }

    private boolean insideDir(String name) {
        return ReflectionHelpers.callStaticMethod(SampleDream.class, "isInsideDir",
                ClassParameter.from(String.class, folder.getPath()), ClassParameter.from(String.class, name));
    }

    /** Serves the gallery at that push; Java's proxy setting sends the dream's requests to it. */
    private static HttpServer serve(File gallery, String push) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        HttpServer server = GalleryServer.start(0, gallery, push);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static File image(File file) throws IOException {
        file.getParentFile().mkdirs();
        // Always writes 2x2 PNG bytes whatever the extension, so even a .zip name holds a
        // decodable image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static byte[] entry(String zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open(zip))) {
            // getNextEntry gives null after the last entry, so the name must be in the zip.
            while (!in.getNextEntry().getName().equals(name)) {
            }
            // readAllBytes stops at the end of the current entry and returns only that entry's
            // bytes.
            return in.readAllBytes();
        }
    }
}
