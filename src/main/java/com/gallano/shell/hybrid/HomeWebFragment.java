/*
 * Shows the site's pages in a WebView inside a fragment and adapts them from native code. After
 * every page finish the WebViewClient injects script patches (hiding a bottom tab bar, tagging
 * login fields for autofill, adding an ID-number notice and a region card). It then pushes any
 * pending language choice into the page, reads the page language back, and reports title, URL and
 * language to an activity that implements HostActions. Non-http(s) links go to the system and arm
 * a payment-return event for a resume within 15 minutes. A language choice travels through
 * cookies, the URL query and a reload, and a poller re-reads the language while resumed.
 */
package com.gallano.shell.hybrid;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gallano.shell.R;
import com.gallano.shell.config.RegionRouter;

/**
 * The fragment owns the WebView and all state below. Every injected script reaches the page only
 * through evaluateJavascript on that WebView, so each helper returns early while it is null, which
 * it is before onViewCreated runs.
 */
public class HomeWebFragment extends Fragment {

    /**
     * Key under which newInstance stores the start URL and getInitialUrl reads it back.
     */
    private static final String ARG_INITIAL_URL = "arg_initial_url";
    /**
     * Bundled page loaded in place of a failed main-frame load; handleBackPressed treats it
     * specially because it sits on top of the entry that failed.
     */
    private static final String OFFLINE_URL = "file:///android_asset/offline.html";
    /** 外部应用跳转返回后通知 H5；超过此时长不再触发 */
    private static final long PAYMENT_RETURN_WINDOW_MS = 15 * 60 * 1000L;
    /**
     * Set by markExternalLaunch when a non-http(s) link is handed off. It is cleared by the next
     * onResume that finds the WebView, whether or not that resume notifies, so one handoff yields
     * at most one notification.
     */
    private boolean pendingExternalPaymentReturn = false;
    /**
     * Wall-clock time of the latest handoff; 0 until the first one.
     */
    private long lastExternalLaunchMs = 0L;

    // 上一次选择的语言（CN / EN），页面加载完成后同步到 H5
    private String pendingLanguageCode = null;

    /**
     * Assigned in onViewCreated from the inflated layout.
     */
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * A back swipe must start within this many dp of the left edge; setupSwipeBackGesture converts
     * all three sizes to pixels once, when the listener is installed.
     */
    private static final int EDGE_TRIGGER_DP = 24;
    /**
     * Minimum rightward travel for a swipe to count, e.g. 160 px at density 2.0.
     */
    private static final int SWIPE_THRESHOLD_DP = 80;
    /**
     * Largest vertical drift, up or down, still accepted as a horizontal swipe.
     */
    private static final int SWIPE_MAX_VERTICAL_DP = 120;

    /**
     * -1 means no swipe is being tracked; ACTION_UP only evaluates a swipe when the stored X is
     * non-negative.
     */
    private float swipeStartX = -1f;
    private float swipeStartY = -1f;

    /**
     * Puts the URL in the arguments bundle so it survives the framework recreating the fragment; a
     * null or empty URL falls back to the region home URL when getInitialUrl reads it.
     */
    public static HomeWebFragment newInstance(String initialUrl) {
        HomeWebFragment fragment = new HomeWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_INITIAL_URL, initialUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_home_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        // JavaScript must be on for every evaluateJavascript injection and for the bridge below;
        // DOM storage backs the localStorage and sessionStorage writes made by
        // applyLanguageToH5Ui.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The autofill importance flag exists only from API 26. It works together with the
        // autocomplete attributes that injectPasswordAutoFillScript puts on login fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Page script sees this object as window.THRegionRoute; the card injected by
        // injectRegionSelector calls its openPicker on click.
        webView.addJavascriptInterface(new RegionRouteBridge(), "THRegionRoute");

        setupSwipeBackGesture(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri == null) {
                    return false;
                }

                // A missing scheme becomes empty and is treated as non-web. Lowercasing keeps an
                // uppercase HTTPS link inside the WebView.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                // Returning false lets the WebView load web links itself.
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }

                // 非 http(s) 的自定义 Scheme 交给系统打开，WebView 不再加载
                markExternalLaunch();
                // The launch is marked before startActivity, so the payment-return flag is set
                // even when no app handles the URI and the exception is swallowed.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    // 如果对应应用不存在，就忽略
                }
                // True stops the WebView from loading the URI itself, whether or not another app
                // took it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                // 每次页面加载完成后注入补丁脚本，并检测页面语言通知上层
                injectHideH5BottomBar();
                // These injections run on every page finish because each load starts a new
                // document, which loses scripts, styles and window timers from the previous one.
                injectPasswordAutoFillScript();
                injectIdentityPurposeNotice();
                injectRegionSelector();

                // The pending selection is applied once, on the first page finish after it is made.
                if (!TextUtils.isEmpty(pendingLanguageCode)) {
                    applyLanguageToH5Ui(pendingLanguageCode);
                    pendingLanguageCode = null;
                }
                // Runs after the pending language is pushed, so it reads the page as it is at this
                // instant; the option clicks fire 120 and 360 ms later, so languagePoller's later
                // reads may report the switched state.
                detectLanguageFromWeb();

                // Title and the finished notification both go to the host only when the activity
                // implements HostActions.
                updateToolbarTitle(url);
                notifyPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap in the offline page; failing sub-resources such as
                // images leave the current page in place.
                if (request.isForMainFrame()) {
                    // The offline page becomes a new history entry above the failed one, which
                    // handleBackPressed skips over by stepping back two.
                    view.loadUrl(OFFLINE_URL);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs 0 to 100; the bar shows and updates below 100 and hides once
                // loading completes.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // A first creation, or saved state without WebView history, loads the start URL. Otherwise
        // the saved history is restored.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(getInitialUrl());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView's back/forward list goes into the fragment's saved state, where
            // onViewCreated restores it.
            webView.saveState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked before the poller is rescheduled; any payment-return script is itself posted 500
        // ms later.
        maybeNotifyPaymentReturn();
        if (webView != null) {
            // languagePoller reposts itself, so removing it first keeps repeated resumes from
            // running two poll loops at once.
            webView.removeCallbacks(languagePoller);
            // First poll 800 ms after resume, then every 1600 ms from the runnable itself.
            webView.postDelayed(languagePoller, 800L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Stops the poll loop while paused; the isAdded check inside the runnable ends it
            // after detach.
            webView.removeCallbacks(languagePoller);
        }
    }

    /** 加载指定 URL */
    public void openUrl(String url) {
        // Null or empty URLs are ignored, as are calls made before the view exists.
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * 返回上一页；在首页或没有历史记录时返回 false，交由宿主处理。
     */
    public boolean handleBackPressed() {
        if (webView == null) {
            return false;
        }
        // Home is tested first, so on a home page back never navigates inside the WebView even
        // with history; a null or empty URL also counts as home.
        String url = webView.getUrl();
        if (isHomePage(url)) {
            return false;
        }
        if (OFFLINE_URL.equals(url)) {
            // The entry under the offline page is the load that failed, which would only fail and
            // show this page again, so back skips both, or leaves it to the host.
            if (webView.copyBackForwardList().getCurrentIndex() < 2) {
                return false;
            }
            webView.goBackOrForward(-2);
            return true;
        }
        // Ordinary pages step back one entry; with no history the host handles back.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Records the pending code, writes cookies and reloads the current page, or the start URL when
     * none is loaded, with lang and timestamp query parameters. onPageFinished then applies the
     * pending code inside the page. Before the view exists nothing happens, not even the pending
     * code.
     */
    public void applyLanguageSelection(String languageCode) {
        if (webView == null) {
            return;
        }

        // Only a value that trims and uppercases to EN selects English, e.g. "en " gives EN while
        // "zh" or "" gives CN.
        String normalized = languageCode.trim().toUpperCase();
        if (normalized.isEmpty()) {
            normalized = "CN";
        }

        if ("EN".equals(normalized)) {
            pendingLanguageCode = "EN";
        } else {
            // 其余一律按 CN 处理
            pendingLanguageCode = "CN";
        }

        // 先写 Cookie，再带时间戳重新加载页面
        setLanguageCookies(pendingLanguageCode);
        String current = webView.getUrl();
        // A null or empty current URL, as before the first load, falls back to the fragment's
        // start URL.
        String target = TextUtils.isEmpty(current) ? getInitialUrl() : current;
        target = withLangQuery(target, pendingLanguageCode);
        target = "EN".equals(pendingLanguageCode)
                ? appendNonce(target, "en")
                : appendNonce(target, "cn");
        // The timestamp parameter makes the target differ from the current URL, so the load is a
        // fresh request that carries the new cookies.
        webView.loadUrl(target);
    }

    /**
     * Converts the dp limits with the current display density; see dpToPx for the no-context case.
     */
    private void setupSwipeBackGesture(WebView target) {
        final int edgePx = dpToPx(EDGE_TRIGGER_DP);
        final int thresholdPx = dpToPx(SWIPE_THRESHOLD_DP);
        final int maxVerticalPx = dpToPx(SWIPE_MAX_VERTICAL_DP);

        // Returns false for every event except a completed back swipe, so the WebView still
        // receives touches for scrolling and taps.
        target.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a press inside the left edge band starts tracking; any other press
                    // clears a stale start point.
                    if (event.getX() <= edgePx) {
                        swipeStartX = event.getX();
                        swipeStartY = event.getY();
                    } else {
                        swipeStartX = -1f;
                        swipeStartY = -1f;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeStartX >= 0) {
                        // dx is signed, so only rightward swipes count, while dy is absolute. At
                        // density 3 (edge 72, threshold 240, max vertical 360 px), a press at (40,
                        // 500) released at (300, 560) gives dx 260 and dy 60, so back fires.
                        float dx = event.getX() - swipeStartX;
                        float dy = Math.abs(event.getY() - swipeStartY);
                        if (dx >= thresholdPx && dy <= maxVerticalPx) {
                            // Tracking is cleared before acting, so no later event in the gesture
                            // can fire back a second time.
                            swipeStartX = -1f;
                            swipeStartY = -1f;
                            // Tries WebView history first. When that declines (home page, offline
                            // page with nothing below it, or no history), the fallbacks below run.
                            if (handleBackPressed()) {
                                return true;
                            }
                            String swipeTargetUrl = target == null ? null : target.getUrl();
                            // On a home page an activity implementing HostActions is asked to
                            // confirm exit rather than being closed directly.
                            if (isHomePage(swipeTargetUrl)) {
                                HostActions host = resolveHost();
                                if (host != null) {
                                    host.requestExitConfirm();
                                    return true;
                                }
                            }
                            if (getActivity() != null) {
                                // Otherwise the gesture goes through the activity's normal back
                                // dispatching, the same path as a system back press.
                                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                                return true;
                            }
                        }
                    }
                    // Every ACTION_UP ends tracking, whether or not it completed a swipe.
                    swipeStartX = -1f;
                    swipeStartY = -1f;
                    break;
                // A cancelled gesture, e.g. one taken over by a scrolling parent, never fires
                // back.
                case MotionEvent.ACTION_CANCEL:
                    swipeStartX = -1f;
                    swipeStartY = -1f;
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /**
     * Host callbacks are optional. An activity that does not implement HostActions, or no activity
     * while detached, yields null and the caller skips its notification.
     */
    private HostActions resolveHost() {
        if (getActivity() instanceof HostActions) {
            return (HostActions) getActivity();
        }
        return null;
    }

    private void notifyPageFinished(String url) {
        HostActions host = resolveHost();
        if (host == null) {
            return;
        }
        // A null or empty URL is reported as the region home URL, so the host always receives a
        // usable address.
        if (TextUtils.isEmpty(url)) {
            host.onWebPageFinished(resolveHomeUrl());
        } else {
            host.onWebPageFinished(url);
        }
    }

    /**
     * 写入语言存储，并尝试点击 H5 自身的中英文入口完成切换。
     */
    private void applyLanguageToH5Ui(String languageCode) {
        if (webView == null) {
            return;
        }

        // Anything other than a case-insensitive EN is treated as CN.
        String normalized = "EN".equalsIgnoreCase(languageCode) ? "EN" : "CN";
        boolean wantEn = "EN".equals(normalized);

        // The page's storage and cookie receive lowercase "en" or "cn".
        String jsKeyCode = normalized.toLowerCase();

        // The aliases are lowercased. The code (the first alias) must equal the lowercased, trimmed
        // element text, so words such as "Events" don't match; the others match as substrings.
        String[] aliases = wantEn ? new String[]{"EN", "English"} : new String[]{"CN", "中文", "简体"};
        // Builds a JavaScript boolean over the element text t. For EN the result is
        // t==='en'||t.indexOf('english')>=0.
        StringBuilder condition = new StringBuilder();
        for (int i = 0; i < aliases.length; i++) {
            if (i > 0) {
                condition.append("||");
            }
            // Escaped so an alias containing a quote or backslash cannot end the single-quoted JS
            // literal.
            String alias = jsEscape(aliases[i].toLowerCase());
            condition.append(i == 0 ? "t==='" + alias + "'" : "t.indexOf('" + alias + "')>=0");
        }

        // Writes lang, language and locale into both storages plus a lang cookie, each write in
        // its own try so one failure doesn't stop the rest. It then clicks the first visible
        // lang-classed element in the top-right area (top under 220 px, left beyond 45% of the
        // width) to open the page's own switcher. At 120 and 360 ms it clicks the first visible
        // element of at most 48 characters whose text matches.
        String script = "(function(){try{"
                + "var targetCode='" + jsEscape(jsKeyCode) + "';"
                + "function setKV(k,v){try{localStorage.setItem(k,v);}catch(e){} try{sessionStorage.setItem(k,v);}catch(e){}}"
                + "setKV('lang',targetCode);setKV('language',targetCode);setKV('locale',targetCode);"
                + "try{document.cookie='lang='+targetCode+';path=/';}catch(e){}"
                + "function visible(el){if(!el) return false;var r=el.getBoundingClientRect();return r.width>10&&r.height>10&&r.bottom>0&&r.top<window.innerHeight;}"
                + "function clickEntry(){var q=document.querySelectorAll('.header-lang,.lang-wrap,.lang,.language,[class*=lang]');"
                + "for(var i=0;i<q.length;i++){var el=q[i];if(!visible(el))continue;var r=el.getBoundingClientRect();if(r.top<220&&r.left>window.innerWidth*0.45){el.click();return true;}}return false;}"
                + "function clickOption(){var all=document.querySelectorAll('.van-action-sheet__item,.van-dropdown-item__option,.lang-item,.language-item,li,button,a,span,div');"
                + "for(var i=0;i<all.length;i++){var el=all[i];if(!visible(el))continue;var t=(el.innerText||el.textContent||'').trim().toLowerCase();if(!t||t.length>48)continue;if(" + condition + "){el.click();return true;}}return false;}"
                + "clickEntry();"
                + "setTimeout(clickOption,120);"
                + "setTimeout(clickOption,360);"
                + "}catch(e){}})();";
        // No result is needed, so the callback is null.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Defines a window function that acts only on paths containing /pages/login/login. It gives
     * the first password input, and the first other input that is not hidden, checkbox, radio,
     * submit or button, standard autocomplete, name and id attributes. The function runs
     * immediately and then every 500 ms through a timer created once per document, so fields
     * rendered later or re-rendered are tagged again.
     */
    private void injectPasswordAutoFillScript() {
        if (webView == null) {
            return;
        }

        String script = "(function(){try{"
                + "window.__thappEnsurePasswordAutoFill=function(){try{"
                + "if(location.pathname.toLowerCase().indexOf('/pages/login/login')<0){return;}"
                + "var fields=Array.prototype.slice.call(document.querySelectorAll('input'));"
                + "var password=fields.find(function(el){return (el.type||'').toLowerCase()==='password';});"
                + "var username=fields.find(function(el){var type=(el.type||'').toLowerCase();return el!==password&&type!=='hidden'&&type!=='password'&&type!=='checkbox'&&type!=='radio'&&type!=='submit'&&type!=='button';});"
                + "if(username){username.setAttribute('autocomplete','username');username.setAttribute('name','username');username.setAttribute('id','thapp-login-username');username.setAttribute('autocapitalize','none');username.setAttribute('spellcheck','false');}"
                + "if(password){password.setAttribute('autocomplete','current-password');password.setAttribute('name','password');password.setAttribute('id','thapp-login-password');}"
                + "}catch(e){}};"
                + "window.__thappEnsurePasswordAutoFill();"
                + "if(!window.__thappPasswordAutoFillTimer){window.__thappPasswordAutoFillTimer=setInterval(window.__thappEnsurePasswordAutoFill,500);}"
                + "}catch(e){}})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Marks visible inputs and textareas whose placeholder, name, id, aria-label, or text of the
     * field and up to three ancestors matches an ID-document keyword (Chinese terms, id card,
     * passport, identity). Each such field gets the notice appended to its parent and gets focus
     * and click listeners that open a single modal. The data-thapp-id-purpose attribute makes
     * later passes skip fields already handled. apply runs immediately, every 700 ms, and on any
     * DOM mutation; the timer and the observer are each created once per document.
     */
    private void injectIdentityPurposeNotice() {
        if (webView == null) {
            return;
        }
        // The page receives this text through textContent rather than as HTML, so jsEscape only
        // has to keep it a valid single-quoted JS literal.
        String notice = "收集目的：用于实名制购票、入场核验、订单风控、防止重复购票或违规转售、依法履行票务管理要求。身份证号、护照号等证件号码属于敏感个人信息，请您确认后填写。";
        String script = "(function(){try{"
                + "var NOTICE='" + jsEscape(notice) + "';"
                + "var DIALOG_TITLE='" + jsEscape("身份证号/证件号收集目的") + "';"
                + "function hasIdKeyword(text){text=(text||'').toLowerCase();return /身份证|身份证号|证件|证件号|护照|护照号|id\\s*card|passport|identity/.test(text);}"
                + "function visible(el){if(!el)return false;var r=el.getBoundingClientRect();return r.width>0&&r.height>0;}"
                + "function textNear(el){var parts=[];var p=el;for(var i=0;i<4&&p;i++,p=p.parentElement){parts.push(p.innerText||p.textContent||'');}parts.push(el.placeholder||'');parts.push(el.name||'');parts.push(el.id||'');parts.push(el.getAttribute('aria-label')||'');return parts.join(' ');}"
                + "function showDialog(){"
                + "if(document.getElementById('thapp-id-purpose-dialog'))return;"
                + "var mask=document.createElement('div');mask.id='thapp-id-purpose-dialog';"
                + "mask.innerHTML='<div class=\"thapp-id-purpose-mask\"><div class=\"thapp-id-purpose-card\"><div class=\"thapp-id-purpose-title\"></div><div class=\"thapp-id-purpose-body\"></div><button type=\"button\" class=\"thapp-id-purpose-ok\">我已知晓</button></div></div>';"
                + "document.body.appendChild(mask);"
                + "mask.querySelector('.thapp-id-purpose-title').textContent=DIALOG_TITLE;"
                + "mask.querySelector('.thapp-id-purpose-body').textContent=NOTICE;"
                + "mask.querySelector('.thapp-id-purpose-ok').onclick=function(){mask.remove();};"
                + "}"
                + "function insertNotice(el){"
                + "if(!el||el.getAttribute('data-thapp-id-purpose')==='1')return;el.setAttribute('data-thapp-id-purpose','1');"
                + "var tip=document.createElement('div');tip.className='thapp-id-purpose-notice';tip.setAttribute('data-thapp-id-purpose-tip','1');tip.textContent=NOTICE;"
                + "var target=el.parentElement||el;target.appendChild(tip);"
                + "el.addEventListener('focus',showDialog,true);el.addEventListener('click',showDialog,true);"
                + "}"
                + "function apply(){"
                + "var style=document.getElementById('thapp-id-purpose-style');if(!style){style=document.createElement('style');style.id='thapp-id-purpose-style';style.textContent='.thapp-id-purpose-notice{margin:6px 0 8px;padding:8px 10px;border-radius:6px;background:#fff7ed;border:1px solid #fed7aa;color:#9a3412;font-size:12px;line-height:1.55;text-align:left;}.thapp-id-purpose-mask{position:fixed;z-index:2147483647;left:0;right:0;top:0;bottom:0;background:rgba(0,0,0,.45);display:flex;align-items:center;justify-content:center;padding:22px;}.thapp-id-purpose-card{max-width:360px;width:100%;background:#fff;border-radius:10px;padding:18px;box-shadow:0 12px 36px rgba(0,0,0,.22);font-family:-apple-system,BlinkMacSystemFont,Segoe UI,sans-serif;}.thapp-id-purpose-title{font-size:17px;font-weight:700;color:#111827;margin-bottom:10px;}.thapp-id-purpose-body{font-size:14px;line-height:1.65;color:#374151;margin-bottom:16px;}.thapp-id-purpose-ok{width:100%;height:42px;border:0;border-radius:8px;background:#ff5a1f;color:#fff;font-size:15px;font-weight:700;}';document.head.appendChild(style);}"
                + "var fields=document.querySelectorAll('input,textarea');"
                + "for(var i=0;i<fields.length;i++){var el=fields[i];if(!visible(el))continue;if(hasIdKeyword(textNear(el))){insertNotice(el);}}"
                + "}"
                + "apply();"
                + "if(!window.__thappIdPurposeTimer){window.__thappIdPurposeTimer=setInterval(apply,700);}"
                + "if(!window.__thappIdPurposeObserver&&window.MutationObserver){window.__thappIdPurposeObserver=new MutationObserver(function(){apply();});window.__thappIdPurposeObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                + "}catch(e){}})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * 通过 evaluateJavascript 读取 H5 右上角语言区域的文本，例如「简体」「EN」，
     * 然后通知宿主当前语言。
     */
    private void detectLanguageFromWeb() {
        // Uses only the first element matching the lang selectors. Any text containing "en", e.g.
        // "EN" or "English", means EN; otherwise lang=en in the URL means EN, and everything else,
        // including a script error, means CN.
        if (webView == null) {
            return;
        }

        // 优先读取右上角语言入口文本，识别 CN / EN
        String script = "(function(){"
                + "try{"
                + "var txt='';"
                + "var el=document.querySelector('.header-lang,.lang-wrap,.lang,.language,[class*=lang]');"
                + "if(el){txt=(el.innerText||el.textContent||'').trim();}"
                + "var t=txt.toLowerCase();"
                + "if(t.indexOf('en')>=0||t.indexOf('english')>=0){return 'EN';}"
                + "var u=(location.href||'').toLowerCase();"
                + "if(u.indexOf('lang=en')>=0){return 'EN';}"
                + "return 'CN';"
                + "}catch(e){return 'CN';}"
                + "})();";

        // The callback receives the return value JSON-encoded, e.g. "\"EN\"" with quotes, which
        // normalizeJsResult strips. Any other result, null included, maps to CN.
        webView.evaluateJavascript(script, value -> {
            String code = normalizeJsResult(value);
            String languageCode = "EN".equalsIgnoreCase(code) ? "EN" : "CN";

            // The host is looked up when the result arrives, since the fragment may have detached
            // since the script was sent.
            HostActions host = resolveHost();
            if (host != null) {
                host.onWebLanguageDetected(languageCode);
            }
        });
    }

    private void markExternalLaunch() {
        pendingExternalPaymentReturn = true;
        lastExternalLaunchMs = System.currentTimeMillis();
    }

    /**
     * Nothing is sent unless a handoff armed the flag and the view exists.
     */
    private void maybeNotifyPaymentReturn() {
        if (!pendingExternalPaymentReturn || webView == null) {
            return;
        }
        // A launch at t followed by a resume at t + 20 minutes gives 1200000 > 900000, so the flag
        // is dropped without notifying.
        if (System.currentTimeMillis() - lastExternalLaunchMs > PAYMENT_RETURN_WINDOW_MS) {
            pendingExternalPaymentReturn = false;
            return;
        }
        // After 500 ms the page receives a thapp:payment-return window event. The page also
        // reloads when its URL contains /pages/result/, /pages/order/ or /pages/checkout/, or when
        // the script throws.
        webView.postDelayed(() -> {
            String script = "(function(){try{"
                    + "window.dispatchEvent(new CustomEvent('thapp:payment-return'));"
                    + "var u=location.href;"
                    + "if(/\\/pages\\/(result|order|checkout)\\//.test(u)){location.reload();}"
                    + "}catch(e){location.reload();}"
                    + "})();";
            webView.evaluateJavascript(script, null);
        }, 500L);
        // Cleared immediately rather than inside the delayed task, so a second resume within those
        // 500 ms schedules nothing more.
        pendingExternalPaymentReturn = false;
    }

    private void updateToolbarTitle(String url) {
        HostActions host = resolveHost();
        if (host == null) {
            return;
        }
        // Home pages get the plain home title and any other page gets it with the " · H5" suffix,
        // both from the same string resource.
        if (isHomePage(url)) {
            host.updateToolbarTitle(getString(R.string.nav_home));
            return;
        }
        host.updateToolbarTitle(getString(R.string.nav_home) + " · H5");
    }

    /**
     * Missing arguments or an empty stored URL both fall back to the region home URL.
     */
    private String getInitialUrl() {
        Bundle args = getArguments();
        if (args == null) {
            return resolveHomeUrl();
        }
        String url = args.getString(ARG_INITIAL_URL);
        return TextUtils.isEmpty(url) ? resolveHomeUrl() : url;
    }

    /**
     * Each run removes its style element by id and adds it again, so repeated page finishes never
     * stack copies. The style hides common tab-bar selectors; then a single scan hides any fixed
     * element 30–120 px tall, wider than 75% of the viewport, whose top lies within 140 px of the
     * viewport bottom. On an 800 px viewport a full-width fixed bar at top 744 and height 56 is
     * hidden. Bars created after this scan are hidden only if the selectors match them.
     */
    private void injectHideH5BottomBar() {
        if (webView == null) {
            return;
        }

        String hideTabbarScript = "(function(){try{"
                + "var id='thapp-ui-patches';"
                + "var old=document.getElementById(id);"
                + "if(old){old.remove();}"
                + "var s=document.createElement('style');"
                + "s.id=id;"
                + "s.innerHTML='.van-tabbar,.tabbar,.footer-tabbar,.bottom-tabbar,.bottom-nav,.m-tabbar,.app-tabbar,.global-tabbar,nav.bottom,.bottom-menu,[data-role=\"tabbar\"],[class*=\"tabbar-fixed\"],[class*=\"footer-nav\"]{display:none !important;}';"
                + "document.documentElement.appendChild(s);"
                + "var all=document.querySelectorAll(\"body *\");"
                + "for(var i=0;i<all.length;i++){"
                + "var el=all[i];"
                + "var st=window.getComputedStyle(el);"
                + "if(st.position==='fixed'){"
                + "var rect=el.getBoundingClientRect();"
                + "if(rect.height>30&&rect.height<120&&rect.top>(window.innerHeight-140)&&rect.width>(window.innerWidth*0.75)){"
                + "el.style.display='none';"
                + "}"
                + "}"
                + "}"
                + "}catch(e){}})();";

        webView.evaluateJavascript(hideTabbarScript, null);
    }

    // Hide uni-app native page head/top blank used by some H5 pages.
    private void injectHideUniPageHead() {
        if (webView == null) {
            return;
        }
        // Zeroes the status-bar and window-top CSS variables and hides uni-page-head and
        // uni-top-window elements. It does this through one style element reused by id and through
        // inline styles, repeating at 80, 220, 500 and 1000 ms for content rendered late.
        String js = "(function(){try{"
                + "function apply(){"
                + "document.documentElement.style.setProperty('--status-bar-height','0px');"
                + "document.documentElement.style.setProperty('--window-top','0px');"
                + "document.documentElement.style.setProperty('--top-window-height','0px');"
                + "document.body && document.body.style.setProperty('--status-bar-height','0px');"
                + "document.body && document.body.style.setProperty('--window-top','0px');"
                + "document.body && document.body.style.setProperty('--top-window-height','0px');"
                + "var id='th-hide-uni-page-head-style';"
                + "var s=document.getElementById(id);"
                + "if(!s){s=document.createElement('style');s.id=id;document.head.appendChild(s);}"
                + "s.textContent="
                + "'uni-page-head,uni-page-head .uni-page-head,.uni-page-head{"
                + "display:none !important;height:0 !important;min-height:0 !important;padding:0 !important;margin:0 !important;border:0 !important;}"
                + "uni-top-window,.uni-top-window{display:none !important;height:0 !important;min-height:0 !important;padding:0 !important;margin:0 !important;border:0 !important;}"
                + "uni-top-window+uni-content{height:100% !important;}"
                + "uni-page-head~uni-page-wrapper,uni-page-head[uni-page-head-type=default]~uni-page-wrapper{height:100% !important;min-height:100% !important;}"
                + "uni-page-wrapper,uni-page,uni-page-body{margin-top:0 !important;padding-top:0 !important;top:0 !important;}'"
                + ";"
                + "var heads=document.querySelectorAll('uni-page-head,.uni-page-head,uni-top-window,.uni-top-window');"
                + "for(var i=0;i<heads.length;i++){var el=heads[i];el.style.display='none';el.style.height='0px';el.style.minHeight='0px';el.style.padding='0px';el.style.margin='0px';}"
                + "}"
                + "apply();"
                + "setTimeout(apply,80);"
                + "setTimeout(apply,220);"
                + "setTimeout(apply,500);"
                + "setTimeout(apply,1000);"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    // Remove the large initial vertical offset above header (targeted at .home-wrap).
    private void injectShrinkHomeTopArea() {
        if (webView == null) {
            return;
        }
        // Inside the first .home-wrap, tightens the .header padding, limits the logo to 26 px, and
        // collapses each child before the header that is 6–140 px tall. Without a header only the
        // logo step runs. It repeats at 80, 220 and 500 ms.
        String js = "(function(){try{"
                + "function run(){"
                + "var home=document.querySelector('.home-wrap');"
                + "if(!home){return;}"
                + "var header=home.querySelector('.header');"
                + "if(header){header.style.paddingTop='4px';header.style.paddingBottom='8px';header.style.minHeight='0px';}"
                + "var logoImg=home.querySelector('.logo-image');"
                + "if(logoImg){logoImg.style.maxHeight='26px';}"
                + "if(header){"
                + "var kids=home.children;"
                + "for(var i=0;i<kids.length;i++){var c=kids[i]; if(c===header) break;"
                + "var r=c.getBoundingClientRect();"
                + "if(r.height>6 && r.height<140){c.style.height='0px';c.style.minHeight='0px';c.style.margin='0px';c.style.padding='0px';c.style.overflow='hidden';}"
                + "}"
                + "}"
                + "}"
                + "run();setTimeout(run,80);setTimeout(run,220);setTimeout(run,500);"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    // Scroll the .home-wrap header up to the top and clear its top spacing.
    private void injectScrollAwayTopGap() {
        if (webView == null) {
            return;
        }
        // When the header's top lies between 2 and 260 px the window scrolls so that top ends at 2
        // px; a top of 50 scrolls by 48. Later reruns then find the top at 2 or less and do not
        // scroll again. Top margin and padding on .home-wrap and the header are zeroed on every
        // run.
        String js = "(function(){try{"
                + "function run(){"
                + "var home=document.querySelector('.home-wrap');"
                + "var header=home && home.querySelector('.header');"
                + "if(!home || !header){return;}"
                + "document.documentElement.style.setProperty('--status-bar-height','0px');"
                + "document.documentElement.style.setProperty('--window-top','0px');"
                + "document.documentElement.style.setProperty('--top-window-height','0px');"
                + "var top=Math.round(header.getBoundingClientRect().top);"
                + "if(top>2 && top<260){window.scrollBy(0, top-2);}"
                + "home.style.marginTop='0px';home.style.paddingTop='0px';"
                + "header.style.marginTop='0px';header.style.paddingTop='0px';"
                + "header.style.top='0px';"
                + "}"
                + "run();setTimeout(run,80);setTimeout(run,220);setTimeout(run,500);setTimeout(run,1000);"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Keeps both the WebView's native scroll and the page's own scroll at least 52 dp down,
     * checking immediately and at 80, 220, 500 and 1000 ms; positions already past the target are
     * left alone. The target is in device pixels, e.g. 156 at density 3, and the same number is
     * written into the script.
     */
    private void applyTopGapNativeCompensation() {
        if (webView == null) {
            return;
        }
        final int target = dpToPx(52);
        Runnable compensate = () -> {
            // Re-checked because each posted run executes later, when the view may be gone.
            if (webView == null) {
                return;
            }
            try {
                if (webView.getScrollY() < target) {
                    webView.scrollTo(0, target);
                }
            } catch (Exception ignored) {
            }
            String js = "(function(){try{"
                    + "var y=(window.pageYOffset||document.documentElement.scrollTop||document.body.scrollTop||0);"
                    + "if(y<" + target + "){window.scrollTo(0," + target + ");}"
                    + "}catch(e){}})();";
            webView.evaluateJavascript(js, null);
        };
        webView.post(compensate);
        webView.postDelayed(compensate, 80);
        webView.postDelayed(compensate, 220);
        webView.postDelayed(compensate, 500);
        webView.postDelayed(compensate, 1000);
    }

    // Remove top blank placeholders only.
    private void injectRemoveTopBlankOnly() {
        if (webView == null) {
            return;
        }
        // Hides page-head, top-window and pull-refresh placeholders through a style reused by id
        // and zeroes the top-spacing variables. Among the first 8 body children it collapses any
        // block with top in [-2, 220), height 20–240 px, no text and no img, svg, canvas or video,
        // and with no header or logo element inside. It repeats at 80, 220, 500 and 1000 ms.
        String js = "(function(){try{"
                + "function run(){"
                + "var id='thapp-remove-top-blank-style';"
                + "var st=document.getElementById(id);"
                + "if(!st){st=document.createElement('style');st.id=id;document.head.appendChild(st);}"
                + "st.textContent="
                + "'uni-page-head,uni-page-head .uni-page-head,.uni-page-head,uni-top-window,.uni-top-window,uni-page-refresh,.uni-page-refresh,.refresh,.pull-refresh,[class*=refresh-bar],[class*=pull-refresh],[class*=top-refresh]{"
                + "display:none !important;height:0 !important;min-height:0 !important;padding:0 !important;margin:0 !important;border:0 !important;}"
                + "uni-page-head~uni-page-wrapper,uni-page-head[uni-page-head-type=default]~uni-page-wrapper,uni-top-window+uni-content{height:100% !important;min-height:100% !important;}"
                + "uni-page-wrapper,uni-page,uni-page-body,.home-wrap{padding-top:0 !important;margin-top:0 !important;top:0 !important;}'"
                + ";"
                + "document.documentElement.style.setProperty('--status-bar-height','0px');"
                + "document.documentElement.style.setProperty('--window-top','0px');"
                + "document.documentElement.style.setProperty('--top-window-height','0px');"
                + "if(document.body){document.body.style.setProperty('--status-bar-height','0px');document.body.style.setProperty('--window-top','0px');document.body.style.setProperty('--top-window-height','0px');}"
                // Collapse empty top blocks among the first body children.
                + "var bodyKids=document.body ? document.body.children : [];"
                + "for(var j=0;j<bodyKids.length && j<8;j++){"
                + "var n=bodyKids[j]; if(!n) continue;"
                + "var rr=n.getBoundingClientRect();var txt=(n.innerText||'').trim();"
                + "var hasMedia=n.querySelectorAll('img,svg,canvas,video').length>0;"
                + "if(rr.top>=-2 && rr.top<220 && rr.height>20 && rr.height<240 && txt.length===0 && !hasMedia){"
                + "if(!n.querySelector('.header,.header-logo,.header-lang,.logo-image')){"
                + "n.style.height='0px'; n.style.minHeight='0px'; n.style.margin='0px'; n.style.padding='0px'; n.style.overflow='hidden';"
                + "}"
                + "}"
                + "}"
                + "}"
                + "run();setTimeout(run,80);setTimeout(run,220);setTimeout(run,500);setTimeout(run,1000);"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Recreates a style that zeroes top padding and margin on safe-area and spacer elements. After
     * 60 ms it hides the first of the first six body children that is empty, has no media, is
     * 20–180 px tall, starts within the top 160 px and is wider than 85% of the viewport. The
     * break means at most one block is hidden.
     */
    private void injectCollapseTopSpacer() {
        if (webView == null) {
            return;
        }
        String js = "(function(){try{"
                + "var id='thapp-top-spacer-fix';"
                + "var old=document.getElementById(id);"
                + "if(old){old.remove();}"
                + "var s=document.createElement('style');"
                + "s.id=id;"
                + "s.innerHTML='[style*=\"safe-area-inset-top\"],[style*=\"constant(safe-area-inset-top)\"],.safe-area-top,.status-spacer,.top-spacer,.header-spacer{padding-top:0 !important;margin-top:0 !important;min-height:0 !important;height:auto !important;}';"
                + "document.documentElement.appendChild(s);"
                + "setTimeout(function(){"
                + "try{"
                + "var nodes=document.body ? document.body.children : [];"
                + "for(var i=0;i<nodes.length && i<6;i++){var n=nodes[i]; if(!n) continue;"
                + "var r=n.getBoundingClientRect();var txt=(n.innerText||'').trim();var hasVisual=n.querySelectorAll('img,svg,canvas,video').length>0;"
                + "if(r.top>=0 && r.top<160 && r.height>20 && r.height<180 && r.width>(window.innerWidth*0.85) && txt.length===0 && !hasVisual){n.style.display='none';break;}"
                + "}"
                + "}catch(e){}"
                + "},60);"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Before moving anything it clears the header's top spacing, using the .home-wrap header when
     * present and otherwise the anchor, and hides status-bar and safe-area helper nodes inside it.
     * The fix runs immediately and at 80, 220 and 500 ms.
     */
    private void injectRemoveGapAboveBrandBar() {
        if (webView == null) {
            return;
        }

        // The anchor is searched for in this order: .home-wrap .header, .header-logo, .home-wrap
        // [class*=header], then any element whose text contains GALLANO. From there it climbs
        // up to 6 levels until it reaches a node at least 36 px tall. Sibling blocks entirely
        // above the anchor are hidden. Top padding or margin over 12 px is zeroed on up to 6
        // ancestors. The upward shift is applied once per anchor through dataset.thTopShiftApplied
        // and capped at 160 px. For example, a top of 100 gives a shift of 94.
        String js = "(function(){try{"
                + "function runFix(){"
                + "var anchor=document.querySelector('.home-wrap .header') || document.querySelector('.header-logo') || document.querySelector('.home-wrap [class*=header]');"
                + "if(!anchor){"
                + "var all=document.querySelectorAll('body *');"
                + "for(var i=0;i<all.length;i++){"
                + "var t=(all[i].innerText||'').replace(/\\s+/g,'').toUpperCase();"
                + "if(t.indexOf('THTICKETING')>=0){anchor=all[i];break;}"
                + "}"
                + "if(anchor){for(var d=0; d<6 && anchor && anchor.parentElement && anchor.parentElement!==document.body; d++){var r=anchor.getBoundingClientRect();if(r.height>=36){break;}anchor=anchor.parentElement;}}"
                + "}"
                + "if(!anchor){return;}"
                + "if(!anchor || !anchor.parentElement){return;}"
                + "var header=document.querySelector('.home-wrap .header') || anchor;"
                + "if(header){header.style.paddingTop='0px';header.style.marginTop='0px';header.style.top='0px';header.style.minHeight='0px';"
                + "var helperNodes=header.querySelectorAll('.u-status-bar,[class*=status-bar],[class*=statusbar],[class*=safe-area],[class*=safeArea]');"
                + "for(var h=0;h<helperNodes.length;h++){helperNodes[h].style.display='none';helperNodes[h].style.height='0px';helperNodes[h].style.minHeight='0px';helperNodes[h].style.padding='0px';helperNodes[h].style.margin='0px';}}"
                + "var anchorRect=anchor.getBoundingClientRect();"
                + "var siblings=anchor.parentElement.children;"
                + "for(var j=0;j<siblings.length;j++){"
                + "var s=siblings[j]; if(s===anchor) continue;"
                + "var sr=s.getBoundingClientRect();"
                + "if(sr.bottom<=anchorRect.top+2 && sr.top>=-2 && sr.height>16 && sr.height<240 && sr.width>(window.innerWidth*0.7)){"
                + "s.style.display='none';"
                + "}"
                + "}"
                + "var p=anchor;"
                + "for(var k=0;k<6 && p && p!==document.body;k++){"
                + "var pcs=getComputedStyle(p);"
                + "var pt=parseFloat(pcs.paddingTop||'0');"
                + "var pm=parseFloat(pcs.marginTop||'0');"
                + "if(!isNaN(pt) && pt>12){p.style.paddingTop='0px';}"
                + "if(!isNaN(pm) && pm>12){p.style.marginTop='0px';}"
                + "p=p.parentElement;"
                + "}"
                + "anchorRect=anchor.getBoundingClientRect();"
                + "if(anchorRect.top>8 && anchorRect.top<220 && !anchor.dataset.thTopShiftApplied){"
                + "var shift=Math.min(anchorRect.top-6,160);"
                + "var mt=parseFloat(getComputedStyle(anchor).marginTop||'0');"
                + "if(isNaN(mt)){mt=0;}"
                + "anchor.style.marginTop=(mt-shift)+'px';"
                + "anchor.dataset.thTopShiftApplied='1';"
                + "}"
                + "if(anchorRect.top>8 && anchorRect.top<220){"
                + "document.documentElement.style.setProperty('--window-top','0px');"
                + "var hw=document.querySelector('.home-wrap');"
                + "if(hw){hw.style.marginTop='0px';hw.style.paddingTop='0px';}"
                + "}"
                + "}"
                + "runFix();setTimeout(runFix,80);setTimeout(runFix,220);setTimeout(runFix,500);"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * A null or empty URL counts as home, and a host that RegionRouter does not accept as a
     * ticketing host never does. On accepted hosts, an empty path, "/" or a case-insensitive
     * /home, /index or /mweb.php matches, while query and fragment are ignored. So /Home matches
     * and /home/ does not. A parse exception counts as not home.
     */
    private boolean isHomePage(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if (!RegionRouter.isTicketingHost(host)) {
                return false;
            }
            String path = uri.getPath();
            return "/".equals(path)
                    || TextUtils.isEmpty(path)
                    || "/home".equalsIgnoreCase(path)
                    || "/index".equalsIgnoreCase(path)
                    // /mweb.php 也视为首页
                    || "/mweb.php".equalsIgnoreCase(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    private String resolveHomeUrl() {
        // Without a context, e.g. while detached, a fixed home URL is returned instead of asking
        // RegionRouter.
        if (getContext() == null) {
            return "https://m.eventhub.example";
        }
        return RegionRouter.homeUrl(getContext());
    }

    /**
     * Optional callbacks to the host activity. Each notification checks for them with instanceof,
     * so an activity that does not implement the interface only loses titles, language reports,
     * page-finish events and the exit prompt.
     */
    public interface HostActions {
        void updateToolbarTitle(String title);
        void onWebLanguageDetected(String languageCode);
        void onWebPageFinished(String url);
        void requestExitConfirm();
    }

    /**
     * Without a context the dp value is returned unchanged, as if density were 1. Otherwise 24 dp
     * at density 2.75 is 66 px.
     */
    private int dpToPx(int dp) {
        if (getContext() == null) {
            return dp;
        }
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** 在 URL query 中追加/覆盖 lang，保证 CN/EN 强制生效 */
    private String withLangQuery(String url, String languageCode) {
        // Rebuilds only the encoded query, keeping scheme, host, path and fragment; on any
        // exception the URL is returned unchanged.
        try {
            Uri uri = Uri.parse(url);
            String lang = "EN".equalsIgnoreCase(languageCode) ? "en" : "cn";
            String query = mergeQueryWithLang(uri.getEncodedQuery(), lang);
            return uri.buildUpon().encodedQuery(query).build().toString();
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * Splits on &, drops empty parts and rewrites every part whose key is lang, in any case and
     * with or without a value, to lang=<lang>. The other parts stay verbatim and in order, and
     * lang is appended when none was found. "a=1&&LANG=cn" with en gives "a=1&lang=en", and a null
     * or empty query gives "lang=en".
     */
    private String mergeQueryWithLang(String encodedQuery, String lang) {
        StringBuilder sb = new StringBuilder();
        boolean replaced = false;
        if (!TextUtils.isEmpty(encodedQuery)) {
            String[] parts = encodedQuery.split("&");
            for (String part : parts) {
                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                int idx = part.indexOf('=');
                String k = idx >= 0 ? part.substring(0, idx) : part;
                if ("lang".equalsIgnoreCase(k)) {
                    part = "lang=" + lang;
                    replaced = true;
                }
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(part);
            }
        }
        if (!replaced) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append("lang=").append(lang);
        }
        return sb.toString();
    }

    /**
     * Turns the JSON text from evaluateJavascript into a plain string. Null or the literal null
     * become empty, surrounding quotes are stripped, and \" and \\ are unescaped, so "\"EN\""
     * becomes EN. Other JSON escapes are left as they are.
     */
    private String normalizeJsResult(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if ("null".equalsIgnoreCase(out)) {
            return "";
        }
        if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
            out = out.substring(1, out.length() - 1);
        }
        out = out.replace("\\\"", "\"").replace("\\\\", "\\");
        return out.trim();
    }

    /**
     * Sets three language cookies with the same value on each of four fixed origins, each lasting
     * a year (31536000 s = 365 days). It flushes before applyLanguageSelection reloads the page.
     * Exceptions are swallowed so the reload still happens.
     */
    private void setLanguageCookies(String languageCode) {
        try {
            String lang = "EN".equalsIgnoreCase(languageCode) ? "en" : "cn";
            CookieManager cm = CookieManager.getInstance();
            String[] origins = {
                    "https://m.eventhub.example",
                    "https://www.eventhub.example",
                    "https://m.eventhub-cn.example",
                    "https://www.eventhub-cn.example"
            };
            for (String origin : origins) {
                cm.setCookie(origin, "index_lang=" + lang + "; Path=/; Max-Age=31536000");
                cm.setCookie(origin, "old_index_lang=" + lang + "; Path=/; Max-Age=31536000");
                cm.setCookie(origin, "lang=" + lang + "; Path=/; Max-Age=31536000");
            }
            cm.flush();
        } catch (Exception ignored) {
            // 忽略 cookie 设置异常，不影响主流程
        }
    }

    /**
     * Adds _thlangts=<current millis>_<lang> after any existing query, so "?lang=en" becomes
     * "?lang=en&_thlangts=<millis>_en". On any exception the URL is returned unchanged.
     */
    private String appendNonce(String url, String lang) {
        try {
            Uri uri = Uri.parse(url);
            String encodedQuery = uri.getEncodedQuery();
            String nonce = "_thlangts=" + System.currentTimeMillis() + "_" + lang;
            String query = TextUtils.isEmpty(encodedQuery) ? nonce : encodedQuery + "&" + nonce;
            return uri.buildUpon().encodedQuery(query).build().toString();
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again; it's becomes it\'s. Newlines are not escaped, and null gives an empty string.
     */
    private String jsEscape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    private final class RegionRouteBridge {
        @JavascriptInterface
        public void openPicker() {
            if (!isAdded()) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                if (!isAdded() || webView == null || getContext() == null) {
                    return;
                }
                String[] items = {"中国大陆", "港澳台及国际"};
                // Preselects the first item when RegionRouter reports mainland and the second
                // otherwise.
                int checked = "mainland".equals(RegionRouter.currentRegion(getContext())) ? 0 : 1;
                new AlertDialog.Builder(requireContext())
                        .setTitle("访问地区 / Region")
                        .setSingleChoiceItems(items, checked, (dialog, which) -> {
                            // The choice is saved as the manual region before the current page is
                            // reloaded at the URL RegionRouter derives for that region.
                            String region = which == 0 ? "mainland" : "global";
                            RegionRouter.setManualRegion(requireContext(), region);
                            dialog.dismiss();
                            webView.loadUrl(RegionRouter.switchUrl(requireContext(), webView.getUrl(), region));
                        })
                        .setNegativeButton("取消 / Cancel", null)
                        .show();
            });
        }
    }

    /**
     * Publishes the current region label on window and defines a function that works only on paths
     * containing /pages/my/ and removes the card elsewhere. There it hides the first short block
     * near the top (top under 260 px, under 100 px tall) whose text exactly equals the page title,
     * climbing at most three parents with the same text. It keeps one card with id
     * thapp-region-route-card as the first child of #app, or body, showing the label; clicking it
     * calls the bridge. A 500 ms timer created once per document reruns it across re-renders and
     * client-side route changes.
     */
    private void injectRegionSelector() {
        if (webView == null || getContext() == null) {
            return;
        }
        String label = "mainland".equals(RegionRouter.currentRegion(getContext()))
                ? "中国大陆" : "港澳台及国际";
        String script = "(function(){try{"
                + "window.__thappRegionLabel='" + jsEscape(label) + "';"
                + "window.__thappEnsureRegionCard=function(){"
                + "try{"
                + "var old=document.getElementById('thapp-region-route-card');"
                + "if(location.pathname.toLowerCase().indexOf('/pages/my/')<0){if(old){old.remove();}return;}"
                + "var parent=document.getElementById('app')||document.body;"
                + "if(!parent){return;}"
                + "var titleNodes=document.querySelectorAll('div,view,span,p,h1,h2,h3');"
                + "for(var i=0;i<titleNodes.length;i++){"
                + "var node=titleNodes[i];"
                + "if((node.textContent||'').trim()!=='我的'){continue;}"
                + "var candidate=node;"
                + "for(var j=0;j<3&&candidate.parentElement;j++){"
                + "var next=candidate.parentElement;"
                + "var rect=next.getBoundingClientRect();"
                + "if((next.textContent||'').trim()!=='我的'||rect.height>100){break;}"
                + "candidate=next;"
                + "}"
                + "var box=candidate.getBoundingClientRect();"
                + "if(box.top<260&&box.height<100){candidate.style.display='none';break;}"
                + "}"
                + "if(!old){"
                + "old=document.createElement('div');"
                + "old.id='thapp-region-route-card';"
                + "old.style.cssText='position:relative;z-index:20;margin:10px 16px;padding:11px 14px;color:#666;font-size:13px;line-height:20px;cursor:pointer;border:1px solid rgba(0,0,0,.05);border-radius:10px;background:#fff;box-shadow:0 2px 8px rgba(0,0,0,.04);';"
                + "old.onclick=function(){window.THRegionRoute.openPicker();};"
                + "}"
                + "old.innerHTML='访问地区 / Region · '+window.__thappRegionLabel+' ›';"
                + "if(!old.parentElement||parent.firstChild!==old){parent.insertBefore(old,parent.firstChild);}"
                + "}catch(e){}"
                + "};"
                + "window.__thappEnsureRegionCard();"
                + "if(!window.__thappRegionTimer){window.__thappRegionTimer=setInterval(window.__thappEnsureRegionCard,500);}"
                + "}catch(e){}})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * 每 1.6s 读取一次 H5 当前语言并通知宿主。
     */
    private final Runnable languagePoller = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while the view exists and the fragment is added, so the loop
            // stops by itself after detach; onPause also removes it explicitly.
            if (webView != null && isAdded()) {
                detectLanguageFromWeb();
                webView.postDelayed(this, 1600L);
            }
        }
    };
}
