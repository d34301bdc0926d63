/*
 * Shows the markdown string from the launching intent's "content" extra, with the optional "title"
 * extra as the page title. Parsing waits for the view's loading-finish callback, and the init flag
 * limits it to the first such callback. Tapped links are opened outside the page with ACTION_VIEW.
 */
package com.welvaria.box.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.welvaria.markdown.MarkdownView;
import com.welvaria.page.page.HxPage;

/**
 * Markdown 阅读器
 */
public class MarkdownPage extends HxPage
{

    /**
     * Set once the content has been parsed, so later loading-finish callbacks do not parse it
     * again.
     */
    private boolean init = false;
    private MarkdownView view;
    private String markdown;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Intent i = getIntent();
        if (i.hasExtra("title"))
        {
            setTitle(i.getStringExtra("title"));
        }
        view = new MarkdownView(getActivity());
        setContentView(view);
        // getStringExtra gives null when "content" is absent, and that null is what reaches
        // parseMarkdown.
        markdown = i.getStringExtra("content");
        view.setOnLoadingFinishListener(new MarkdownView.OnLoadingFinishListener()
        {
            @Override
            public void onLoadingFinish()
            {
                // Parsing is deferred to this callback because the view must finish loading before
                // it can take content.
                if (!init)
                {
                    init = true;
                    view.parseMarkdown(markdown, true);
                }
            }
        });
        view.setOnOpenLinkListener(new MarkdownView.OnOpenLinkListener()
        {

            @Override
            public void onOpenLink(String url)
            {
                // Links are handed to whatever app handles ACTION_VIEW for the URI; with none,
                // the error is shown.
                Uri u = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(u);
                try
                {
                    getActivity().startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    postText(e.toString());
                }
            }
        });
    }
}
