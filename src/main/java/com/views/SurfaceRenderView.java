/*
 * Sizes a SurfaceView to a video's aspect ratio during measurement. onMeasure hands the specs to
 * measureVideo, which swaps them for 90 or 270 degree rotation. It then picks a fitting rule by
 * aspectMode and records the result with setMeasuredDimension.
 */
package com.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

public class SurfaceRenderView extends SurfaceView
{
	public SurfaceRenderView(Context context)
	{
		this(context, null);
	}

	public SurfaceRenderView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	private int videoRotation;
	private int measuredWidth;
	private int measuredHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Fitting rule: 0, 4 and 5 fit inside the spec, 1 fills it, 3 takes the specs as given, and
	 * other values cap at the previous size. 4 forces a 16:9 ratio and 5 forces 4:3.
	 */
	private int aspectMode = 1;


	public void measureVideo(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The source ratio comes from this view's previous measured size. On the first pass both
		// values are 0, so the aspect branch is skipped and the getDefaultSize results are used.
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		int width = widthMeasureSpec;
		int height = heightMeasureSpec;
		if (videoRotation == 90 || videoRotation == 270)
		{
			width = heightMeasureSpec;
			height = widthMeasureSpec;
		}
		// getDefaultSize gives the spec size under AT_MOST or EXACTLY and the previous size under
		// UNSPECIFIED.
		int w = View.getDefaultSize(viewWidth, width);
		int h = View.getDefaultSize(viewHeight, height);
		if (aspectMode == 3)
		{
			Log.d("", "step 1");
			w = width;
			h = height;
		}
		else if (viewWidth > 0 && viewHeight > 0)
		{
			Log.d("", "step 2");
			int widthSpecMode = View.MeasureSpec.getMode(width);
			int widthSpecSize = View.MeasureSpec.getSize(width);
			int heightSpecMode = View.MeasureSpec.getMode(height);
			int heightSpecSize = View.MeasureSpec.getSize(height);
			if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST)
			{
				Log.d("", "step 2 1 " + aspectMode);
				float specAspectRatio = (float) widthSpecSize / heightSpecSize;
				boolean shouldBeWider = false;
				float viewAspectRatio;
				switch (aspectMode)
				{
					case 5:
						viewAspectRatio = 4.0f / 3;
						if (videoRotation == 90 || videoRotation == 270)
						{
							viewAspectRatio = 3.0f / 4;
						}
						break;
					case 4:
						viewAspectRatio = 16.0f / 9;
						if (videoRotation == 90 || videoRotation == 270)
						{
							viewAspectRatio = 9.0f / 16;
						}
						break;
					default:
					{
						viewAspectRatio = (float) viewWidth / viewHeight;
						break;
					}
				}
				// Example with mode 4, no rotation and AT_MOST 1080x1920: the spec ratio 0.5625 is
				// below 16/9, so shouldBeWider is true and fitting gives w 1080 and h
				// (int)(1080/1.778) = 607.
				shouldBeWider = viewAspectRatio > specAspectRatio;
				switch (aspectMode)
				{
					case 4:/** 16:9  */
					case 5:/** 4:3 */
					case 0:
					{
						// fit inside the spec, keeping the aspect ratio
						if (shouldBeWider)
						{
							w = widthSpecSize;
							h = (int) (w / viewAspectRatio);
						}
						else
						{
							h = heightSpecSize;
							w = (int) (h * viewAspectRatio);
						}
						break;
					}
					case 1:
					{
						// fill the spec, keeping the aspect ratio
						if (shouldBeWider)
						{
							// Filling keeps h at the spec height and widens past the spec: the
							// same 1080x1920 case gives w = (int)(1920*1.778) = 3413.
							w = (int) (h * viewAspectRatio);
						}
						else
						{
							h = (int) (w / viewAspectRatio);
						}
						break;
					}
					default:
					{
						if (shouldBeWider)
						{
							w = Math.min(viewWidth, w);
							h = (int) (w / viewAspectRatio);
						}
						else
						{
							h = Math.min(viewHeight, h);
							w = (int) (h * viewAspectRatio);
						}
						break;
					}
				}
			}
			else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY)
			{
			Log.d("", "step 2 2");
				// When both sides are exact, whichever side would overshoot the previous ratio is
				// shrunk by integer cross-multiplication, so the result stays inside the spec.
				if (viewWidth * h < widthSpecSize * viewHeight)
				{
					w = viewWidth * h / viewHeight;
				}
				else if (viewWidth * h > widthSpecSize * viewHeight)
				{
					h = viewHeight * w / viewWidth;
				}
			}
			else if (widthSpecMode == View.MeasureSpec.EXACTLY)
			{
			Log.d("", "step 2 3");
				h = viewHeight * w / viewWidth;
				if (heightSpecMode == View.MeasureSpec.AT_MOST && h > heightSpecSize)
				{
					h = heightSpecSize;
				}
			}
			else if (heightSpecMode == View.MeasureSpec.EXACTLY)
			{
			Log.d("", "step 2 4");
				w = viewWidth * h / viewHeight;
				if (widthSpecMode == View.MeasureSpec.AT_MOST && w > widthSpecSize)
				{
					w = widthSpecSize;
				}
			}
			else
			{
			// When neither side is exact, start from the previous size and scale it down
			// proportionally if it exceeds an AT_MOST limit, checking height first and then width.
			Log.d("", "step 2 5");
				w = viewWidth;
				h = viewHeight;
				if (heightSpecMode == View.MeasureSpec.AT_MOST && h > heightSpecSize)
				{
					h = heightSpecSize;
					w = viewWidth * h / viewHeight;
				}
				if (widthSpecMode == View.MeasureSpec.AT_MOST && w > widthSpecSize)
				{
					w = widthSpecSize;
					h = viewHeight * w / viewWidth;
				}
			}
		}
		else
		{
			Log.d("", "step 3");
		}
		measuredWidth = w;
		measuredHeight = h;
		Log.d("", String.format("mMeasuredWidth = %d, mMeasuredHeight = %d", measuredWidth, measuredHeight));
		// onMeasure must end with setMeasuredDimension, and the values set here become the next
		// pass's source ratio.
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		measureVideo(widthMeasureSpec, heightMeasureSpec);
	}
}
