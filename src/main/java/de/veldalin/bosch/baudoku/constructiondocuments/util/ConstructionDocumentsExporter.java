/*
 * Exports construction projects and their daily reports from the SQLite database as plain text or
 * PDF files, then offers the written files as attachments in a mail chooser. Each of the four
 * public export methods runs an AsyncTask: the background step opens a readable database, calls
 * writeProject or writeReport for each item and returns the file paths, while the UI steps show
 * the working layout with its progress bar and finally pass the paths to createIntent.
 * writeProject writes the project file and then one file for every report of that project. The raw
 * option rows are first turned into a map by loadProjectValues or loadReportValues, keyed by fixed
 * names or by the option's own name, and the text and PDF writers read only that map. Fonts built
 * in the constructor are shared by every PDF phrase through CustomFontPhrase.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.ConstructionDocuments.Export;
import de.veldalin.bosch.baudoku.constructiondocuments.EditReport;
import de.veldalin.bosch.baudoku.constructiondocuments.ProjectDetails;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ProjectsArrayAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.ReportsAdapter;
import de.veldalin.bosch.baudoku.helper.LocaleDelegate;
import de.veldalin.bosch.baudoku.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared by all exports: the context for strings, resources, file locations and
 * starting the chooser, the three PDF fonts, and the layout that is shown while an export runs.
 */
public class ConstructionDocumentsExporter
{
	
	private Context context;
	/**
	 * Built once in the constructor from the same embedded font file; all three stay null if the
	 * font could not be copied or loaded.
	 */
	private Font titleFont;
	private Font boldFont;
	private Font regularFont;
	
	/**
	 * Must contain a view with id progressBar; it is made visible when a task starts and set to
	 * GONE when the task ends, whatever the result.
	 */
	private View working_layout;

	public ConstructionDocumentsExporter( Context context, View working_layout )
	{
		this.context = context;
		this.working_layout = working_layout;
		try
		{
			// BaseFont.createFont is given a file path, so the font asset is first copied to a
			// real file under the app root's Fonts folder; the copy is rewritten on every
			// construction.
			InputStream in = context.getAssets().open( "fonts/DroidSans.ttf" );
			File fontdir = new File( BoschToolboxUtil.getExternalStorageAppRootDir( context ) + "/Fonts" );
			fontdir.mkdirs();
			String path = fontdir.getAbsolutePath() + "/exportFont.ttf";
			OutputStream out = new FileOutputStream( path );
			
			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns 0 or -1 at the end of the asset.
			while ( ( read = in.read( buffer ) ) > 0 )
			{
				out.write( buffer, 0, read );
			}
			out.close();
			in.close();
			
			// IDENTITY_H with EMBEDDED puts the font into each PDF with Unicode encoding, so
			// characters outside plain ASCII print with this font; the title font is 20 pt bold
			// and the body fonts are 12 pt bold and regular.
			BaseFont bf = BaseFont.createFont( path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED );
			titleFont = new Font( bf, 20, Font.BOLD );
			boldFont = new Font( bf, 12, Font.BOLD );
			regularFont = new Font( bf, 12 );
		}
		catch ( IOException e )
		{
			// Failures are only printed, so the object is still built; the font fields then stay
			// null.
			e.printStackTrace();
		}
		catch ( DocumentException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Exports one project and all its reports in the given format, then opens the mail chooser
	 * with every written file; the work runs off the UI thread and the call returns at once.
	 */
	public void exportProject( long project_id, Export type )
	{
		AsyncTask<Object, Integer, List<String>> aTask = new AsyncTask<Object, Integer, List<String>>()
				{
					
					private ProgressBar progress;
					
					@Override
					protected void onPreExecute()
					{
						// Runs on the UI thread before doInBackground, so the progress bar
						// reference is ready before any progress call.
						progress = (ProgressBar) working_layout.findViewById( R.id.progressBar );
						working_layout.setVisibility( View.VISIBLE );
					}
					
					@Override
					protected List<String> doInBackground( Object... params )
					{
						List<String> path = null;
						SQLiteDatabase db = new DbHelper( context ).getReadableDatabase();
						// perform a database operation
						try
						{
							int i = 0;
							// estimate total project bundle size
							progress.setMax( 12 );
							// A single item uses a fixed scale: max 12, start at 2, and the one
							// publishProgress(1) below gives 1 * 10 + 2 = 12, a full bar.
							progress.setProgress( 2 );
							// params holds the values passed to execute below, in the same order:
							// the project id, then the export type.
							path = writeProject( db, (Long) params[0], (Export) params[1] );
							++i;
							publishProgress( i );
						}
						catch ( Exception e )
						{
							// Any failure is swallowed here, so path stays null; createIntent then
							// gets a null list, skips it and opens no chooser.
							e.printStackTrace();
							
						}
						finally
						{
							// The database is closed in finally, so it is closed once per task
							// even when writing fails.
							db.close();
						}
						return path;
					}
					
					@Override
					protected void onProgressUpdate( Integer... values )
					{
						// Turns the count of finished items into bar units: 10 per item after an
						// offset of 2, matching the max set in doInBackground.
						progress.setProgress( values[0] * 10 + 2 );
					}
					
					@Override
					protected void onPostExecute( List<String> path )
					{
						try
						{
							// give the user some time to see the finished progress
							Thread.sleep( 200 );
							// Passes the whole list, project file first and report files after it,
							// as one set of attachments.
							createIntent( path );
						}
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}
						finally
						{
							working_layout.setVisibility( View.GONE );
						}
					}
				};
		aTask.execute( project_id, type );
	}
	
	/**
	 * Exports every project the adapter marks for export, each with its reports, and sends all
	 * resulting files in one chooser.
	 */
	public void exportProjects( ProjectsArrayAdapter adapter, Export type )
	{
		AsyncTask<Object, Integer, List<String>[]> aTask = new AsyncTask<Object, Integer, List<String>[]>()
				{
					
					private ProgressBar progress;
					
					@Override
					protected void onPreExecute()
					{
						progress = (ProgressBar) working_layout.findViewById( R.id.progressBar );
						working_layout.setVisibility( View.VISIBLE );
					}
					
					@Override
					@SuppressWarnings("unchecked")
					protected List<String>[] doInBackground( Object... params )
					{
						List<String>[] path = null;
						SQLiteDatabase db = new DbHelper( context ).getReadableDatabase();
						// perform a database operation
						try
						{
							int i = 0;
							// estimate total project bundle size
							List<Long> projects = ( (ProjectsArrayAdapter) params[0] ).getProjectsToExport();
							// One slot per project; if a project fails, the loop stops and the
							// later slots stay null, and createIntent skips null lists.
							path = new List[projects.size()];
							// Ten units per project plus the starting 2: for three projects the
							// max is 32 and the bar moves through 12, 22 and 32.
							progress.setMax( projects.size() * 10 + 2 );
							progress.setProgress( 2 );
							for ( Long project_id : projects )
							{
								// The same open database serves every project in the loop.
								path[i] = writeProject( db, project_id, (Export) params[1] );
								++i;
								publishProgress( i );
							}
						}
						catch ( Exception e )
						{
							e.printStackTrace();
							
						}
						finally
						{
							db.close();
						}
						return path;
					}
					
					@Override
					protected void onProgressUpdate( Integer... values )
					{
						progress.setProgress( values[0] * 10 + 2 );
					}
					
					@Override
					protected void onPostExecute( List<String>... path )
					{
						try
						{
							// give the user some time to see the finished progress
							Thread.sleep( 200 );
							// The array of lists reaches the varargs createIntent overload, which
							// flattens it into one attachment list.
							createIntent( path );
						}
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}
						finally
						{
							working_layout.setVisibility( View.GONE );
						}
					}
				};
		aTask.execute( adapter, type );
	}
	
	/**
	 * Exports every report the adapter marks for export, one file per report, and sends them all
	 * in one chooser.
	 */
	public void exportReports( ReportsAdapter<Long> adapter, Export type )
	{
		AsyncTask<Object, Integer, String[]> aTask = new AsyncTask<Object, Integer, String[]>()
				{
					
					private ProgressBar progress;
					
					@Override
					protected void onPreExecute()
					{
						progress = (ProgressBar) working_layout.findViewById( R.id.progressBar );
						working_layout.setVisibility( View.VISIBLE );
					}
					
					@Override
					protected String[] doInBackground( Object... params )
					{
						String[] path = null;
						SQLiteDatabase db = new DbHelper( context ).getReadableDatabase();
						// perform a database operation
						try
						{
							int i = 0;
							// estimate total project bundle size
							List<Long> reports = ( (ReportsAdapter<Long>) params[0] ).getReportsToExport();
							// Sized up front; a failure leaves the remaining slots null, and
							// createIntent skips null paths.
							path = new String[reports.size()];
							// Same scale as for projects: 10 units per report plus 2, so two
							// reports give a max of 22.
							progress.setMax( reports.size() * 10 + 2 );
							progress.setProgress( 2 );
							for ( Long report_id : reports )
							{
								// Each report finds its own project and writes into that project's
								// report folder.
								path[i] = writeReport( db, report_id, (Export) params[1] );
								++i;
								publishProgress( i );
							}
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
						finally
						{
							db.close();
						}
						return path;
					}
					
					@Override
					protected void onProgressUpdate( Integer... values )
					{
						progress.setProgress( values[0] * 10 + 2 );
					}
					
					@Override
					protected void onPostExecute( String... path )
					{
						try
						{
							// give the user some time to see the finished progress
							Thread.sleep( 200 );
							createIntent( path );
						}
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}
						finally
						{
							working_layout.setVisibility( View.GONE );
						}
					}
				};
		aTask.execute( adapter, type );
	}
	
	/**
	 * Exports a single report in the given format and opens the mail chooser with that one file.
	 */
	public void exportReport( long report_id, Export type )
	{
		AsyncTask<Object, Integer, String> aTask = new AsyncTask<Object, Integer, String>()
				{
					
					private ProgressBar progress;
					
					@Override
					protected void onPreExecute()
					{
						progress = (ProgressBar) working_layout.findViewById( R.id.progressBar );
						working_layout.setVisibility( View.VISIBLE );
					}
					
					@Override
					protected String doInBackground( Object... params )
					{
						String path = null;
						SQLiteDatabase db = new DbHelper( context ).getReadableDatabase();
						// perform a database operation
						try
						{
							int i = 0;
							// estimate total project bundle size
							progress.setMax( 12 );
							progress.setProgress( 2 );
							// params holds the report id and the export type, in the order passed
							// to execute below.
							path = writeReport( db, (Long) params[0], (Export) params[1] );
							++i;
							publishProgress( i );
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
						finally
						{
							db.close();
						}
						return path;
					}
					
					@Override
					protected void onProgressUpdate( Integer... values )
					{
						progress.setProgress( values[0] * 10 + 2 );
					}
					
					@Override
					protected void onPostExecute( String path )
					{
						try
						{
							// give the user some time to see the finished progress
							Thread.sleep( 200 );
							// A null path from a failed export is filtered out in createIntent, so
							// no chooser opens.
							createIntent( path );
						}
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}
						finally
						{
							working_layout.setVisibility( View.GONE );
						}
					}
				};
		aTask.execute( report_id, type );
	}
	
	/**
	 * Writes one report to a file under the report folder of its project and returns the file
	 * path; it reads the report date and project, then the project number, the report values and
	 * the enabled custom report options before choosing a writer.
	 */
	private String writeReport( SQLiteDatabase db, Long report_id, Export type )
			throws FileNotFoundException, DocumentException, BadElementException, MalformedURLException, IOException
	{
		String path = null;
		
		// Columns 0 to 3 are read directly without moving the cursor, so the cursor returned must
		// already be on the report's row: year, month, day, then the project id.
		Cursor cursor = DbHelper.getReportValues( db, report_id );
		int year = cursor.getInt( 0 );
		int month = cursor.getInt( 1 );
		int day = cursor.getInt( 2 );
		Long project_id = cursor.getLong( 3 );
		cursor.close();
		
		// Column 0 of the project row is the project name; it names both the storage folder and
		// the file.
		cursor = DbHelper.getProjectValues( db, project_id );
		String project_name = cursor.getString( 0 );
		cursor.close();
		
		String project_no = null;
		// Only the project number is taken from the project values here; the rest of that map is
		// not used for reports.
		Map<String, Object> values = loadProjectValues( db, project_id );
		if ( values.containsKey( "project_no" ) )
			project_no = (String) values.get( "project_no" );
		
		values = loadReportValues( db, report_id );
		// Stays open across either writer and is closed once after the switch.
		Cursor customFields = DbHelper.getEnabledCustomReportOptions( db );
		
		// The folder sits inside the project's storage folder; mkdirs has no effect when it
		// already exists.
		File dir = new File(
				BoschToolboxUtil.getExternalStorageDir( context, project_name ) + File.separator
						+ context.getString( R.string.report_folder ) );
		dir.mkdirs();
		
		switch ( type )
		{
			case TXT:
				// For project "Hall" and report 7 this gives Hall_report7_export.txt; the PDF case
				// differs only in the extension.
				path = dir.getAbsolutePath() + File.separator + project_name + "_report" + report_id + "_export.txt";
				FileOutputStream txtOutput = new FileOutputStream( path );
				// Uses the platform default charset; closing the BufferedWriter also closes the
				// file stream under it.
				BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( txtOutput ) );
				
				writeReportTxt( project_name, project_no, year, month, day, writer, values, customFields );
				
				writer.close();
				break;
			case PDF:
				path = dir.getAbsolutePath() + File.separator + project_name + "_report" + report_id + "_export.pdf";
				FileOutputStream pdfOutput = new FileOutputStream( path );
				
				writeReportPdf( project_name, project_no, year, month, day, pdfOutput, values, customFields );
				
				// The PDF writer closes its document, and the stream is then closed here.
				pdfOutput.close();
				
			default:
				break;
		}
		customFields.close();
		
		return path;
	}
	
	/**
	 * Writes the report as labelled lines in a fixed order: title, date, project name and number,
	 * category, time tracking, weather, note, then any custom fields; keys missing from the map
	 * print an empty value after the label.
	 */
	private void writeReportTxt( String project_name, String project_no, int year, int month, int day,
			BufferedWriter writer, Map<String, Object> values, Cursor customFields ) throws IOException
	{
		writeText( writer, context.getString( R.string.daily_report ) );
		newLines( writer, 2 );
		
		// month goes straight into Calendar.MONTH, which counts January as 0, so the stored month
		// must be on that zero-based scale; the other fields keep the current time of day.
		Calendar calendar = Calendar.getInstance();
		calendar.set( Calendar.YEAR, year );
		calendar.set( Calendar.MONTH, month );
		calendar.set( Calendar.DATE, day );
		
		writeText( writer, context.getString( R.string.date ) + ": "
				+ DbHelper.getActualDateText( calendar, "dd.MM.yyyy", context ) );
		writeText( writer, context.getString( R.string.project_name ) + ": " + project_name );
		writeText( writer, context.getString( R.string.project_no ) + ": " + ( ( project_no == null ) ? "" : project_no ) );
		writeText( writer,
				context.getString( R.string.category ) + ": "
						+ ( values.containsKey( "category" ) ? values.get( "category" ) : "" ) );
		
		newLines( writer, 1 );
		
		writeText( writer, context.getString( R.string.time_tracking ) );
		int[] time_values;
		// -1 marks a time that is not set; work time is only computed when all four parts are 0 or
		// more.
		int A_H = -1, A_M = -1, E_H = -1, E_M = -1;
		DateFormat df = null;
		Date d = null;
		if ( values.containsKey( "begin_tracking" ) )
		{
			time_values = (int[]) values.get( "begin_tracking" );
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
				A_H = time_values[0];
				A_M = time_values[1];
				// Builds text such as "7:5" for hour 7 and minute 5; when parsing, the number of
				// pattern letters is not enforced, so this reads as 07:05.
				d = sdf.parse( A_H + ":" + A_M );
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
			}
			
			// The display pattern follows the device's 24-hour setting: the same time prints as
			// 07:05 or as 7:05 am after lowercasing.
			if ( android.text.format.DateFormat.is24HourFormat( context ) )
				df = new SimpleDateFormat( "HH:mm" );
			else
				df = new SimpleDateFormat( "h:mm a" );
		}
		else
			d = null;
		writeText(
				writer,
				context.getString( R.string.begin ) + ": "
						+ ( ( d == null ) ? "" : df.format( d ).toLowerCase() ) );
		
		if ( values.containsKey( "end_tracking" ) )
		{
			time_values = (int[]) values.get( "end_tracking" );
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
				E_H = time_values[0];
				E_M = time_values[1];
				d = sdf.parse( E_H + ":" + E_M );
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
			}
			
			if ( android.text.format.DateFormat.is24HourFormat( context ) )
				df = new SimpleDateFormat( "HH:mm" );
			else
				df = new SimpleDateFormat( "h:mm a" );
		}
		else
			d = null;
		writeText(
				writer,
				context.getString( R.string.end ) + ": "
						+ ( ( d == null ) ? "" : df.format( d ).toLowerCase() ) );
		
		int work_hours = -1;
		int work_minutes = -1;
		// Work time is end minus begin, borrowing an hour when minutes go negative and adding 24
		// when hours do, so a shift past midnight still counts forward: begin 22:45 and end 06:30
		// give -16 h -15 min, then 45 min and -17 h, then 7 h, printed as 07:45.
		if ( !( A_H < 0 || A_M < 0 || E_H < 0 || E_M < 0 ) )
		{
			work_hours = E_H - A_H;
			work_minutes = E_M - A_M;
			if ( work_minutes < 0 )
			{
				work_minutes += 60;
				--work_hours;
			}
			if ( work_hours < 0 )
				work_hours += 24;
		}
		// The pattern ##00 pads each part to at least two digits, for example 7 to 07; the symbols
		// follow the locale chosen in the app preferences.
		DecimalFormat decFormat = new DecimalFormat( "##00",
				new DecimalFormatSymbols( LocaleDelegate.getPreferenceLocale( context ) ) );
		writeText( writer, context.getString( R.string.work_time )
				+ ":"
				+ " "
				+ ( work_hours < 0 ? "" : ( decFormat.format( work_hours ) ) + ":"
						+ ( decFormat.format( work_minutes ) ) + " " + context.getString( R.string.hours ) ) );
		
		newLines( writer, 1 );
		
		String weather = "";
		// Weather is built from up to three parts, each followed by a space when present: the
		// temperature with a fixed suffix character, the sun text, then the wind text.
		weather = weather.concat( values.containsKey( "temperature" ) ? String.valueOf( ( values.get( "temperature" ) ) )
				+ String.valueOf( (char) 0x00B0 ) + " " : "" );
		
		String sun_cond = null;
		if ( values.containsKey( "sun_cond" ) )
		{
			// Only the stored levels 100, 50 and 0 map to sunny, cloudy and rainy; any other value
			// leaves the sun text out.
			switch ( (Integer) values.get( "sun_cond" ) )
			{
				case 100:
					sun_cond = context.getString( R.string.sunny );
					break;
				case 50:
					sun_cond = context.getString( R.string.cloudy );
					break;
				case 0:
					sun_cond = context.getString( R.string.rainy );
					break;
			}
		}
		weather = weather.concat( ( sun_cond == null ) ? "" : sun_cond + " " );
		
		String wind_cond = null;
		if ( values.containsKey( "wind_cond" ) )
		{
			// Wind uses the reverse order: 0 is calm, 50 windy and 100 stormy; other values leave
			// the wind text out.
			switch ( (Integer) values.get( "wind_cond" ) )
			{
				case 0:
					wind_cond = context.getString( R.string.calm );
					break;
				case 50:
					wind_cond = context.getString( R.string.windy );
					break;
				case 100:
					wind_cond = context.getString( R.string.stormy );
					break;
			}
		}
		weather = weather.concat( ( wind_cond == null ) ? "" : wind_cond );
		writeText( writer, context.getString( R.string.weather ) + ": " + weather );
		
		String note = null;
		if ( values.containsKey( "note" ) )
			note = (String) values.get( "note" );
		writeText( writer, context.getString( R.string.note ) + ": " + ( note == null ? "" : note ) );
		
		// Custom options print in cursor order, and only those with a value in the map; the blank
		// line before them appears once the cursor has any row at all.
		if ( customFields.moveToFirst() )
		{
			newLines( writer, 1 );
			do
			{
				// Column 1 is the option name, which is also the map key, since String options are
				// stored under their own name.
				String optName = customFields.getString( 1 );
				if ( values.containsKey( optName ) )
				{
					writeText( writer, optName + ": " + (String) values.get( optName ) );
				}
			} while ( customFields.moveToNext() );
		}
	}
	
	/**
	 * Builds the report PDF as one three-column table of borderless cells, with nested tables for
	 * label and value pairs, photos and custom fields; the table is added to the document only at
	 * the end, after every row is built.
	 */
	private void writeReportPdf( String project_name, String project_no, int year, int month, int day,
			FileOutputStream output, Map<String, Object> values, Cursor customFields ) throws DocumentException,
			IOException
	{
		// A4 with margins of 36 points left, right and bottom and 54 points top.
		Document document = new Document( PageSize.A4, 36, 36, 54, 36 );
		PdfWriter.getInstance( document, output );
		
		// Footer logo
		Bitmap logoBitmap = BitmapFactory.decodeResource( context.getResources(),
				R.drawable.export_footer );
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The drawable is decoded and re-encoded as PNG so that iText's Image can be built from
		// plain bytes.
		logoBitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
		byte[] byteArray = stream.toByteArray();
		
		Image watermark = Image.getInstance( byteArray );
		watermark.setAlignment( Image.MIDDLE );
		// Scales the logo to 100 points wide: a 400 px wide image gets 100 / 400 * 100 = 25
		// percent.
		watermark.scalePercent( 100f / watermark.getWidth() * 100 );
		
		// Places the logo right after the text, 5 points to the right and 8 points lower.
		Chunk powered_by = new Chunk( watermark, 5, -8 );
		Phrase phrase = new CustomFontPhrase( context.getString( R.string.powered_by ) );
		phrase.add( powered_by );
		
		// false turns off the page number in the footer.
		HeaderFooter footer = new HeaderFooter( phrase, false );
		footer.setAlignment( Paragraph.ALIGN_RIGHT );
		footer.setBorder( Rectangle.NO_BORDER );
		document.setFooter( footer );
		
		// The footer is set before open so it is in place from the first page.
		document.open();
		// Metadata
		document.addTitle( context.getString( R.string.daily_report ) );
		
		// All rows span the full page width; most cells span all 3 columns.
		PdfPTable table = new PdfPTable( 3 );
		table.setWidthPercentage( 100 );
		
		PdfPCell cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.daily_report ), titleFont ) );
		cell.setBorder( Rectangle.NO_BORDER );
		cell.setColspan( 3 );
		// A fixed 60-point row leaves space under the title before the detail rows.
		cell.setFixedHeight( 60 );
		table.addCell( cell );
		
		Calendar calendar = Calendar.getInstance();
		calendar.set( Calendar.YEAR, year );
		calendar.set( Calendar.MONTH, month );
		calendar.set( Calendar.DATE, day );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.date )
				+ ": " + DbHelper.getActualDateText( calendar, "dd.MM.yyyy", context ), boldFont ) );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.project_name )
				+ ": " + project_name, boldFont ) );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.project_no )
				+ ": " + ( ( project_no == null ) ? "" : project_no ), boldFont ) );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.category )
				+ ": " + ( values.containsKey( "category" ) ? values.get( "category" ) : "" ), boldFont ) );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		// Two spacer rows separate the header block from the time section.
		addEmptyLine( table, 3, 2 );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.time_tracking ), boldFont ) );
		// Overrides the default no-border setting to draw rules above and below the section
		// heading.
		cell.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
		cell.setBorderWidth( 1.5f );
		cell.setPaddingBottom( 5 );
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		int[] time_values;
		int A_H = -1, A_M = -1, E_H = -1, E_M = -1;
		DateFormat df = null;
		Date d = null;
		if ( values.containsKey( "begin_tracking" ) )
		{
			time_values = (int[]) values.get( "begin_tracking" );
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
				A_H = time_values[0];
				A_M = time_values[1];
				d = sdf.parse( A_H + ":" + A_M );
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
			}
			
			if ( android.text.format.DateFormat.is24HourFormat( context ) )
				df = new SimpleDateFormat( "HH:mm" );
			else
				df = new SimpleDateFormat( "h:mm a" );
		}
		else
			d = null;
		// Five columns give the label one fifth of the width and the value four fifths; begin, end
		// and work time share this one nested table.
		PdfPTable begin_table = new PdfPTable( 5 );
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.begin ) + ": " ) );
		cell.setColspan( 1 );
		begin_table.addCell( cell );
		cell = new NoBorderPdfPCell( new CustomFontPhrase( ( ( d == null ) ? "" : df.format( d ).toLowerCase() ) ) );
		cell.setColspan( 4 );
		begin_table.addCell( cell );
		
		if ( values.containsKey( "end_tracking" ) )
		{
			time_values = (int[]) values.get( "end_tracking" );
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
				E_H = time_values[0];
				E_M = time_values[1];
				d = sdf.parse( E_H + ":" + E_M );
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
			}
			
			if ( android.text.format.DateFormat.is24HourFormat( context ) )
				df = new SimpleDateFormat( "HH:mm" );
			else
				df = new SimpleDateFormat( "h:mm a" );
		}
		else
			d = null;
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.end ) + ": " ) );
		cell.setColspan( 1 );
		begin_table.addCell( cell );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( ( ( d == null ) ? "" : df.format( d ).toLowerCase() ) ) );
		cell.setColspan( 4 );
		begin_table.addCell( cell );
		
		int work_hours = -1;
		int work_minutes = -1;
		// Same work-time rule as in the text report: 22:45 to 06:30 gives 07:45.
		if ( !( A_H < 0 || A_M < 0 || E_H < 0 || E_M < 0 ) )
		{
			work_hours = E_H - A_H;
			work_minutes = E_M - A_M;
			if ( work_minutes < 0 )
			{
				work_minutes += 60;
				--work_hours;
			}
			if ( work_hours < 0 )
				work_hours += 24;
		}
		DecimalFormat decFormat = new DecimalFormat( "##00",
				new DecimalFormatSymbols( LocaleDelegate.getPreferenceLocale( context ) ) );
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.work_time )
				+ ": " ) );
		cell.setColspan( 1 );
		cell.setPaddingBottom( 5 );
		begin_table.addCell( cell );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( ( work_hours < 0 ? "" : ( decFormat.format( work_hours ) )
				+ ":"
				+ ( decFormat.format( work_minutes ) ) + " " + context.getString( R.string.hours ) ) ) );
		cell.setColspan( 4 );
		cell.setPaddingBottom( 5 );
		begin_table.addCell( cell );
		// Wrapping the nested table in a cell spanning 3 lets it fill a whole row of the main
		// table.
		cell = new NoBorderPdfPCell( begin_table );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		// Label and value cells here both carry top and bottom rules, so the weather row is framed
		// as one line.
		PdfPTable weather_table = new PdfPTable( 5 );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.weather )
				+ ":" ) );
		cell.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
		cell.setBorderWidth( 1.5f );
		cell.setPaddingBottom( 5 );
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cell.setColspan( 1 );
		weather_table.addCell( cell );
		
		String weather = "";
		weather = weather.concat( values.containsKey( "temperature" ) ? ( (Integer) values.get( "temperature" ) )
				+ String.valueOf( (char) 0x00B0 ) + " " : "" );
		
		String sun_cond = null;
		if ( values.containsKey( "sun_cond" ) )
		{
			switch ( (Integer) values.get( "sun_cond" ) )
			{
				case 100:
					sun_cond = context.getString( R.string.sunny );
					break;
				case 50:
					sun_cond = context.getString( R.string.cloudy );
					break;
				case 0:
					sun_cond = context.getString( R.string.rainy );
					break;
			}
		}
		weather = weather.concat( ( sun_cond == null ) ? "" : sun_cond + " " );
		
		String wind_cond = null;
		if ( values.containsKey( "wind_cond" ) )
		{
			switch ( (Integer) values.get( "wind_cond" ) )
			{
				case 0:
					wind_cond = context.getString( R.string.calm );
					break;
				case 50:
					wind_cond = context.getString( R.string.windy );
					break;
				case 100:
					wind_cond = context.getString( R.string.stormy );
					break;
			}
		}
		weather = weather.concat( ( wind_cond == null ) ? "" : wind_cond );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( weather ) );
		cell.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
		cell.setBorderWidth( 1.5f );
		cell.setPaddingBottom( 5 );
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cell.setColspan( 4 );
		weather_table.addCell( cell );
		cell = new NoBorderPdfPCell( weather_table );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		// The note uses the same one-fifth label and four-fifths value split as the time rows.
		PdfPTable note_table = new PdfPTable( 5 );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.note )
				+ ": " ) );
		cell.setColspan( 1 );
		note_table.addCell( cell );
		
		String note = null;
		if ( values.containsKey( "note" ) )
			note = (String) values.get( "note" );
		cell = new NoBorderPdfPCell( new CustomFontPhrase( ( note == null ? "" : note ) ) );
		cell.setColspan( 4 );
		note_table.addCell( cell );
		cell = new NoBorderPdfPCell( note_table );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		addEmptyLine( table, 3, 1 );
		
		// Each plain photo gets its own two-column table: image on the left, name and recording
		// date stacked on the right.
		if ( values.containsKey( "photos" ) )
		{
			List<String> photos = (List<String>) values.get( "photos" );
			for ( String photo : photos )
			{
				// Built fresh for each photo so the rowspan of one image does not carry into the
				// next.
				PdfPTable photo_table = new PdfPTable( 2 );
				String name = ImageHelper.getImageNameNoExtensionFromImagePath( photo );
				
				// recording date from the EXIF data
				ExifInterface exifInterface = new ExifInterface( photo );
				String date = exifInterface.getAttribute( ExifInterface.TAG_DATETIME );
				
				// scale the image to a width of 200 points
				Image image = Image.getInstance( photo );
				// Scales the image to 200 points wide: a 1000 px wide photo gets 200 / 1000 * 100
				// = 20 percent.
				image.scalePercent( 200f / image.getWidth() * 100 );
				
				cell = new NoBorderPdfPCell( image, true );
				cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
				cell.setPaddingRight( 10 );
				// Spanning two rows puts the name and date cells next to the image in the right
				// column.
				cell.setRowspan( 2 );
				cell.setColspan( 1 );
				photo_table.addCell( cell );
				
				cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.name )
						+ " " + name ) );
				cell.setColspan( 1 );
				photo_table.addCell( cell );
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.recorded ) + " " + date ) );
				cell.setColspan( 1 );
				photo_table.addCell( cell );
				
				// A spacer row comes before every photo, not just the first.
				addEmptyLine( table, 3, 1 );
				cell = new NoBorderPdfPCell( photo_table );
				cell.setColspan( 3 );
				table.addCell( cell );
			}
		}
		// The measuring photo is shown together with the texts from its JSON file; the image
		// itself is the measured file, while name and date come from the matching original image.
		if ( values.containsKey( "measuring_photo" ) ) {
			PdfPTable photo_table = new PdfPTable( 2 );
			final String measuringImagePath = (String) values.get( "measuring_photo" );
			// Both paths come from swapping the measured suffix in the stored path for the JPG or
			// JSON suffix, so all three files must sit side by side with the same base name.
			final String originalImagePath = measuringImagePath.replace( ImageHelper.SUFFIX_MEASURED, ImageHelper.SUFFIX_JPG );
			final String jsonPath = measuringImagePath.replace( ImageHelper.SUFFIX_MEASURED, ImageHelper.SUFFIX_JSON );
			
			
			List<String> notes = new ArrayList<String>();
			try{
				File file = new File(jsonPath);
				// read the JSON file into a string
				FileInputStream is = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] data = new byte[4096];
				int size = 0;

				while ((size = is.read(data)) != -1) {
					bos.write(data, 0, size);
				}
				is.close();
				bos.close();
				JSONObject json = new JSONObject(bos.toString());
				// The JSON must have a "texts" array whose entries each hold a "text" string; the
				// texts keep their array order.
				final JSONArray texts = json.getJSONArray("texts");
				for (int i = 0; i < texts.length(); i++) {
					final JSONObject text = (JSONObject) texts.get(i);
					notes.add(text.getString("text"));
				}
			}catch(JSONException je){
				je.printStackTrace();
			}

			String name = ImageHelper.getImageNameNoExtensionFromImagePath( originalImagePath );
			
			// recording date from the EXIF data of the original image
			ExifInterface exifInterface = new ExifInterface( originalImagePath );
			String date = exifInterface.getAttribute( ExifInterface.TAG_DATETIME );
			
			// scale the image to a width of 200 points
			Image image = Image.getInstance( measuringImagePath );
			image.scalePercent( 200f / image.getWidth() * 100 );
			
			cell = new NoBorderPdfPCell( image, true );
			cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
			cell.setPaddingRight( 10 );
			// The right column holds 4 fixed rows (name, date, spacer, pins heading) plus two per
			// note (label and text), so 3 notes give a rowspan of 10.
			cell.setRowspan( 2 * notes.size() + 4 );
			cell.setColspan( 1 );
			photo_table.addCell( cell );
			
			cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.name )
					+ " " + name ) );
			cell.setColspan( 1 );
			photo_table.addCell( cell );
			cell = new NoBorderPdfPCell(
					new CustomFontPhrase( context.getString( R.string.recorded ) + " " + date ) );
			cell.setColspan( 1 );
			photo_table.addCell( cell );
			
			// A one-column spacer fills only the right column, next to the image.
			addEmptyLine( photo_table, 1, 1 );
			cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.pins )
					+ ":", boldFont ) );
			cell.setPaddingBottom( 5 );
			photo_table.addCell( cell );
			
			// Notes are numbered from 1 in JSON order.
			for ( int note_count = 0; note_count < notes.size(); ++note_count )
			{
				cell = new NoBorderPdfPCell( new CustomFontPhrase( Integer.toString( note_count + 1 ) + ". "
						+ context.getString( R.string.note ), boldFont ) );
				photo_table.addCell( cell );
				cell = new NoBorderPdfPCell( new CustomFontPhrase( notes.get( note_count ) ) );
				photo_table.addCell( cell );
			}
			
			addEmptyLine( table, 3, 1 );
			cell = new NoBorderPdfPCell( photo_table );
			cell.setColspan( 3 );
			table.addCell( cell );
		}
		// The nested table and its spacer are added once the cursor has any row, even if none of
		// the options has a value.
		if ( customFields.moveToFirst() )
		{
			PdfPTable custom_table = new PdfPTable( 5 );
			do
			{
				String optName = customFields.getString( 1 );
				if ( values.containsKey( optName ) )
				{
					cell = new NoBorderPdfPCell( new CustomFontPhrase( optName + ": " ) );
					cell.setColspan( 1 );
					custom_table.addCell( cell );
					cell = new NoBorderPdfPCell( new CustomFontPhrase( (String) values.get( optName ) ) );
					cell.setColspan( 4 );
					custom_table.addCell( cell );
				}
			} while ( customFields.moveToNext() );
			addEmptyLine( table, 3, 1 );
			
			cell = new NoBorderPdfPCell( custom_table );
			cell.setColspan( 3 );
			table.addCell( cell );
		}
		
		// The whole report is one table, added in a single step; closing the document finishes the
		// PDF.
		document.add( table );
		document.close();
	}
	
	/**
	 * Writes the project file, then one file per report of the project, and returns all paths with
	 * the project file first; any failure propagates to the caller.
	 */
	private List<String> writeProject( SQLiteDatabase db, Long project_id, Export type ) throws IOException,
			DocumentException
	{
		// Column 0 is the project name and column 1 an optional picture path; only the PDF export
		// uses the picture.
		Cursor cursor = DbHelper.getProjectValues( db, project_id );
		String name = cursor.getString( 0 );
		String path_pic = null;
		if ( !cursor.isNull( 1 ) )
			path_pic = cursor.getString( 1 );
		cursor.close();
		
		Map<String, Object> values = loadProjectValues( db, project_id );
		
		List<String> categories = null;
		// Category ids from the map are turned into names here, so both writers get ready-made
		// text.
		if ( values.containsKey( "categories" ) )
			categories = DbHelper.getCategoryNames(
					db,
					context,
					((List<Integer>) values.get( "categories" )).toArray( new Integer[] {} ) );
		
		// Project custom options, unlike the report options read in writeReport.
		Cursor customFields = DbHelper.getEnabledCustomOptions( db );
		
		String path = null;
		// Project files go straight into the project's storage folder; report files go into its
		// report subfolder.
		File dir = new File( BoschToolboxUtil.getExternalStorageDir( context, name ) );
		dir.mkdirs();
		switch ( type )
		{
			case TXT:
				path = dir.getAbsolutePath() + File.separator + name + "_export.txt";
				FileOutputStream txtOutput = new FileOutputStream( path );
				BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( txtOutput ) );
				
				writeProjectTxt( name, writer, values, categories, customFields );
				
				writer.close();
				break;
			case PDF:
				path = dir.getAbsolutePath() + File.separator + name + "_export.pdf";
				FileOutputStream pdfOutput = new FileOutputStream( path );
				
				writeProjectPdf( name, path_pic, pdfOutput, values, categories, customFields );
				
				pdfOutput.close();
				
			default:
				break;
		}
		customFields.close();
		// The project path comes first; for a type with no case above it stays null and is still
		// added.
		List<String> res = new ArrayList<String>();
		res.add( path );
		
		// Each report is written through writeReport with the same type and database.
		List<Long> reports = DbHelper.getReports( db, project_id );
		for ( Long report_id : reports )
		{
			res.add( writeReport( db, report_id, type ) );
		}
		
		return res;
	}
	
	/**
	 * Writes the project as labelled lines: name, categories, number, abbreviation, address,
	 * costs, short info, participants and custom fields, with blank lines between groups.
	 */
	private void writeProjectTxt( String name,
			BufferedWriter writer, Map<String, Object> values, List<String> categories, Cursor customFields )
			throws IOException
	{
		writeText( writer, context.getString( R.string.project_report ) );
		newLines( writer, 2 );
		writeText( writer, context.getString( R.string.project_name ) + ": " + name );
		// Joins the names with ", ": Roof and Floor give "Roof, Floor"; no categories give an
		// empty value.
		String category = null;
		if ( categories != null )
			for ( String cat : categories )
			{
				if ( category == null )
					category = cat;
				else
					category = category.concat( ", " + cat );
			}
		writeText( writer, context.getString( R.string.category ) + ": "
				+ ( ( category == null ) ? "" : category ) );
		
		String project_no = null;
		if ( values.containsKey( "project_no" ) )
			project_no = (String) values.get( "project_no" );
		writeText( writer, context.getString( R.string.project_no ) + ": "
				+ ( ( project_no == null ) ? "" : project_no ) );
		
		String abbreviation = null;
		if ( values.containsKey( "abbreviation" ) )
			abbreviation = (String) values.get( "abbreviation" );
		writeText( writer, context.getString( R.string.abbreviation ) + ": "
				+ ( ( abbreviation == null ) ? "" : abbreviation ) );
		
		newLines( writer, 1 );
		
		Address address = null;
		if ( values.containsKey( "address" ) )
			address = (Address) values.get( "address" );
		
		// Street comes from the thoroughfare and the house number from the feature name; each
		// missing part prints empty.
		writeText( writer, context.getString( R.string.street ) + ": " + ( ( address == null || address.getThoroughfare() == null ) ? ""
						: address.getThoroughfare() ) );
		writeText( writer, context.getString( R.string.house_number ) + ": "
				+ ( ( address == null || address.getFeatureName() == null ) ? "" : address.getFeatureName() ) );
		writeText( writer, context.getString( R.string.city ) + ": " + ( ( address == null || address.getLocality() == null ) ? "" : address.getLocality() ) );
		writeText( writer, context.getString( R.string.postal_code ) + ": "
				+ ( ( address == null || address.getPostalCode() == null ) ? "" : address.getPostalCode() ) );
		
		newLines( writer, 1 );
		
		String costs = null;
		if ( values.containsKey( "costs" ) )
			costs = (String) values.get( "costs" );
		writeText( writer, context.getString( R.string.total_costs ) + ": "
				+ ( ( costs == null ) ? "" : costs ) );
		
		String short_info = null;
		if ( values.containsKey( "short_info" ) )
			short_info = (String) values.get( "short_info" );
		
		writeText( writer, context.getString( R.string.short_info ) + ": " );
		writeText( writer, ( ( short_info == null ) ? "" : short_info ) );
		
		newLines( writer, 1 );
		
		writeText( writer, context.getString( R.string.participants ) + ":" );
		
		if ( values.containsKey( "participants" ) )
		{
			List<Person> list = (List<Person>) values.get( "participants" );
			
			for ( Person p : list )
			{
				newLines( writer, 1 );
				writeText( writer, context.getString( R.string.name ) + " "
						+ ( ( p.getFullName() == null ) ? "" : p.getFullName() ) );
				// Newlines in the parsed address become spaces so each participant field stays on
				// one line.
				writeText( writer, context.getString( R.string.address ) + ": "
						+ ( (String) ProjectDetails.parseAddress( p.getAddress() ) ).replace( "\n", " " ) );
				
				writeText( writer, context.getString( R.string.phone_abbr ) + ": "
						+ ( ( p.getPhoneAsString() == null ) ? "" : p.getPhoneAsString() ) );
				
				writeText( writer, context.getString( R.string.email ) + ": "
						+ ( ( p.getEmailAsString() == null ) ? "" : p.getEmailAsString() ) );
				
				writeText( writer, context.getString( R.string.fax ) + ": "
						+ ( ( p.getFaxAsString() == null ) ? "" : p.getFaxAsString() ) );
				
				writeText( writer, context.getString( R.string.note ) + ": "
						+ ( ( p.getNote() == null ) ? "" : p.getNote() ) );
			}
		}
		// Same rule as in the report text: only enabled custom options with a value, in cursor
		// order.
		if ( customFields.moveToFirst() )
		{
			newLines( writer, 1 );
			do
			{
				String optName = customFields.getString( 1 );
				if ( values.containsKey( optName ) )
				{
					writeText( writer, optName + ": " + (String) values.get( optName ) );
				}
			} while ( customFields.moveToNext() );
		}
	}
	
	/**
	 * Every text line goes through here, so each call ends with the platform line separator.
	 */
	private void writeText( BufferedWriter writer, String msg ) throws IOException
	{
		writer.write( msg );
		writer.newLine();
	}
	
	/**
	 * Writes only line breaks; a count of 0 or less writes nothing.
	 */
	private void newLines( BufferedWriter writer, int lines ) throws IOException
	{
		for ( int i = 0; i < lines; ++i )
			writer.newLine();
	}
	
	/**
	 * Builds the project PDF: a header row with the details block in two columns and the project
	 * picture in the third, then the participants, then custom fields, all in one three-column
	 * table.
	 */
	private void writeProjectPdf( String name, String path_pic, FileOutputStream output, Map<String, Object> values,
			List<String> categories, Cursor customFields ) throws DocumentException, IOException
	{
		// Creating a new document
		Document document = new Document( PageSize.A4, 36, 36, 54, 36 );
		PdfWriter.getInstance( document, output );
		
		// Footer logo
		Bitmap logoBitmap = BitmapFactory.decodeResource( context.getResources(),
				R.drawable.export_footer );
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		logoBitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
		byte[] byteArray = stream.toByteArray();
		
		Image watermark = Image.getInstance( byteArray );
		watermark.setAlignment( Image.MIDDLE );
		watermark.scalePercent( 100f / watermark.getWidth() * 100 );
		
		Chunk powered_by = new Chunk( watermark, 5, -8 );
		Phrase phrase = new CustomFontPhrase( context.getString( R.string.powered_by ) );
		phrase.add( powered_by );
		
		HeaderFooter footer = new HeaderFooter( phrase, false );
		footer.setAlignment( Paragraph.ALIGN_RIGHT );
		footer.setBorder( Rectangle.NO_BORDER );
		document.setFooter( footer );
		
		document.open();
		// Metadata
		document.addTitle( name );
		
		// The picture is scaled to 200 points wide like report photos; without one the image
		// column gets an empty cell.
		Image image;
		if ( path_pic != null )
		{
			image = Image.getInstance( path_pic );
			image.scalePercent( 200f / image.getWidth() * 100 );
		}
		else
		{
			image = null;
		}
		
		PdfPTable table = new PdfPTable( 3 );
		table.setWidthPercentage( 100 );
		
		PdfPCell cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.project_report ), titleFont ) );
		cell.setBorder( Rectangle.NO_BORDER );
		cell.setColspan( 3 );
		cell.setFixedHeight( 60 );
		table.addCell( cell );
		
		// Two columns let street and house number, and city and postal code, sit side by side,
		// while the other rows span both.
		PdfPTable name_table = new PdfPTable( 2 );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.project_name )
				+ ": " + name, boldFont ) );
		cell.setColspan( 2 );
		name_table.addCell( cell );
		
		String category = null;
		if ( categories != null )
			for ( String cat : categories )
			{
				if ( category == null )
					category = cat;
				else
					category = category.concat( ", " + cat );
			}
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.category ) + ": "
						+ ( ( category == null ) ? "" : category ) ) );
		cell.setColspan( 2 );
		name_table.addCell( cell );
		
		String project_no = null;
		if ( values.containsKey( "project_no" ) )
			project_no = (String) values.get( "project_no" );
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.project_no ) + ": "
						+ ( ( project_no == null ) ? "" : project_no ) ) );
		cell.setColspan( 2 );
		name_table.addCell( cell );
		
		String abbreviation = null;
		if ( values.containsKey( "abbreviation" ) )
			abbreviation = (String) values.get( "abbreviation" );
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.abbreviation ) + ": "
						+ ( ( abbreviation == null ) ? "" : abbreviation ) ) );
		cell.setColspan( 2 );
		name_table.addCell( cell );
		
		Address address = null;
		if ( values.containsKey( "address" ) )
			address = (Address) values.get( "address" );
		
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.street ) + ": "
						+ ( ( address == null || address.getThoroughfare() == null ) ? "" : address.getThoroughfare() ) ) );
		cell.setColspan( 1 );
		name_table.addCell( cell );
		
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.house_number ) + ": "
						+ ( ( address == null || address.getFeatureName() == null ) ? "" : address.getFeatureName() ) ) );
		cell.setColspan( 1 );
		name_table.addCell( cell );
		
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.city ) + ": "
						+ ( ( address == null || address.getLocality() == null ) ? "" : address.getLocality() ) ) );
		cell.setColspan( 1 );
		name_table.addCell( cell );
		
		cell = new NoBorderPdfPCell(
				new CustomFontPhrase( context.getString( R.string.postal_code ) + ": "
						+ ( ( address == null || address.getPostalCode() == null ) ? "" : address.getPostalCode() ) ) );
		cell.setColspan( 1 );
		name_table.addCell( cell );
		
		String costs = null;
		if ( values.containsKey( "costs" ) )
			costs = (String) values.get( "costs" );
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.total_costs )
				+ ": " + ( ( costs == null ) ? "" : costs ), boldFont ) );
		cell.setColspan( 2 );
		cell.setVerticalAlignment( Element.ALIGN_BOTTOM );
		// A fixed 30-point row with bottom alignment leaves a gap above the costs line.
		cell.setFixedHeight( 30 );
		name_table.addCell( cell );
		
		String short_info = null;
		if ( values.containsKey( "short_info" ) )
			short_info = (String) values.get( "short_info" );
		
		// Short info uses the one-fifth label and four-fifths value split, nested inside the
		// details table.
		PdfPTable info_table = new PdfPTable( 5 );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.short_info )
				+ ": " ) );
		cell.setColspan( 1 );
		info_table.addCell( cell );
		cell = new NoBorderPdfPCell( new CustomFontPhrase( ( ( short_info == null ) ? "" : short_info ) ) );
		cell.setColspan( 4 );
		info_table.addCell( cell );
		cell = new NoBorderPdfPCell( info_table );
		
		cell.setColspan( 2 );
		name_table.addCell( cell );
		
		// The details take 2 of the 3 columns so the picture fits in the third.
		cell = new NoBorderPdfPCell( name_table );
		cell.setColspan( 2 );
		table.addCell( cell );
		
		if ( image != null )
		{
			cell = new NoBorderPdfPCell( image, true );
			cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
			cell.setColspan( 1 );
		}
		else
		{
			// An empty cell keeps the header row at three columns when there is no picture.
			cell = new NoBorderPdfPCell();
			cell.setColspan( 1 );
		}
		
		table.addCell( cell );
		
		addEmptyLine( table, 3, 2 );
		
		cell = new NoBorderPdfPCell( new CustomFontPhrase( context.getString( R.string.participants ),
				boldFont ) );
		cell.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
		cell.setBorderWidth( 1.5f );
		cell.setPaddingBottom( 5 );
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cell.setColspan( 3 );
		table.addCell( cell );
		
		if ( values.containsKey( "participants" ) )
		{
			List<Person> list = (List<Person>) values.get( "participants" );
			// Each participant takes six label and value rows, label in 1 column and value in 2.
			for ( int i = 0; i < list.size(); ++i )
			{
				Person p = list.get( i );
				
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.name ), boldFont ) );
				cell.setColspan( 1 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell( new CustomFontPhrase( p.getFullName(), boldFont ) );
				cell.setColspan( 2 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.address ) + ":" ) );
				cell.setColspan( 1 );
				table.addCell( cell );
				
				// Unlike the text export, the address keeps its line breaks inside the cell.
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( ProjectDetails.parseAddress( p.getAddress() ).toString() ) );
				cell.setColspan( 2 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.phone_abbr ) + ":" ) );
				cell.setColspan( 1 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell( new CustomFontPhrase( p.getPhoneAsString() ) );
				cell.setColspan( 2 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.email ) + ":" ) );
				cell.setColspan( 1 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell( new CustomFontPhrase( p.getEmailAsString() ) );
				cell.setColspan( 2 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.fax ) + ":" ) );
				cell.setColspan( 1 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell( new CustomFontPhrase( p.getFaxAsString() ) );
				cell.setColspan( 2 );
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell(
						new CustomFontPhrase( context.getString( R.string.note ) + ":" ) );
				cell.setColspan( 1 );
				cell.setPaddingBottom( 5 );
				// A bottom rule under the note row separates one participant from the next; it is
				// skipped after the last, so 3 participants get rules under the first two only.
				if ( ( i + 1 ) < list.size() )
				{
					cell.setBorder( Rectangle.BOTTOM );
					cell.setBorderWidth( 1.5f );
				}
				table.addCell( cell );
				
				cell = new NoBorderPdfPCell( new CustomFontPhrase( p.getNote() ) );
				cell.setColspan( 2 );
				cell.setPaddingBottom( 5 );
				if ( ( i + 1 ) < list.size() )
				{
					cell.setBorder( Rectangle.BOTTOM );
					cell.setBorderWidth( 1.5f );
				}
				table.addCell( cell );
			}
		}
		// Custom options go into one nested table after a spacer row, as in the report PDF.
		if ( customFields.moveToFirst() )
		{
			addEmptyLine( table, 3, 1 );
			
			PdfPTable custom_table = new PdfPTable( 5 );
			do
			{
				String optName = customFields.getString( 1 );
				if ( values.containsKey( optName ) )
				{
					cell = new NoBorderPdfPCell( new CustomFontPhrase( optName + ": " ) );
					cell.setColspan( 1 );
					custom_table.addCell( cell );
					
					cell = new NoBorderPdfPCell( new CustomFontPhrase( (String) values.get( optName ) ) );
					cell.setColspan( 4 );
					custom_table.addCell( cell );
				}
			} while ( customFields.moveToNext() );
			
			cell = new NoBorderPdfPCell( custom_table );
			cell.setColspan( 3 );
			table.addCell( cell );
		}
		
		document.add( table );
		
		document.close();
	}
	
	/**
	 * Phrase with the exported font; being an inner class, it reads the font fields of this
	 * exporter.
	 */
	private class CustomFontPhrase extends Phrase
	{
		public CustomFontPhrase( String string, Font font )
		{
			super( string, font );
		}
		
		public CustomFontPhrase( String string )
		{
			// Plain text uses the regular 12-point font.
			super( string, regularFont );
		}
	}
	
	/**
	 * Builds the project map in two passes: first the stored value for each option id, then, for
	 * each enabled option with a value, an entry under a fixed key or under the option's own name.
	 */
	private Map<String, Object> loadProjectValues( SQLiteDatabase db, long project_id )
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		Cursor cursor = DbHelper.loadProjectValues( db, project_id );
		SparseArray<Object> values = new SparseArray<Object>();
		if ( cursor.moveToFirst() )
		{
			do
			{
				// Column 2 text wins, then the column 1 integer, then the column 3 integer; the
				// value is kept under the option id from column 0.
				Object value = cursor.isNull( 2 ) ? cursor.isNull( 1 ) ? cursor.getInt( 3 ) : cursor.getInt( 1 ) : cursor
						.getString( 2 );
				values.put( cursor.getInt( 0 ), value );
			} while ( cursor.moveToNext() );
		}
		cursor.close();
		
		cursor = DbHelper.getEnabledOptions( db );
		int id;
		String name;
		int address_id;
		Address address;
		if ( cursor.moveToFirst() )
		{
			do
			{
				id = cursor.getInt( 0 );
				name = cursor.getString( 1 );
				// Column 2 holds the option type's ordinal as text, turned back into the enum by
				// index; a number outside the enum throws.
				DbHelper.OptionType option_type = DbHelper.OptionType.values()[Integer.parseInt( cursor.getString( 2 ) )];
				
				if ( values.indexOfKey( id ) >= 0 )
					switch ( option_type )
					{
						// The stored integer is an address id, so the option's value must be
						// stored as a number, not text.
						case Address:
							address_id = (Integer) values.get( id );
							address = DbHelper.loadAddress( db, context, address_id );
							
							res.put( "address", address );
							break;
						case Category:
							// Categories are loaded by project id; the stored option value only
							// shows that the option is set.
							List<Integer> categories = DbHelper.loadCategories( db, project_id );
							res.put( "categories", categories );
							break;
						case Money:
							// The stored text is parsed as a double and formatted as currency for
							// the preference locale: "1234.5" in a US locale gives $1,234.50.
							NumberFormat format = NumberFormat.getCurrencyInstance( LocaleDelegate.getPreferenceLocale( context ) );
							res.put( "costs", format.format( Double.parseDouble( (String) values.get( id ) ) ) );
							break;
						case Participants:
							List<Person> persons = DbHelper.loadParticipants( db, context,
									(Integer) values.get( id ) );
							res.put( "participants", persons );
							break;
						// Plain text options land under their own names, so keys read later such
						// as project_no, abbreviation and short_info can only come from options
						// with those names.
						case String:
							res.put( name, values.get( id ) );
							break;
						default:
							break;
					}
			} while ( cursor.moveToNext() );
		}
		cursor.close();
		return res;
	}
	
	/**
	 * Builds the report map the same way: stored values by option id first, then enabled report
	 * options turned into fixed keys or the option's own name.
	 */
	private Map<String, Object> loadReportValues( SQLiteDatabase db, long report_id )
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		List<Integer> categories = DbHelper.loadReportCategories( db, report_id );
		List<String> category_names = DbHelper.getReportCategoryNames( db, context,
				categories.toArray( new Integer[categories.size()] ) );
		// Only the first category name is kept, so the report must have at least one category.
		res.put( "category", category_names.get( 0 ) );
		
		Cursor cursor = DbHelper.loadReportValues( db, report_id );
		SparseArray<Object> values = new SparseArray<Object>();
		if ( cursor.moveToFirst() )
		{
			do
			{
				Object value;
				// The shape of the value depends on which columns are set: text, a pair of times,
				// a triple of weather values, or else the column 7 integer.
				if ( !cursor.isNull( 1 ) )
					value = cursor.getString( 1 );
				else if ( !cursor.isNull( 2 ) && !cursor.isNull( 3 ) )
					value = new long[] { cursor.getLong( 2 ), cursor.getLong( 3 ) };
				else if ( !cursor.isNull( 4 ) && !cursor.isNull( 5 ) && !cursor.isNull( 6 ) )
					value = new int[] { cursor.getInt( 4 ), cursor.getInt( 5 ), cursor.getInt( 6 ) };
				else
					value = cursor.getInt( 7 );
				values.put( cursor.getInt( 0 ), value );
			} while ( cursor.moveToNext() );
		}
		cursor.close();
		
		cursor = DbHelper.getEnabledReportOptions( db );
		int id;
		String name;
		long[] times;
		int[][] ret;
		int[] conditions;
		String paths;
		List<String> final_paths;
		if ( cursor.moveToFirst() )
		{
			do
			{
				id = cursor.getInt( 0 );
				name = cursor.getString( 1 );
				DbHelper.ReportOptionType option_type = DbHelper.ReportOptionType.values()[Integer.parseInt( cursor
						.getString( 2 ) )];
				
				if ( values.indexOfKey( id ) >= 0 )
					switch ( option_type )
					{
						// ret[0] and ret[1] are read as hour and minute pairs for begin and end; a
						// negative stored time leaves its key out, so the writers print an empty
						// time and no work time.
						case TimeTracking:
							times = (long[]) values.get( id );
							ret = EditReport.extractTimes( times );
							if ( times[0] >= 0 )
							{
								res.put( "begin_tracking", new int[] { ret[0][0], ret[0][1] } );
							}
							if ( times[1] >= 0 )
							{
								res.put( "end_tracking", new int[] { ret[1][0], ret[1][1] } );
							}
							break;
						// The three weather numbers are temperature, sun level and wind level, in
						// that order.
						case Weather:
							conditions = (int[]) values.get( id );
							res.put( "temperature", conditions[0] );
							res.put( "sun_cond", conditions[1] );
							res.put( "wind_cond", conditions[2] );
							break;
						case Photo:
							paths = (String) values.get( id );
							final_paths = new ArrayList<String>();
							// Paths are stored tab-separated: "a.jpg\tb.jpg" gives two photos.
							for ( String photo : paths.split( "\t" ) )
							{
								final_paths.add( photo );
							}
							res.put( "photos", final_paths );
							break;
						case MeasurementPhoto:
							// The single stored path points at the measured image; the writers
							// derive the original and JSON paths from it.
							res.put( "measuring_photo", (String) values.get( id ) );
							break;
						// Text report options, custom ones included, are stored under their own
						// names, which is how the custom field loops find them.
						case String:
							res.put( name, values.get( id ) );
							break;
						default:
							break;
					}
			} while ( cursor.moveToNext() );
		}
		cursor.close();
		return res;
	}
	
	/**
	 * Strokes a horizontal line at height y from x1 to x2 on the given content layer.
	 */
	public void drawLine( PdfContentByte cb, float x1, float x2, float y )
	{
		cb.moveTo( x1, y );
		cb.lineTo( x2, y );
		cb.stroke();
	}
	
	/**
	 * Adds the given number of spacer rows; each cell holds a single space so the row has the
	 * height of a line of text.
	 */
	private void addEmptyLine( PdfPTable table, int colspan, int lines )
	{
		PdfPCell cell;
		for ( int i = 0; i < lines; ++i )
		{
			cell = new NoBorderPdfPCell( new CustomFontPhrase( " " ) );
			cell.setColspan( colspan );
			table.addCell( cell );
		}
	}
	
	/**
	 * Every constructor clears the border after building the cell, so cells start borderless and
	 * callers add borders with setBorder.
	 */
	private class NoBorderPdfPCell extends PdfPCell
	{
		public NoBorderPdfPCell()
		{
			super();
			setBorder( Rectangle.NO_BORDER );
		}
		
		public NoBorderPdfPCell( Image image )
		{
			super( image );
			setBorder( Rectangle.NO_BORDER );
		}
		
		public NoBorderPdfPCell( PdfPCell cell )
		{
			super( cell );
			setBorder( Rectangle.NO_BORDER );
		}
		
		public NoBorderPdfPCell( PdfPTable table )
		{
			super( table );
			setBorder( Rectangle.NO_BORDER );
		}
		
		public NoBorderPdfPCell( Phrase phrase )
		{
			super( phrase );
			setBorder( Rectangle.NO_BORDER );
		}
		
		public NoBorderPdfPCell( Image image, boolean fit )
		{
			super( image, fit );
			setBorder( Rectangle.NO_BORDER );
		}
		
		/**
		 * The border is cleared even when copying a style cell.
		 */
		public NoBorderPdfPCell( PdfPTable table, PdfPCell style )
		{
			super( table, style );
			setBorder( Rectangle.NO_BORDER );
		}
		
	}
	
	/**
	 * Wraps a single path so it goes through the same attachment code as several files.
	 */
	private void createIntent( String path )
	{
		createIntent( new String[] { path } );
	}
	
	/**
	 * All files go into one ACTION_SEND_MULTIPLE intent as file URIs in EXTRA_STREAM, even a
	 * single file. The type message/rfc822 directs the chooser toward mail apps. A file that failed
	 * (null) is left out; with none written no chooser opens.
	 */
	private void createIntent( String... path )
	{
		// Creating an intent for sending the mails
		Intent emailIntent = new Intent( Intent.ACTION_SEND_MULTIPLE );
		emailIntent.setType( "message/rfc822" );
		// The app name is the mail subject.
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, context.getString( R.string.app_name ) );
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for ( String p : path )
			if ( p != null )
			{
				// Attachments are file scheme URIs built from the absolute paths.
				Uri u = Uri.fromFile( new File( p ) );
				uris.add( u );
			}
		if ( uris.isEmpty() )
			return;
		
		emailIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
		
		context.startActivity( Intent.createChooser( emailIntent, context.getString( R.string.email ) ) );
	}
	
	/**
	 * Wraps one list in an array to reach the varargs overload; arrays of a generic type need the
	 * unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	private void createIntent( List<String> path )
	{
		createIntent( new List[] { path } );
	}
	
	/**
	 * Flattens the lists into one attachment list: for each project, its project file followed by
	 * its report files. A project that failed (null) is left out; with none written no chooser opens.
	 */
	@SuppressWarnings("unchecked")
	private void createIntent( List<String>... path )
	{
		// Creating an intent for sending the mails
		Intent emailIntent = new Intent( Intent.ACTION_SEND_MULTIPLE );
		emailIntent.setType( "message/rfc822" );
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, context.getString( R.string.app_name ) );
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for ( List<String> pList : path )
			if ( pList != null )
				for ( String p : pList )
				{
					// Files keep their list order, so each project file comes before its reports.
					Uri u = Uri.fromFile( new File( p ) );
					uris.add( u );
				}
		if ( uris.isEmpty() )
			return;
		
		emailIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
		
		context.startActivity( Intent.createChooser( emailIntent, context.getString( R.string.email ) ) );
	}
	
}
