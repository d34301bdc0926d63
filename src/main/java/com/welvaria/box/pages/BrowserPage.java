/*
 * Shows the data given to the constructor in a WebView page, resolving its relative links against
 * the base URL. onCreate builds the WebView, keeps link navigation inside it, and hands each
 * download address to an ACTION_VIEW intent. It then sets the view as the page content and loads
 * the data. The four fields are fixed at construction and read once, when the page is created.
 */
package com.welvaria.box.pages;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvaria.page.page.HxPage;

/**
 * 网页浏览页面：在 WebView 中显示给定的数据
 */
public class BrowserPage extends HxPage
{

    private final String url, data, mimeType, encoding;

    /**
     * @param url 基础地址（页面内相对链接以它为准）
     * @param data 要显示的数据
     * @param mimeType 数据类型，如 text/html
     * @param encoding 编码，如 utf-8
     */
    public BrowserPage(String url, String data, String mimeType, String encoding)
    {
        this.url = url;
        this.data = data;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        WebView webView = new WebView(getActivity());
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        // 下载交给能打开该地址的应用
        webView.setDownloadListener((address, userAgent, contentDisposition, type, length) ->
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))));
        setContentView(webView);
        webView.loadDataWithBaseURL(url, data, mimeType, encoding, null);
    }
}
