/*
 * Shows Markdown as a web page. parseMarkdown turns the text into an HTML fragment with
 * commonmark, and loadHtml wraps that fragment in a full page with a fixed stylesheet before
 * handing it to the WebView. The constructor installs a WebViewClient that reads the two listener
 * fields at each event, so listeners can be set or replaced at any time. It then loads an empty
 * page. Clicked links go to the link listener when one is set, and otherwise the WebView follows
 * them itself.
 */
package com.welvaria.markdown;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown 显示控件：用 commonmark 把 Markdown 渲染成 HTML，再由 WebView 显示。
 * 创建时先加载一个空白页，每次页面加载完成都会通知 OnLoadingFinishListener；
 * 点击的链接交给 OnOpenLinkListener，不在控件内打开。
 */
public class MarkdownView extends WebView {

    /**
     * Relative links and image paths in the rendered HTML resolve against the app's assets folder.
     */
    private static final String BASE_URL = "file:///android_asset/";
    private static final String STYLE = "body{font-family:sans-serif;line-height:1.6;padding:0 12px;word-wrap:break-word}"
            + "img{max-width:100%}pre{overflow-x:auto;padding:8px;background:#f2f2f2}"
            + "code{font-family:monospace;background:#f2f2f2}blockquote{margin:0;padding-left:12px;border-left:4px solid #ccc;color:#666}";

    private OnLoadingFinishListener onLoadingFinishListener;
    private OnOpenLinkListener onOpenLinkListener;

    public MarkdownView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (onLoadingFinishListener != null) onLoadingFinishListener.onLoadingFinish();
            }

            // 新版本的 shouldOverrideUrlLoading(WebView, WebResourceRequest) 默认也会调用这里
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself, and returning true means
                // the listener has taken it.
                if (onOpenLinkListener == null) return false;
                onOpenLinkListener.onOpenLink(url);
                return true;
            }
        });
        loadHtml("");
    }

    /**
     * 渲染并显示 Markdown
     * @param markdown Markdown 文本
     * @param gfm 为 true 时按 GitHub 的习惯，段落内的换行也显示为换行
     */
    public void parseMarkdown(String markdown, boolean gfm) {
        Parser parser = Parser.builder().build();
        // softbreak decides what a single newline inside a paragraph becomes. With gfm, "a\nb"
        // renders as a, then a br tag, then b. Without it the newline stays plain text, which the
        // browser shows as a space.
        HtmlRenderer renderer = HtmlRenderer.builder().softbreak(gfm ? "<br />\n" : "\n").build();
        loadHtml(renderer.render(parser.parse(markdown == null ? "" : markdown)));
    }

    private void loadHtml(String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + STYLE + "</style></head><body>" + body + "</body></html>";
        loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
    }

    public void setOnLoadingFinishListener(OnLoadingFinishListener listener) {
        onLoadingFinishListener = listener;
    }

    public void setOnOpenLinkListener(OnOpenLinkListener listener) {
        onOpenLinkListener = listener;
    }

    public interface OnLoadingFinishListener {
        void onLoadingFinish();
    }

    public interface OnOpenLinkListener {
        void onOpenLink(String url);
    }
}
