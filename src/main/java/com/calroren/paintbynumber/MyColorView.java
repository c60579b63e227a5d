/*
 * Draws one numbered palette swatch and tracks the selected palette index in static fields shared
 * by every instance. setColor must run before drawing, because onDraw reads mColor and mIndex and
 * asks Document for that index's fill percent. setSelected records a new index and invalidates
 * both the old and new views so both redraw.
 */
package com.calroren.paintbynumber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class MyColorView  extends View {
	
	int mColor; 
	int mIndex;
	
	/**
	 * Constructing any instance clears this shared selection, so rebuilding the palette leaves
	 * nothing selected.
	 */
	private static int mSelected=-1;
	private static int mTxtColorSel=Color.RED;
	private static int mTxtColor=Color.LTGRAY;
	private static MyColorView mSelectedView;

	public MyColorView(Context context) {
		super(context);
		mSelected=-1;
		mSelectedView=null;
	}
	
	public MyColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSelected=-1;
		mSelectedView=null;
	}
	
	public MyColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSelected=-1;
		mSelectedView=null;
	}

public static int getSelected (){
	return mSelected;
}
	
public void setColor (int r, int g, int b, int index){
		mColor=Color.rgb(r,g,b);
		mIndex=index;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // API 26
		{
			setTooltipText(Document.getInstance().mColorNames[mIndex]);
		}
	}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final float scale  = getContext().getResources().getDisplayMetrics().density;
    // A fixed 48dp square rounded to pixels: at density 2.0, 96.5 truncates to 96 pixels. The
    // parent's measure specs are ignored.
    int pixels = (int) (48 * scale + 0.5f); //Item size
    setMeasuredDimension(pixels, pixels);
}



    @Override
    protected void onDraw(Canvas canvas) {
    	int percent=Document.getInstance().getPalettePercent(mIndex);
    	
        // A color that reaches 100 percent loses its selection.
        if (percent==100 && mIndex==mSelected){
    		mSelected=-1;
    	}
        
        boolean isBlack=false;
        
        canvas.drawColor(Color.WHITE);

        int width = getWidth();
        int height = getHeight();
		Rect drawArea = new Rect(0,0,width, height);
		int r=Color.red(mColor);
		int g=Color.green(mColor);
		int b=Color.blue(mColor);
		int space=width/8;
		// The selected swatch gets a thinner white border: at width 96 the inset is 4 pixels
		// instead of 12.
		if (mIndex==mSelected) space=width/20;
		
	    drawArea.inset(space, space);
		
		Paint p=new Paint ();
		
		p.setColor(mColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(drawArea, p);

		// An average channel above 128 counts as light and gets black text or a black icon;
		// otherwise they are white.
		if (((r+g+b)/3)>128){
			p.setColor(Color.BLACK);
			isBlack=true;
		}else{
			p.setColor(Color.WHITE);
		}
		
		if(percent>=100){
			VectorDrawableCompat icon=VectorDrawableCompat.create(getContext().getResources(), isBlack?R.drawable.thumb_up_b:R.drawable.thumb_up_w,null);
			icon.setBounds(drawArea);
			icon.draw(canvas);
		}else{
		
			float fontSize=height/3f+3;
			p.setTextSize(fontSize);
			p.setHinting(Paint.HINTING_ON);
			
			p.setTextAlign(Paint.Align.CENTER);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			// Labels are 1-based. At height 96 the font size is 35 and the baseline sits at 65.5,
			// which roughly centers the digits.
			canvas.drawText(Integer.toString(mIndex+1), width/2f, (height+fontSize)/2f, p);
		}
	
		super.onDraw(canvas);
    }
    
   
    
    public static void setSelected(MyColorView color){
    	// Completed colors cannot be selected, so the call is ignored for them.
    	if (Document.getInstance().getPalettePercent(color.mIndex)<100){
    		mSelected=color.mIndex;
    		if (mSelectedView!=null){
    			mSelectedView.invalidate();
    		}
    		
    		mSelectedView=color;
    		mSelectedView.invalidate();
    	}
    }

}
