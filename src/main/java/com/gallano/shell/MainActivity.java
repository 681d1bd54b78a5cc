/*
 * Hosts one web fragment that opens the region's home URL and passes its callbacks to the action
 * bar. Page titles become the activity title, and the page's detected language becomes the text of
 * one always-shown menu item. Each finished URL is remembered so it can be saved and reopened
 * after recreation. A back press goes to the fragment first, and only when the fragment declines
 * does the activity ask whether to exit. The menu item, the back callback and the restore step all
 * call the fragment field, so onCreate has to set it before any of them run.
 */
package com.gallano.shell;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gallano.shell.config.RegionRouter;
import com.gallano.shell.hybrid.HomeWebFragment;

/**
 * Launcher activity: hosts HomeWebFragment under the action bar and answers its HostActions.
 */
public class MainActivity extends AppCompatActivity implements HomeWebFragment.HostActions {

    private static final String STATE_LAST_URL = "state_last_url";
    private static final int MENU_LANGUAGE = 1;

    private HomeWebFragment fragment;
    // 最近一次识别到的页面语言（CN / EN），显示在语言按钮上
    private String languageCode = "CN";
    private MenuItem languageItem;
    private String lastFinishedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the fragment is built and added. After recreation the fragment manager
        // has already restored it, so it is only looked up; adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            fragment = HomeWebFragment.newInstance(RegionRouter.homeUrl(this));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        } else {
            fragment = (HomeWebFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // Serves both the system back and the fragment's swipe fallback.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The fragment returns false when it has nothing left to consume. That is the only
                // path here to the exit prompt.
                if (!fragment.handleBackPressed()) {
                    requestExitConfirm();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null if no page has finished yet.
        outState.putString(STATE_LAST_URL, lastFinishedUrl);
    }

    /** Reopens the last finished page over the WebView history that the fragment restores. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lastFinishedUrl = savedInstanceState.getString(STATE_LAST_URL);
        fragment.openUrl(lastFinishedUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first title is the default CN until the page reports its own language.
        languageItem = menu.add(Menu.NONE, MENU_LANGUAGE, Menu.NONE, languageCode);
        languageItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_LANGUAGE) {
            // The toggle works from the last detected code. CN, or any value other than EN,
            // requests EN, and only EN requests CN. The item's text changes later, only when the
            // page reports its new language.
            fragment.applyLanguageSelection("EN".equals(languageCode) ? "CN" : "EN");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateToolbarTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onWebLanguageDetected(String languageCode) {
        this.languageCode = languageCode;
        // Null until the options menu is built. The code is still kept so the item can show it
        // once the menu exists.
        if (languageItem != null) {
            languageItem.setTitle(languageCode);
        }
    }

    @Override
    public void onWebPageFinished(String url) {
        lastFinishedUrl = url;
    }

    @Override
    public void requestExitConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("退出 / Exit")
                .setMessage("确定要退出吗？ / Leave the app?")
                .setPositiveButton("退出 / Exit", (dialog, which) -> finish())
                .setNegativeButton("取消 / Cancel", null)
                .show();
    }
}
