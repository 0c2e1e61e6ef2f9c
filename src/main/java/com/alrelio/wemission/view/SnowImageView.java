/*
 * An ImageView that can also play animated images. setImageBytes decodes the bytes both as a Movie
 * and as a Bitmap, and onDraw plays the Movie when one is set, otherwise draws normally.
 */
package com.alrelio.wemission.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SnowImageView extends ImageView {

	private Movie movie;
	private long movieStartTime;
	
	public SnowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SnowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnowImageView(Context context) {
		super(context);
	}

	
	public void setImageBytes(byte[] bytes){
		if(bytes == null){
			this.movie = null;
			setImageBitmap(null);
		}else{
			this.movie = Movie.decodeByteArray(bytes, 0, bytes.length);
			setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0,bytes.length));
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(movie == null){
			super.onDraw(canvas);
		}else{
			playMovie(canvas);
		}
	}

	private void playMovie(Canvas canvas){
		long now = SystemClock.uptimeMillis();
		if (movieStartTime == 0){  
			movieStartTime = now;
		}  
		int duration = movie.duration();
		if (duration == 0){  
			duration = 1000;
		}  
		// The frame is the elapsed time modulo the length: with an 800 ms movie, 1000 ms after the
		// start shows frame 200, then the start is reset so the next draw begins again at 0. A
		// zero length counts as one second.
		int relTime = (int)((now - movieStartTime) % duration);
		movie.setTime(relTime);
		movie.draw(canvas, 0, 0);
		if ((now - movieStartTime) >= duration){  
			movieStartTime = 0;
		}  
		// Asks for the next draw, so the animation keeps running while a Movie is set.
		invalidate();
	}
	

}
