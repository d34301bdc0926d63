package com.welvaria.box.pages;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvaria.page.page.HxPage;

/**
 * 网页浏览页面：在 WebView 中显示给定的数据
 */
public class BrowserPage extends HxPage
{

    private final String url, data, mimeType, encoding;
    private WebView webView;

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
        webView = new WebView(getActivity());
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                // 没有 <title> 时 WebView 会报告地址本身，那时保留原标题
                if (title != null && !title.isEmpty() && !title.equals(view.getUrl())) setTitle(title);
            }
        });
        // WebView 不能下载文件（如更新页面的安装包），交给系统处理
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, type, length) ->
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(downloadUrl));
            getActivity().startActivity(i);
        });
        setContentView(webView);
        webView.loadDataWithBaseURL(url, data, mimeType, encoding, null);
    }
}
