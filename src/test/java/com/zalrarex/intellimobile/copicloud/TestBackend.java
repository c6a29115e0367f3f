package com.zalrarex.intellimobile.copicloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.Backend;

/**
 * Starts a fresh backend stand-in for a test and points the app at it through the server address
 * setting. One port serves the whole run, since HTTP reads the setting once.
 */
final class TestBackend {

    private TestBackend() {
    }

    static Backend start() throws Exception {
        String host = System.getProperty("copicloud.host");
        if (host == null) {
            // Below the ephemeral range, so that no client connection takes the port between runs.
            int port = 20000 + new java.util.Random().nextInt(10000);
            while (!free(port)) port++;
            host = "http://127.0.0.1:" + port;
            System.setProperty("copicloud.host", host);
            System.setProperty("copicloud.extern_host", host);
        }
        // A device keeps one external storage for good; the app's singletons keep its path.
        String storage = System.getProperty("copicloud.test.storage");
        if (storage == null) {
            storage = java.nio.file.Files.createTempDirectory("copicloud-storage").toString();
            System.setProperty("copicloud.test.storage", storage);
        }
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(storage));
        ShadowEnvironment.setExternalStoragePublicDirectory(java.nio.file.Paths.get(storage));
        allowPatch();
        Object previous = System.getProperties().get("copicloud.backend.stop");
        if (previous != null) ((Runnable) previous).run();
        Backend backend = new Backend();
        backend.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        System.getProperties().put("copicloud.backend.stop", (Runnable) backend::stop);
        // HTTP may have been loaded by an earlier test without a backend.
        HTTP.getInstance().host = host;
        HTTP.getInstance().extern_host = host;
        HTTP.getInstance().token = null;
        HTTP.getInstance().session = "";
        return backend;
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for the activity to start the given one, and returns the intent that started it. */
    static Intent started(final Activity activity, final Class<?> started) throws Exception {
        final Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Android's HttpURLConnection sends PATCH, which the app uses; the JVM's, Robolectric's host
     * here, refuses it unless it is in its list of methods.
     */
    private static void allowPatch() throws Exception {
        java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        if (java.util.Arrays.asList(known).contains("PATCH")) return;
        String[] more = java.util.Arrays.copyOf(known, known.length + 1);
        more[known.length] = "PATCH";
        unsafe.putObject(base, offset, more);
    }

    /**
     * A server on this machine that reads one request and answers it with the given text, or,
     * with null, never answers; the server is gone after that request.
     */
    static String answerOnce(final String response) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket listening = server; java.net.Socket socket = listening.accept()) {
                java.io.InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
                java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                if (length.find()) in.readNBytes(Integer.parseInt(length.group(1)));
                if (response == null) {
                    while (in.read() != -1) ;
                    return;
                }
                socket.getOutputStream().write(response.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // the client went away
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** The stand-in's seeded data, which a test may change as the server's would. */
    static org.json.JSONObject seed(Backend backend) throws Exception {
        java.lang.reflect.Field seed = Backend.class.getDeclaredField("seed");
        seed.setAccessible(true);
        return (org.json.JSONObject) seed.get(backend);
    }

    /** A pull to refresh on the swipe layout, as the finger's gesture ends in it. */
    static void pullToRefresh(View swipe) throws Exception {
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
    }

    /** The dialog shown last, of the platform's or of the support library's kind. */
    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the first text field of a dialog. */
    static void type(Dialog dialog, String text) {
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a dialog's button (DialogInterface.BUTTON_POSITIVE and so on). */
    static void press(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the screen where the view is laid out, at its centre. */
    static void tapOn(View view) {
        // Scrolled into sight first, as a finger would.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tapAt(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap at a point of the window, and the time for the tap to be told from a double one. */
    static void tapAt(View window, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Lets background tasks and what they post to the main looper run for a while. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
