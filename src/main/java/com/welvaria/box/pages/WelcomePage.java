/*
 * Shows a welcome screen with a bubble animation behind a text view and a button that leads to
 * HomePage. onCreate inflates the layout and builds seven CircleBean entries from the screen size
 * in initPoint. It then hands them to the BubbleView and, in a posted task, centres the text and
 * starts the opening animation. The button saves App.settingManager to a JSON file, starts
 * HomePage and ends this page. onBack is overridden with an empty body.
 */
package com.welvaria.box.pages;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.welvaria.app.App;
import com.welvaria.box.R;
import com.welvaria.page.base.BasePage;
import com.welvaria.util.view.ViewUtils;
import com.welvaria.widget.bubble.BubbleView;
import com.welvaria.widget.bubble.CircleBean;
import com.welvaria.widget.button.HxButton;

import java.util.ArrayList;
import java.util.List;

public class WelcomePage extends BasePage
{
    private BubbleView bubbleView; //气泡画面
    private TextView textView;   //文字
    private HxButton button;

    /**
     * Filled only by initPoint, which appends, so a second call would double the entries.
     */
    private List<CircleBean> circleBeanList = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        setContentView(R.layout.welcome_page);
        bubbleView=findView(R.id.bubbleView);
        textView=findView(R.id.textView);
        button=findView(R.id.hxButton);
        // Runs before setCircleBeen so the list already holds every bean when the view receives
        // it.
        initPoint();
        bubbleView.setCircleBeen(circleBeanList);
        // Posted so both calls run after onCreate returns, once the views have been laid out and
        // textView has a size to centre.
        bubbleView.post(new Runnable() {
            @Override
            public void run() {
                bubbleView.setCenterImg(textView);  //将文字中心恰好置于画布中心
                bubbleView.openAnimation();     //将小球以动画效果从小到大放出
            }
        });
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Settings are written to the app's external files directory as
                // com.welvaria.box.setting.json before leaving this page.
                App.settingManager.saveTo(App.app.getExternalFilesDir(null).getAbsolutePath() + "/com.welvaria.box.setting.json");
                startPage(new HomePage());
                // The next page is started first and this one ended after it, so the welcome page
                // does not stay behind HomePage.
                endPage();
            }
        });
    }
    /**
     * Each bean gets five PointF points in pixels, then two numbers: a value from the screen width
     * and 60. On a 1080-pixel width the second number is 1080/14.4 = 75.0 for the first bean, 270
     * for screenWidth/4 and 45 for screenWidth/24.
     */
    private void initPoint(){
        int screenHeight= ViewUtils.getScreenHeight(getActivity());
        int screenWidth=ViewUtils.getScreenWidth(getActivity());

        // Integer halves: 1080 gives 540, and an odd 1081 also gives 540.
        int centerX=screenWidth/2;            //屏幕中心点X坐标
        int centerY=screenHeight/2;            //Y坐标

        // Negative x values, and divisors below 1 such as /0.8 and /0.9, place start points
        // outside the screen. For example, 1080/0.8 = 1350 lies past the right edge. Int terms
        // like screenHeight*2/3 truncate: 1921*2/3 gives 1280.
        circleBeanList.add(new CircleBean(                                     //新建每一个CircleBean
                new PointF((float)(-screenWidth/5.1),(float)(screenHeight/1.5)),    //新建每一个动画路径（PointF集合）
                new PointF(centerX-30,screenHeight*2/3),
                new PointF((float)(screenWidth/2.4),(float)(screenHeight/3.4)),
                new PointF(screenWidth/6,centerY-120),
                new PointF((float)(screenWidth/7.2),-screenHeight/128),
                (float)(screenWidth/14.4),60));
        // -screenWidth/4 is integer division, which truncates toward zero: -1081/4 gives -270, not
        // -271.
        circleBeanList.add(new CircleBean(
                new PointF(-screenWidth/4,(float)(screenHeight/1.3)),
                new PointF(centerX-20,screenHeight*3/5),
                new PointF((float)(screenWidth/2.1),(float)(screenHeight/2.5)),
                new PointF(screenWidth/3,centerY-10),
                new PointF(screenWidth/4,(float)(-screenHeight/5.3)),
                screenWidth/4,60));
        // This bean's last point is (0,0), the top-left corner, and its fourth point sits on the
        // left edge.
        circleBeanList.add(new CircleBean(
                new PointF(-screenWidth/12,(float)(screenHeight/1.1)),
                new PointF(centerX-100,screenHeight*2/3),
                new PointF((float)(screenWidth/3.4),centerY),
                new PointF(0,centerY+100),
                new PointF(0,0),
                screenWidth/24,60));
        // screenHeight/0.9 is a double division: 1920/0.9 ≈ 2133.3, below the bottom edge.
        circleBeanList.add(new CircleBean(
                new PointF(-screenWidth/9,(float)(screenHeight/0.9)),
                new PointF(centerX,screenHeight*3/4),
                new PointF((float)(screenWidth/2.1),(float)(screenHeight/2.3)),
                new PointF(centerX,centerY),
                new PointF((float)(screenWidth/1.5),(float)(-screenHeight/5.6)),
                screenWidth/4,60));
        // screenWidth*10/13 multiplies before truncating: 1080*10/13 = 10800/13 gives 830.
        circleBeanList.add(new CircleBean(
                new PointF((float)(screenWidth/1.4),(float)(screenHeight/0.9)),
                new PointF(centerX,screenHeight*3/4),
                new PointF(centerX,(float)(screenHeight/2.37)),
                new PointF(screenWidth*10/13,centerY-20),
                new PointF(centerX,(float)(-screenHeight/7.1)),
                screenWidth/4,60));
        // screenWidth*11/14 on 1080 gives 11880/14, truncated to 848.
        circleBeanList.add(new CircleBean(
                new PointF((float)(screenWidth/0.8),screenHeight),
                new PointF(centerX+20,screenHeight*2/3),
                new PointF((float)(screenWidth/1.9),(float)(screenHeight/2.3)),
                new PointF(screenWidth*11/14,centerY+10),
                new PointF((float)(screenWidth/1.1),(float)(-screenHeight/6.4)),
                screenWidth/4,60));
        // This bean's last two points lie on the right edge, the final one at the top-right corner
        // (screenWidth, 0).
        circleBeanList.add(new CircleBean(
                new PointF((float)(screenWidth/0.9),(float)(screenHeight/1.2)),
                new PointF(centerX+20,screenHeight*4/7),
                new PointF((float)(screenWidth/1.6),(float)(screenHeight/1.9)),
                new PointF(screenWidth,centerY+10),
                new PointF(screenWidth,0),
                (float)(screenWidth/9.6),60));
    }

    /**
     * The empty body replaces BasePage's onBack for this page.
     */
    @Override
    public void onBack()
    {

    }
}
