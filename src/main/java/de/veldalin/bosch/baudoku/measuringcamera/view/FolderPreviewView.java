package de.veldalin.bosch.baudoku.measuringcamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The view with a subfolder preview
 */
public class FolderPreviewView extends ImageView
{
	/*
	 * Constants
	 */
	private static final int THUMBS_SIZE = 20;
	private static final int THUMBS_SPACING = 4;
	private static final int NUM_ROWS = 2;
	private static final int NUM_COLS = 2;

	/**
	 * The cached thumbnail images
	 */
	private static Map<String, WeakReference<Bitmap>> cachedThumbnails;

	/*
	 * Member variables
	 */
	/** The paths of this folder */
	private String[] paths;
	/** The thumbs to display */
	private Bitmap[] thumbs;
	/** The current thumbnail spacing */
	private int thumbsSpacing;
	/** The current thumbnail size */
	private int thumbsSize;
	/**
	 * Extra shift of the centered thumbnail grid in pixels; offY is 8 dp, so the grid sits
	 * slightly below center.
	 */
	private int offX, offY;

	public FolderPreviewView(Context context)
	{
		this(context, null);
	}

	public FolderPreviewView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FolderPreviewView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Create the cache if it does not exist
		if (cachedThumbnails == null)
		{
			// One cache is shared by all instances and their loading threads, so it is synchronized.
			// Weak references let unused thumbnails be collected, so a hit must still be checked
			// for a cleared referent.
			cachedThumbnails = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
		}

		// Get the screen density
		float density = getResources().getDisplayMetrics().density;

		// Calculate the size of the thumbnail
		this.thumbsSpacing = (int) (THUMBS_SPACING * density);
		// Pixel sizes from dp; at density 2.0 this gives 40 px thumbnails with 8 px spacing.
		this.thumbsSize = (int) (THUMBS_SIZE * density);
		this.offX = 0;
		this.offY = (int) (8 * density);

		// Clears the will-not-draw flag so onDraw runs and paints the grid over the image.
		setWillNotDraw(false);
	}

	/**
	 * Sets the paths of the images
	 * 
	 * @param paths
	 */
	public synchronized void setImagePaths(String... paths)
	{
		this.paths = paths;
		// Each call starts a new loading thread, which takes the paths when it runs.
		update();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.ImageView#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Do default drawing
		super.onDraw(canvas);

		if (this.thumbs != null && this.thumbs.length > 0)
		{
			// Translate
			canvas.save();
			// Centers a 2 by 2 grid. Example: width 100, size 40, spacing 8 gives (100 - 80 - 8) /
			// 2 = 6 px from the left.
			canvas.translate((getWidth() - this.thumbsSize * NUM_COLS
					- this.thumbsSpacing * (NUM_COLS - 1))
					/ 2 + this.offX,
					(getHeight() - this.thumbsSize * NUM_ROWS
							- this.thumbsSpacing * (NUM_ROWS - 1)) / 2
							+ this.offY);

			for (int i = 0; i < this.thumbs.length; i++)
			{
				// Get the bitmap
				Bitmap b = this.thumbs[i];

				// Draw the bitmap
				if (b != null)
				{
					// Row-major layout: indices 0 and 1 fill the top row, 2 and 3 the bottom row.
					canvas.drawBitmap(b, (i % NUM_COLS)
							* (this.thumbsSize + this.thumbsSpacing),
							(i / NUM_COLS)
									* (this.thumbsSize + this.thumbsSpacing),
							null);
				}
			}

			canvas.restore();
		}
	}

	/**
	 * Updates the view
	 */
	private void update()
	{
		// Load the thumbnails in a background thread
		(new Thread(new Runnable()
		{

			/*
			 * (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run()
			{
				// Each thread keeps its own paths and thumbs, so a newer thread cannot change them
				// under it.
				String[] paths = FolderPreviewView.this.paths;
				// Check for the filepaths
				if (paths != null)
				{
					// Sort the images by modification date
					File[] files = new File[paths.length];
					for (int i = 0; i < paths.length; i++)
					{
						files[i] = new File(paths[i]);
					}
					// Ascending by modification time, so the oldest files fill the grid. Paths
					// that do not exist report 0 and sort first.
					Arrays.sort(files, new Comparator<File>()
					{

						/*
						 * (non-Javadoc)
						 * @see java.util.Comparator#compare(java.lang.Object,
						 * java.lang.Object)
						 */
						@Override
						public int compare(File lhs, File rhs)
						{
							// Compares instead of subtracting, since the difference of two longs
							// cast to int could overflow and flip the sign.
							if (lhs.lastModified() < rhs.lastModified())
							{
								return -1;
							}
							else if (lhs.lastModified() > rhs.lastModified())
							{
								return 1;
							}
							else
							{
								return 0;
							}
						}

					});
					// At most four slots; fewer files give a shorter array and no paths give an
					// empty one. The array is published before it is filled, so onDraw may see
					// null slots and skips them; it is not published once newer paths are set.
					Bitmap[] thumbs = new Bitmap[Math.min((NUM_ROWS * NUM_COLS), files.length)];
					synchronized (FolderPreviewView.this)
					{
						if (paths == FolderPreviewView.this.paths)
						{
							FolderPreviewView.this.thumbs = thumbs;
						}
					}
					// k only advances on success, so images that fail to load leave null slots at
					// the end instead of gaps.
					for (int i = 0, k = 0; i < thumbs.length; i++)
					{
						// Get the image path
						String path = files[i].getPath();

						// Try getting it from cache
						WeakReference<Bitmap> ref = cachedThumbnails.get(path);
						Bitmap b;
						// The assignment keeps a strong reference, so the bitmap cannot be cleared
						// between the check and its use.
						if (ref != null && (b = ref.get()) != null)
						{
							thumbs[k++] = b;
							FolderPreviewView.this.postInvalidate();
							continue;
						}

						// Find out the sample size
						BitmapFactory.Options opJustDecode = new BitmapFactory.Options();
						// Reads only the dimensions without allocating pixels.
						opJustDecode.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, opJustDecode);
						int sampleSize = 1;
						// Sample size from the longer side; a 4000 x 3000 image with 40 px
						// thumbnails gives 100. Images smaller than a thumbnail give 0, which the
						// decoder treats as no subsampling.
						if (opJustDecode.outWidth > opJustDecode.outHeight)
						{
							sampleSize = opJustDecode.outWidth
									/ FolderPreviewView.this.thumbsSize;
						}
						else
						{
							sampleSize = opJustDecode.outHeight
									/ FolderPreviewView.this.thumbsSize;
						}

						// Create the thumbnail
						BitmapFactory.Options op = new BitmapFactory.Options();
						op.inSampleSize = sampleSize;
						b = BitmapFactory.decodeFile(path, op);

						// Any exception while cropping or rotating skips this image and leaves its
						// slot empty.
						try
						{
							// Then create the final thumbnail
							b = ThumbnailUtils
									.extractThumbnail(
											b,
											FolderPreviewView.this.thumbsSize,
											FolderPreviewView.this.thumbsSize);

							// Rotate the image
							try
							{
								ExifInterface exif = new ExifInterface(path);
								// A missing tag yields 0, which matches no case, like the mirrored
								// orientations, and leaves the matrix unrotated.
								int orientation = exif.getAttributeInt(
										ExifInterface.TAG_ORIENTATION, 0);
								if (orientation != ExifInterface.ORIENTATION_NORMAL)
								{
									Matrix m = new Matrix();

									switch (orientation)
									{
									case ExifInterface.ORIENTATION_ROTATE_180:
										m.postRotate(180);
										break;
									case ExifInterface.ORIENTATION_ROTATE_270:
										m.postRotate(270);
										break;
									case ExifInterface.ORIENTATION_ROTATE_90:
										m.postRotate(90);
										break;
									}

									// Rotate the bitmap
									b = Bitmap
											.createBitmap(b, 0, 0,
													b.getWidth(), b.getHeight(),
													m, true);
								}
							}
							catch (IOException e)
							{
							}

							// Add the thumnail
							if (b != null)
							{
								// The cache key is the path alone.
								thumbs[k++] = b;
								FolderPreviewView.cachedThumbnails.put(path,
										new WeakReference<Bitmap>(b));
							}

							// Invalidate the view
							FolderPreviewView.this.postInvalidate();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		})).start();
	}
}
