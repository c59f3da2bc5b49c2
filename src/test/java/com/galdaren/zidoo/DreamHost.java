/*
 * Drives the dream as the system would. start installs the picked paths, creates the service,
 * fakes the dream manager, attaches and settles. settle alternates idling the main looper with
 * joining worker threads. play and shown report which image the slideshow shows as simulated time
 * advances. SampleDreamTest reuses these helpers, so a change here affects every test.
 */
package com.galdaren.zidoo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zidoo.daydream.R;
import com.zidoo.imageplayer.data.PickedImagesProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the system's part of starting the dream, as the dream manager does on a box, under
 * Robolectric. Run only when named: mvn -q test -Dtest=DreamHost [-Dpicked=A,B]. It prints each image
 * the slideshow shows, then, once the web check has ended, what it shows then.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamHost {

    /**
     * Authority under which the provider is registered and to which the picked paths are inserted.
     */
    private static final String IMAGE_PLAYER = "com.zidoo.imageplayer.data.provider";

    @Test
    public void run() throws Exception {
        // The network answers only once the images in hand have been shown, as a slow one would.
        CountDownLatch online = new CountDownLatch(1);
        // The previous selector is kept, so once a request is released it is routed as before,
        // including any http.proxyHost setting.
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<java.net.Proxy> select(URI uri) {
                try {
                    // Only a thread that opens a connection waits here; the test thread keeps
                    // driving the slideshow until countDown.
                    online.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then lets the request go ahead.
                    Thread.currentThread().interrupt();
                }
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        String picked = System.getProperty("picked", "");
        // An empty property would split into one empty path, hence the check; A,B gives two paths.
        SampleDream dream = start(picked.isEmpty() ? new String[0] : picked.split(","));
        play(dream, 4).forEach(System.out::println);
        online.countDown();
        // Joins the now-released web-check thread and runs what it posted, so the next two images
        // show its result.
        settle();
        play(dream, 2).forEach(System.out::println);
    }

    /**
     * Installs the image player with the picked paths, then creates, binds and attaches the dream and
     * waits for its unzip.
     */
    static SampleDream start(String... picked) throws Exception {
        // A box's decoder rejects what is not an image, such as the zip while it is still in the folder.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Must come before the inserts, which need the authority to resolve.
        Robolectric.setupContentProvider(PickedImagesProvider.class, IMAGE_PLAYER);
        for (String path : picked) {
            ContentValues values = new ContentValues();
            values.put("path", path);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(Uri.parse("content://" + IMAGE_PLAYER + "/"), values);
        }
        SampleDream dream = Robolectric.buildService(SampleDream.class).create().get();
        // The dream manager starts DreamActivity, whose window becomes the dream's.
        ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    // Every other manager call returns null and does nothing; setup takes the
                    // activity through create, start and resume and makes it visible.
                    if (method.getName().equals("startDreamActivity")) {
                        Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]).setup();
                    }
                    return null;
                }));
        // asInterface on a local binder returns the stub itself, so attach runs in-process; the
        // fresh Binder serves as the token and the callback ignores the result.
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        // After this the unzip and the first image are done before start returns.
        settle();
        return dream;
    }

    /** Runs what is due on the main thread, waits for the worker threads it started (unzip, web check), then runs what they posted. */
    static void settle() throws InterruptedException {
        // This first idle runs what attach posted, which may start the worker threads; joining
        // before it would find none.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed threads get the names Thread-0, Thread-1 and so on; the test thread is
            // skipped so it never joins itself, and each join gives up after 5 s.
            if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
        // Runs what the joined threads posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the images the slideshow shows over n of its intervals. */
    static List<String> play(SampleDream dream, int n) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The image is recorded before the clock moves, so entry 0 is what shows at time zero.
            shown.add(shown(dream));
            // Advancing the main looper by one interval runs the due message that switches images;
            // with four images, play(dream, 4) sees each once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImagePlayerHandler3.INTERVAL));
        }
        return shown;
    }

    /** The name of the image the slideshow shows now, or null. */
    static String shown(SampleDream dream) {
        ImageView view = (ImageView) ((RelativeLayout) dream.findViewById(R.id.rl_main)).getChildAt(0);
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // The shadow keeps the path passed to decodeFile; only its last part is returned, so
        // .../zddaydream/zd_01.jpg gives zd_01.jpg.
        return drawable == null ? null : new File(shadowOf(drawable.getBitmap()).getCreatedFromPath()).getName();
    }
}
