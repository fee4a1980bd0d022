/*
 * Custom view that paints a Wi-Fi style signal icon: a translucent white disc, four grey arcs,
 * then black arcs over as many of them as the current level. setLevel stores the level and
 * invalidates the view, so draw repaints with the new count.
 */
package com.seldavia.test.commonlibrary.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyWifiDraw2 extends View {

    /**
     * Starts at 4, so all four arcs are black; a level of 0 leaves them all grey.
     */
    private int rssilevel = 4;
    private Paint paintSignal = new Paint();
    private Paint paintRssi = new Paint();

    public MyWifiDraw2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWifiDraw2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyWifiDraw2(Context context) {
        super(context);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        paintSignal.setColor(Color.rgb(169, 169, 169));
        paintSignal.setAntiAlias(true);
        paintSignal.setStrokeWidth(3f);
        paintSignal.setStyle(Paint.Style.STROKE);

        paintRssi.setColor(Color.rgb(0, 0, 0));
        paintRssi.setAntiAlias(true);
        paintRssi.setStrokeWidth(3f);
        paintRssi.setStyle(Paint.Style.STROKE);

        // All geometry hangs off this point, 45 px in from the right edge and 35 px down, and x
        // positions are then divided by 4.3.
        float RealX = getWidth()-45;
        float RealY = 35;

        Paint p=new Paint();    //制定一个画笔
        p.setAntiAlias(true);   //是否使用抗锯齿功能，会消耗较大资源，绘制图形速度会变慢。
        p.setStyle(Paint.Style.FILL);   //绘制实心圆
        p.setColor(Color.WHITE); //设置画笔颜色

        p.setAlpha(50); //注意在画笔上设置透明度
        canvas.drawCircle(RealX/3-11, RealY-7,RealX/4-5, p);


        // Arc i runs from (RealX-90+20i)/4.3 to (RealX+85-20i)/4.3, so a larger i gives a
        // narrower, lower arc. With width 145, RealX is 100: i=4 spans x 20.9 to 24.4 with its top
        // at 35, and i=1 spans 7.0 to 38.4 with its top at 20.
        for (int i = 4; i > 0; i--) {
            RectF rectf = new RectF((float)((RealX-90+i*20)/4.3), RealY-20+i*5,(float) ((RealX+85-i*20)/4.3), RealY+12);
            canvas.drawArc(rectf, 225, 90, false, paintSignal);
        }
        // Counts down from 4, so level 2 blackens arcs 4 and 3, the two smallest; the loop stops
        // once i reaches 4 minus level.
        for (int i = 4; i > (4-rssilevel); i--) {
            RectF rectf = new RectF((float) ((RealX-90+i*20)/4.3), RealY-20+i*5, (float)((RealX+85-i*20)/4.3), RealY+12);
            canvas.drawArc(rectf, 225, 90, false, paintRssi);
        }


    }

    public void setLevel(int level) {
        rssilevel = level;
        invalidate();
    }

}
