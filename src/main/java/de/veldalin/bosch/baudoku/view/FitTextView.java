package de.veldalin.bosch.baudoku.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A textview that, if necessary, make the font smaller
 * in order to fit all text into its width.
 * 
 */
public class FitTextView extends TextView 
{
	/**
	 * Resolved once from the theme of the first instance and shared by all; -1 marks not yet read.
	 */
	private static int TEXT_SIZE_SMALL = -1;
	private static int TEXT_SIZE_MEDIUM = -1;
	private static int TEXT_SIZE_LARGE = -1;

	private static final int[] TEXT_SIZE_ATTR = new int[] { android.R.attr.textSize };

	private float textSize;
	private Paint testPaint;

	public FitTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		if (TEXT_SIZE_SMALL == -1) 
		{
			TEXT_SIZE_SMALL = getTextSize(context,
					android.R.attr.textAppearanceSmall);
		}

		if (TEXT_SIZE_MEDIUM == -1) 
		{
			TEXT_SIZE_MEDIUM = getTextSize(context,
					android.R.attr.textAppearanceMedium);
		}

		if (TEXT_SIZE_LARGE == -1) 
		{
			TEXT_SIZE_LARGE = getTextSize(context,
					android.R.attr.textAppearanceLarge);
		}

		// The size at construction is the upper limit. This field is never updated, so a shrunk
		// text can grow back up to it but never beyond.
		textSize = getTextSize();

		testPaint = new Paint();
		testPaint.set(getPaint());
	}

	/**
	 * Reads the size of a textAppearance
	 * 
	 * @param context
	 * @param textAppearance
	 * @return the text size
	 */
	private int getTextSize(Context context, final int textAppearance) 
	{
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(textAppearance, typedValue, true);
		int textSize = -1;
		// typedValue.data holds the style resource of the text appearance, from which textSize is
		// read.
		TypedArray a = context.obtainStyledAttributes(typedValue.data,
				TEXT_SIZE_ATTR);

		// -1 when the appearance defines no text size.
		textSize = a.getDimensionPixelSize(0, -1);

		a.recycle();
		return textSize;
	}

	/**
	 * Try to fit the given text
	 * 
	 * @param text
	 * @param textWidth
	 */
	private void fitText(final String text, final int textWidth) 
	{
		// Tries large, then medium, taking the first that fits and does not exceed the original
		// size. A zero width before layout does nothing.
		if (textWidth <= 0) 
		{
			return;
		}

		int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();

		// step 1, try with larger textSize:
		if (textFits(text, availableWidth, TEXT_SIZE_LARGE)
				&& TEXT_SIZE_LARGE <= textSize) 
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_LARGE);
			return;
		}

		// step 2, try with medium textSize:
		if (textFits(text, availableWidth, TEXT_SIZE_MEDIUM)
				&& TEXT_SIZE_MEDIUM <= textSize) 
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_MEDIUM);
			return;
		}

		// step 3, set text size to small
		if (TEXT_SIZE_SMALL < textSize) 
		{
			// Small is used even if the text still does not fit; if it is not below the original
			// size, the current size is kept.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_SMALL);
			return;
		}
	}

	/**
	 * Check if text fits in the view with text size
	 * 
	 * @param text
	 * @param availableWidth
	 * @param textSize
	 * @return <code>true</code> if it fits
	 */
	private boolean textFits(final String text, final int availableWidth,
			final int textSize) 
	{
		testPaint.setTextSize(textSize);
		float measuredSize = testPaint.measureText(text);
		// Strictly less: text exactly as wide as the space counts as not fitting.
		return measuredSize < availableWidth;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) 
	{
		// Before layout the width is 0 and nothing happens; onSizeChanged refits once the width is
		// known.
		fitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) 
	{
		// Only width changes matter, since fitting is horizontal.
		if (w != oldw) 
		{
			fitText(getText().toString(), w);
		}
	}
}
