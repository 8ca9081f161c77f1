/*
 * Shows one month as a fixed grid of 42 tiles, six weeks of seven starting on Monday, with leading
 * and trailing tiles showing days of the neighbouring months and drawn disabled. initMembers
 * derives today, the first column and both month lengths from the given Calendar. getView and the
 * inner click listener share selected and selectedView to highlight one tile and load that day's
 * report ids into a ReportsAdapter. getListener must supply that adapter before getView reaches
 * today's tile, because getView writes to it.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.model.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.MultiSparseArray;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
	
	private Context context;
	private MultiSparseArray<Long> reports;
	/**
	 * today is the day of month only when the shown month is the current one, otherwise -1;
	 * selected is the grid position of the highlighted tile, -1 for none.
	 */
	private int today, daysOfMonth, firstDayPos, daysOfPrevMonth, selected;
	private View selectedView;
	private OnCalendarItemClickListener listener;
	private boolean reset;
	
	public CalendarAdapter(Context context, Calendar calendar, MultiSparseArray<Long> reports){
		this.context = context;
		this.reports = reports;
		initMembers(calendar, true);
		listener = new OnCalendarItemClickListener();
		reset = false;
	}
	
	private void initMembers(Calendar calendar, boolean update){
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
				&& now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
			today = now.get(Calendar.DAY_OF_MONTH);
		} else {
			today = -1;
		}
		Calendar tmp = (Calendar) calendar.clone();
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		// weeks start on Monday: Monday is column 0, Sunday column 6
		firstDayPos = tmp.get(Calendar.DAY_OF_WEEK) - 2;
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives 0 and Sunday gives -1,
		// which is mapped to column 6.
		if (firstDayPos < 0) firstDayPos = 6;
		daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The day is already set to 1, so stepping the month back never rolls over into another
		// month before its length is read.
		tmp.set(Calendar.MONTH, calendar.get(Calendar.MONTH)-1 < 0 ? Calendar.DECEMBER : calendar.get(Calendar.MONTH)-1);
		daysOfPrevMonth = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Passing false keeps the selected grid position when the month changes.
		if (update){
			selected = -1;
			selectedView = null;
		}
	}
	
	public int getDay(){
		// No selected tile (after a month change) gives the 1st of the shown month.
		return selected < 0 ? 1 : getDay(selected);
	}
	
	/**
	 * position minus firstDayPos is a zero-based day, and values outside the month wrap into the
	 * previous or next month. With firstDayPos 2, daysOfPrevMonth 30 and daysOfMonth 31, position
	 * 0 gives -2+30=28, shown as 29, and position 33 gives 31-31=0, shown as 1.
	 */
	private int getDay(int position){
		int res = position - firstDayPos;
		if (res < 0) res = res + daysOfPrevMonth;
		else if (res > daysOfMonth - 1) res = res - daysOfMonth;
		return ++res;
	}

	@Override
	public int getCount() {
		return 42; //the number of tiles in calendar's grid view
	}

	@Override
	public Object getItem(int position) {
		// Looks reports up by day of month, so leading tiles ask for days of 0 or less and
		// trailing tiles for days past the month's length.
		return reports.getItems(position-firstDayPos+1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_calendar_item, parent, false);
		}
		TextView day_tv = (TextView) convertView.findViewById(R.id.day);
		View report_v = convertView.findViewById(R.id.reportView);
		int day = getDay(position);
		day_tv.setText(Integer.toString(day));
		if (getItem(position) != null){
			report_v.setVisibility(View.VISIBLE);
		} else {
			report_v.setVisibility(View.INVISIBLE);
		}
		// Only tiles of the shown month are enabled and tagged with their day; the click listener
		// ignores the rest.
		if (position >= firstDayPos && position < firstDayPos + daysOfMonth){
			enableTile(convertView, day_tv, report_v);
			convertView.setTag(day);
			if (day == today){
				convertView.setBackgroundResource(R.drawable.bg_calendar_today_tile);
				// Today's tile selects itself when nothing else is selected and loads its reports
				// into the callback adapter, which getListener must already have set.
				if (selected < 0 || position == selected){
					listener.adapter.setItems((Object[])getItem(position));
					listener.adapter.notifyDataSetChanged();
					selected = position;
					convertView.setBackgroundResource(R.drawable.calendar_tile_selected);
					convertView.setSelected(true);
					selectedView = convertView;
				}
			} else {
				if (position == selected){
					convertView.setBackgroundResource(R.drawable.calendar_tile_selected);
				} else{
					convertView.setBackgroundResource(R.drawable.bg_calendar_tile);
				}
			}
		} else {
			disableTile(convertView, day_tv, report_v);
		}
		return convertView;
	}

	private void enableTile(View convertView, TextView day_tv, View report_v) {
		convertView.setEnabled(true); day_tv.setEnabled(true);
		day_tv.setTextColor(context.getResources().getColor(R.color.construction_text_color));
		((ImageView)report_v).setImageResource(R.drawable.selector);
	}

	private void disableTile(View convertView, TextView day_tv, View report_v) {
		convertView.setBackgroundResource(R.drawable.bg_calendar_tile);
		convertView.setEnabled(false); day_tv.setEnabled(false);
		day_tv.setTextColor(context.getResources().getColor(R.color.construction_text_color_disabled));
		((ImageView)report_v).setImageResource(R.drawable.selector_disabled);
	}
	
	public void setCalendar(Calendar calendar, boolean update){
		initMembers(calendar, update);
	}
	
	public void setReports(MultiSparseArray<Long> reports){
		this.reports = reports;
	}
	
	/**
	 * Attaches the ReportsAdapter that receives the chosen day's reports and returns the single
	 * listener instance created in the constructor.
	 */
	public AdapterView.OnItemClickListener getListener(ReportsAdapter<Long> callback){
		listener.setCallbackAdapter(callback);
		return listener;
	}
	
	private class OnCalendarItemClickListener implements AdapterView.OnItemClickListener{
		
		protected ReportsAdapter<Long> adapter;
		
		public void setCallbackAdapter(ReportsAdapter<Long> adapter){
			this.adapter = adapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
			// Disabled tiles belong to another month and do nothing on click.
			if (convertView.isEnabled()){
				adapter.setItems((Object[])getItem(position));
				adapter.notifyDataSetChanged();
				selected = position;
				// Restores the earlier tile's background by checking its tag against today. Once
				// resetSelectedView has set reset, nothing here clears it, so every later click
				// takes the else branch and redraws the whole grid instead.
				if (!reset && selectedView != null){
					if (selectedView.getTag() == Integer.valueOf(today)){
						selectedView.setBackgroundResource(R.drawable.bg_calendar_today_tile);
					} else {
						selectedView.setBackgroundResource(R.drawable.bg_calendar_tile);
					}
				} else {
					selectedView = null;
					notifyDataSetChanged();
				}
				convertView.setBackgroundResource(R.drawable.calendar_tile_selected);
				convertView.setSelected(true);
				selectedView = convertView;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void resetSelectedView() {
		reset = true;
	}

}
