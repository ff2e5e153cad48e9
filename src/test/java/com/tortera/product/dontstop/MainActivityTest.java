/*
 * Checks MainActivity's plug-in calls other than billing and GCM after a full Host.start: locale
 * codes sent to the game, the overlaid WebView and its progress bar, the JavaScript bridge queue,
 * a transparent background, file saving and the quit dialog. Setup takes the overlay as the first
 * child of the content view, with the WebView as the overlay's first child and, as the progress
 * test assumes, the progress bar as its second.
 */
package com.tortera.product.dontstop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity game;
    private ViewGroup overlay;
    private WebView web;

    @Before
    public void start() throws Exception {
        game = Host.start().get();
        overlay = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) overlay.getChildAt(0);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void countryAndLanguageReachTheGame() {
        game.CountryCode();
        game.LanCode();
        assertEquals(asList("KR"), Host.sent("getContryCode"));
        assertEquals(asList("ko"), Host.sent("getLanguageCode"));
    }

    @Test
    public void updateWebViewLoadsPlacesShowsAndHides() {
        View progress = overlay.getChildAt(1);
        // Before any call, the WebView is hidden and the progress bar is 5 pixels high.
        assertEquals(asList(View.GONE, 5), asList(web.getVisibility(), progress.getLayoutParams().height));
        // The URL loads and the four numbers become the left, top, right and bottom margins.
        game.updateWebView("https://game.test/a", false, true, 1, 2, 3, 4);
        assertEquals("https://game.test/a", shadowOf(web).getLastLoadedUrl());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(asList(1, 2, 3, 4), asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        assertEquals(View.VISIBLE, web.getVisibility());
        // Progress below 100 shows the bar, and 100 hides it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // With the third flag false, the page is not reloaded and the view is hidden.
        game.updateWebView("https://game.test/b", false, false, 1, 2, 3, 4);
        assertEquals("https://game.test/a", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void pageMessageReachesTheGame() throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("UnityInterface");
        Method push = bridge.getClass().getMethod("pushMessage", String.class);
        // The bridge is called off the main thread, as a page's JavaScript would call it, and the
        // message is polled for up to about 5 seconds.
        Executors.newSingleThreadExecutor().submit(() -> push.invoke(bridge, "score:10"));
        String message = null;
        for (int i = 0; i < 500 && message == null; i++) {
            Thread.sleep(10);
            message = game.pollWebViewMessage();
        }
        assertEquals("score:10", message);
    }

    @Test
    public void backgroundTurnsTransparent() {
        game.makeTransparentWebViewBackground();
        assertEquals(0x00000000, shadowOf(web).getBackgroundColor());
    }

    @Test
    public void fileSaveWritesTheFile() throws Exception {
        File file = new File("/sdcard/Test/android.txt");
        // Removing the file and its folder checks that fileSave also creates the folder.
        file.delete();
        file.getParentFile().delete();
        game.fileSave("saved text");
        assertEquals("saved text", Files.readString(file.toPath()));
    }

    @Test
    public void quitAsksAndSendsApplicationQuitOnYes() {
        game.quitApplication();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match exactly; the negative button closes the dialog with nothing sent
        // to the game, and the positive one sends ApplicationQuit with an empty value.
        assertEquals("프로그램을 종료 하시겠습니까?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(asList(), Host.sent("ApplicationQuit"));

        game.quitApplication();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(asList(""), Host.sent("ApplicationQuit"));
    }
}
