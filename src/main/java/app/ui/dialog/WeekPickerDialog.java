/*
 * Dialog for choosing a snooze time by week. A list of the current year and the nine years after
 * it drives a table of twelve month rows, each with up to five numbered Monday cells.
 * populateWeeks redraws the table for a year and runs again after every year or week tap. It
 * shares selectedYear, selectedWeek and selectedSnoozeTime with the click listeners and with
 * onSaveInstanceState, which keeps them across recreation. Once a week is chosen, confirming
 * dismisses the dialog and sends the annotation ID and that Monday's timestamp to the host
 * activity through SnoozeTimeListener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.resources.ids.ThemeIds;
import app.util.Checks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeekPickerDialog extends DialogFragment {

	private static String timestampKey = "current_timestamp";
	private static String annotationIdKey = "annotation_id";
	private static String selectedYearKey = "selected_year";
	private static String selectedWeekKey = "selected_week";
	private static String selectedSnoozeTimeKey = "selected_snoozetime";
	/**
	 * Same string as selectedWeekKey, but this key is only used in the arguments bundle and
	 * selectedWeekKey only in saved state, so the two never clash.
	 */
	private static String weekFlagKey = "selected_week";
	private int selectedYear;
	/**
	 * A week number within selectedYear, or -1 for none. Because it is a number and not a date,
	 * switching year highlights the same number if that week is still ahead.
	 */
	private int selectedWeek = -1;
	/**
	 * Millis of the selected week's Monday at 10:00; null until a week is chosen, and the positive
	 * button only reports when it is set.
	 */
	private Long selectedSnoozeTime;
	/**
	 * Starting timestamp from the arguments; the first Monday after it is selected automatically.
	 */
	private Calendar calendar;
	private String annotationId;

	private void populateWeeks(TableLayout weekTable, int year) {
		this.selectedYear = year;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Starting at 10:00 makes each Monday's reported timestamp fall at 10:00 that day.
		calendar.set(year, 0, 1, 10, 0, 0); // Start at 10:00 on January 1st
		DateFormat df = new SimpleDateFormat("MMMM", Locale.getDefault());
	    int i = 0;
	    int previousMonthIndex = -1;
	    int weekCellIndex = 0;
	    // Walks the year one day at a time and stops when the year ends or 52 Mondays have been
	    // numbered.
	    while (calendar.get(Calendar.YEAR) == year && i < 52) {
	        int monthIndex = calendar.get(Calendar.MONTH);
			// Rows are looked up by month index, so the table needs one row per month in calendar
			// order.
			TableRow row = (TableRow) weekTable.getChildAt(monthIndex);
			TextView weekCellViews[] = new TextView[] {
				(TextView) row.findViewById(IdResources.weekCellId1),
				(TextView) row.findViewById(IdResources.weekCellId2),
				(TextView) row.findViewById(IdResources.weekCellId3),
				(TextView) row.findViewById(IdResources.weekCellId4),
				(TextView) row.findViewById(IdResources.weekCellId5),
			};
			// Clear week cells when changing row
			if (monthIndex > previousMonthIndex) {
				for (int k = 0; k < 5; k++) {
					TextView weekCell = weekCellViews[k];
					weekCell.setText("");
					weekCell.setTextColor(Color.BLACK);
					weekCell.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
					// Remove onclick listener, if row has been reused
					weekCell.setOnClickListener(null);
				}
				previousMonthIndex = monthIndex;
				weekCellIndex = 0;
			}
			int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
			// Calendar.MONDAY is 2. If January 1st is a Wednesday, week 1 is the Monday five days
			// later, and each month row fills its cells from the left.
			if (dayWeek == 2) { // Each week counted at Monday
		        i++;
		        String month = df.format(calendar.getTime());
				TextView weekCellView = weekCellViews[weekCellIndex];
				weekCellView.setText(String.valueOf(i));
				TextView monthView = (TextView) row.findViewById(IdResources.monthLabelId);
				monthView.setText(month);
		        // Mondays already past are greyed, get no click listener and cannot stay selected.
		        if (calendar.getTime().before(Calendar.getInstance().getTime())) {
		        	weekCellView.setTextColor(Color.GRAY);
		        	if (i == selectedWeek)
		        		selectedWeek = -1;
		        }
		        else {
		        	if (selectedWeek == -1) {
		        		// this.calendar is the starting timestamp, shadowed here by the local
		        		// calendar that walks the year; with nothing selected, the first Monday
		        		// after that timestamp becomes the selection.
		        		if (this.calendar.before(calendar)) {
		        			selectedWeek = i;
		        			selectedSnoozeTime = calendar.getTimeInMillis();
		        		}
		        	}
		        	if (i == selectedWeek) {
		        		// Refreshed from the cell so the time always matches the highlighted week,
		        		// including after a restore or a year change.
		        		selectedSnoozeTime = calendar.getTimeInMillis();
		        		weekCellView.setBackgroundColor(ContextCompat.getColor(getContext(), AppColors.colorHighlight));
		        	}
		        	else {
		        		weekCellView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		        	}
		        	// The tag carries the Monday's millis to the click listener.
		        	weekCellView.setTag(calendar.getTimeInMillis());
		        	weekCellView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							selectedWeek = Integer.valueOf(((TextView) view).getText().toString());
							selectedSnoozeTime = (Long) view.getTag();
							// Redraws the whole year to move the highlight.
							populateWeeks(weekTable, year);
						}
					});
		        }
		        weekCellIndex++;
			}
	        calendar.add(Calendar.DAY_OF_YEAR, 1);
	    }
	}

	public interface SnoozeTimeListener {
		void onSnoozeTimeSelected(String annotationId, long filterTime);
	}
	
	public class YearAdapter extends ArrayAdapter<Integer> {

		private LayoutInflater inflater;
		private List years;
		private int elementId;
		/**
		 * Starts at 0, so the first year is highlighted until setSelectedYear finds another match;
		 * a year not in the list leaves the index unchanged.
		 */
		private int selectedIndex;

		public YearAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
			this.elementId = resource;
			this.years = objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setSelectedYear(int selectedYear) {
			for (int i = 0; i < years.size(); i++) {
				int year = ((Integer) years.get(i)).intValue();
				if (year == selectedYear)
					this.selectedIndex = i;						
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Reuses recycled rows and only inflates a new one when none is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(elementId, null);
			}
			
			TextView yearText = (TextView) convertView.findViewById(android.R.id.text1);
			yearText.setGravity(Gravity.CENTER);
			yearText.setText(String.valueOf(years.get(pos)));
			yearText.setPadding(0, 0, 0, 0);
			
			if (selectedIndex == pos)
				yearText.setBackgroundColor(ContextCompat.getColor(getContext(), AppColors.colorHighlight));
			else
				yearText.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
			
			return convertView;
		} 

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Initialise the picker from the given timestamp
		calendar = Calendar.getInstance();
		long timestamp = getArguments().getLong(timestampKey);
		calendar.setTimeInMillis(timestamp);
		
		annotationId = getArguments().getString(annotationIdKey);

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Restored values take priority over the timestamp's year, so recreation keeps the user's
		// choice; a missing snooze time restores as null.
		if (savedInstanceState != null) {
			selectedYear = savedInstanceState.getInt(selectedYearKey, 0);
			selectedWeek = savedInstanceState.getInt(selectedWeekKey, -1);
			selectedSnoozeTime = savedInstanceState.containsKey(selectedSnoozeTimeKey) ? Long.valueOf(savedInstanceState.getLong(selectedSnoozeTimeKey)) : null;
		}
		else {
			// Start from the year of the given timestamp
			selectedYear = calendar.get(Calendar.YEAR);
		}
		
		// 0 is the default when saved state lacks the year key.
		if (selectedYear == 0)
			selectedYear = currentYear;
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeIds.themeDialogCustom);
		
        LayoutInflater li = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(new ContextThemeWrapper(getActivity(), SettingsStore.hasCustomName(getContext()) ? ThemeIds.themeDialogCustom : ThemeIds.themeDialogDefault));
		View contentView = li.inflate(LayoutResources.yearPickerLayout, null);
		ListView listView = (ListView) contentView.findViewById(IdResources.yearList);
		List years = new ArrayList();
		// The list always starts at the current year, so earlier years cannot be picked.
		for (int i = 0; i < 10; i++) {
			years.add(Integer.valueOf(currentYear + i));
		}
		final YearAdapter yearAdapter = new YearAdapter(getContext(), android.R.layout.simple_list_item_1, years);
		listView.setAdapter(yearAdapter);
		
		View titleBarView = li.inflate(LayoutResources.titleBarLayout, null);
		((LinearLayout) titleBarView.findViewById(IdResources.titleContainer)).setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(getContext(), AppColors.colorPrimaryDark))));
		((TextView) titleBarView.findViewById(IdResources.titleText)).setText(StringIds.weekPickerTitle);
		titleBarView.findViewById(IdResources.titleDivider).setVisibility(View.GONE);
		titleBarView.findViewById(IdResources.titleAltButton).setVisibility(View.GONE);
		builder.setCustomTitle(titleBarView);
		
		builder.setView(contentView);
		
		builder.setPositiveButton(StringIds.buttonSelectWeek, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without a selection the button only closes the dialog.
				if (selectedSnoozeTime != null)
					notifySnoozeTimeSelected(selectedSnoozeTime);
			}
		});

		// The label depends on the flag passed to show; either way the button only closes the
		// dialog.
		builder.setNeutralButton(getArguments().getBoolean(weekFlagKey) ? StringIds.weekFlagButton : StringIds.buttonCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final TableLayout weekTable = (TableLayout) contentView.findViewById(IdResources.weekTable);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				// Read the selected year from the item's text view
				selectedYear = Integer.valueOf(((TextView) view.findViewById(android.R.id.text1)).getText().toString());
				yearAdapter.setSelectedYear(selectedYear);
				populateWeeks(weekTable, selectedYear);
			}
		});

		// Initial draw; it must come after restoration so the saved week stays selected.
		yearAdapter.setSelectedYear(selectedYear);
		populateWeeks(weekTable, selectedYear);

		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(selectedYearKey, selectedYear);
		outState.putInt(selectedWeekKey, selectedWeek);
		// Written only when set, which the containsKey check on restore relies on.
		if (selectedSnoozeTime != null)
			outState.putLong(selectedSnoozeTimeKey, selectedSnoozeTime);
	}

	private static void showDialog(final FragmentManager fragmentManager, String annotationId, long currentTimestamp, boolean restoreSnoozeFlag) {
		// The tag is the listener interface's simple name, so only one picker is open at a time.
		if (fragmentManager.findFragmentByTag(SnoozeTimeListener.class.getSimpleName()) == null) {
			WeekPickerDialog weekPickerDialog = new WeekPickerDialog();
			Bundle args = new Bundle();
			args.putLong(timestampKey, currentTimestamp);
			args.putString(annotationIdKey, annotationId);
			args.putBoolean(weekFlagKey, restoreSnoozeFlag);
			weekPickerDialog.setArguments(args);
			weekPickerDialog.show(fragmentManager, SnoozeTimeListener.class.getSimpleName());
	    }
	}

	public static void show(FragmentManager fragmentManager, String annotationId, long currentTimestamp, boolean restoreSnoozeFlag) {
		showDialog(fragmentManager, annotationId, currentTimestamp, restoreSnoozeFlag);
	}
	
	public void notifySnoozeTimeSelected(long filterTime) {
		// The dialog is dismissed before notifying; if the host activity does not implement
		// SnoozeTimeListener, only an error is logged.
		dismiss();
		if (getActivity() instanceof SnoozeTimeListener) {
		 ((SnoozeTimeListener) getActivity()).onSnoozeTimeSelected(annotationId, filterTime);
		} else {
			Checks.logError("Activity must implement KsDatePickerListener");
		}
	}
}
