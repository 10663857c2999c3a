/*
 * Shows a month calendar above a list of events loaded once as a JSON array from a URL taken from
 * the fragment arguments. Colours for today, the selection, event dots and arrows come from a CSS
 * string parsed in onCreateView. Each date selection runs filterListItems, which rebuilds the list
 * rows and the set of dotted event days from the stored response. onResume selects today after a
 * delay so the request can finish first. When the shared view model reports search mode, the
 * calendar is hidden and every visible item is listed without date filtering.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentCalendar extends Fragment implements
        AdapterView.OnItemClickListener {

    /**
     * Runs when the fragment object is constructed, so the main activity instance must already
     * exist then. The view model supplies the layout config, the search flag and the progress bar
     * used below.
     */
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);

    private GlobalMethods globalMethods;

    private MaterialCalendarView calendar;

    private ListView dateListView;
    /**
     * Posts the delayed first selection from onResume; onPause clears it.
     */
    private final Handler handler = new Handler();
    private String interfaceLink, interfaceParameter,
            headerTitle, headerTextButtonRight, weekdays,
            todayColor, selectedColor, eventsColor,
            arrowColor;

    /**
     * Full server response, replaced on a successful request and read by every filter pass.
     */
    private JSONArray jsonContentArrayAll;
    /**
     * Rows currently shown, rebuilt by filterListItems in the same order as the adapter, so an
     * index here matches a list position.
     */
    private JSONArray jsonContentArray;

    public FragmentCalendar() {
        globalMethods = new GlobalMethods();
        jsonContentArrayAll = new JSONArray();
        jsonContentArray = new JSONArray();
    }

    public JSONArray getJSONContentArray() {
        return jsonContentArray;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Empty defaults so the equals("") checks later still work when the fragment has no
        // arguments bundle.
        interfaceLink = "";
        interfaceParameter = "";
        headerTitle = "";
        headerTextButtonRight = "";
        weekdays = "";
        String css = "";
        if (getArguments() != null) {
            this.interfaceLink = getArguments().getString("interface");
            this.interfaceParameter = getArguments().getString("interface_parameter");
            this.headerTitle = getArguments().getString("header_title");
            this.headerTextButtonRight = getArguments().getString("header_textbutton_right");
            css = getArguments().getString("css");
            this.weekdays = getArguments().getString("weekdays");
        }
        // Index 0 is used as the declaration for the named key and index 1 is passed to the next
        // lookup. Stripping the property name leaves the bare value, so "background-color:#ff0000"
        // gives "#ff0000".
        String[] cssParsed = globalMethods.getCSSString("today", css);
        todayColor = cssParsed[0].replace("background-color:", "");
        css = cssParsed[1];
        cssParsed = globalMethods.getCSSString("selected", css);
        selectedColor = cssParsed[0].replace("background-color:", "");
        css = cssParsed[1];
        cssParsed = globalMethods.getCSSString("events", css);
        eventsColor = cssParsed[0].replace("color:", "");
        css = cssParsed[1];
        cssParsed = globalMethods.getCSSString("arrow", css);
        arrowColor = cssParsed[0].replace("color:", "");
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getView() != null) {
            if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                // substring(0, 7) keeps only "#RRGGBB", so "#112233ff" becomes "#112233"; a value
                // shorter than seven characters throws.
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
            }
            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);
            calendar = getView().findViewById(R.id.calendarView);
            calendar.setTileHeight(100);
            if (!arrowColor.equals("")) {
                calendar.setArrowColor(Color.parseColor(arrowColor));
            }
            if (!selectedColor.equals("")) {
                calendar.setSelectionColor(Color.parseColor(selectedColor));
            }
            if (!weekdays.equals("")) {
                String[] weekdayStringArray = weekdays.split(",");

                calendar.setWeekDayFormatter(new ArrayWeekDayFormatter(weekdayStringArray));
            }
            // Each selection clears all decorators, then filterListItems adds the event dots
            // again. The today background is added back only when another day is selected, so the
            // selection colour alone shows when today is picked.
            calendar.setOnDateChangedListener(new OnDateSelectedListener() {
                @Override
                public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                    calendar.removeDecorators();
                    filterListItems(date);
                    if (!date.equals(CalendarDay.today())) {
                        HashSet<CalendarDay> todayDateSet = new HashSet<>();
                        todayDateSet.add(CalendarDay.today());
                        calendar.addDecorator(new EventDecorator(Color.GRAY, todayDateSet, true));
                    }
                }
            });
            // In search mode the calendar is hidden, and filterListItems then lists every item
            // whose showInApp is not "No".
            if (globalViewModel.getFragmentCalenderSearchActive()) {
                calendar.setVisibility(View.GONE);
            }
            dateListView = getView().findViewById(R.id.calendarDatesList);
            // The request runs only with a non-empty link and a connection; otherwise
            // jsonContentArrayAll stays empty and every filter yields an empty list.
            if (!interfaceLink.equals("") && globalMethods.isConnectedToInternet()) {
                // onCreateView reloads interfaceLink from the arguments, so this append does not
                // pile up when the view is recreated.
                interfaceLink += globalMethods.getInterfaceParameterString(interfaceParameter);
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(interfaceLink, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // Only stores the data; the list shows it at the next filterListItems
                        // call.
                        jsonContentArrayAll = response;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Builds a new adapter and row array for the chosen day, and collects every event day into
     * dates regardless of the selection, so dots mark all events while the list holds only the
     * matching ones.
     */
    private void filterListItems(CalendarDay calendarDay) {
        HashSet<CalendarDay> dates = new HashSet<>();
        Calendar tempCalendar = null;
        String tempStartDate = "";
        String tempEndDate = "";
        // Compared below with event days cut to midnight through a dd-MM-yyyy round trip, so
        // matching works at whole-day precision.
        long calendarDateInMs = calendarDay.getDate().getTime();
        jsonContentArray = new JSONArray();
        ListAdapter listAdapter = new ListAdapter(Objects.requireNonNull(getContext()));
        for (int i = 0; i < jsonContentArrayAll.length(); i++) {
            try {
                if (!jsonContentArrayAll.getJSONObject(i).optString("showInApp").equals("No")) {
                    if (globalViewModel.getFragmentCalenderSearchActive()) {
                        listAdapter.addItem(jsonContentArrayAll.getJSONObject(i));
                        jsonContentArray.put(jsonContentArrayAll.getJSONObject(i));
                    } else {
                        tempCalendar = Calendar.getInstance(Locale.GERMAN);
                        // Server timestamps are whole seconds; appending "000" turns the digit
                        // string into milliseconds before parsing, so "1700000000" becomes
                        // 1700000000000 ms. An empty value gives 0; a non-numeric one throws
                        // NumberFormatException, which the catch below does not handle.
                        tempCalendar.setTimeInMillis(Long.valueOf(jsonContentArrayAll.getJSONObject(i).optString("event_date_start") + "000"));
                        // Formatting to dd-MM-yyyy and parsing back drops the time of day, so an
                        // event at 14:30 becomes midnight of the same day.
                        tempStartDate = DateFormat.format("dd-MM-yyyy", tempCalendar).toString();

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY);
                        Date dateFromStringCalendar = sdf.parse(tempStartDate);
                        long dateInMsFromStringCalendar = dateFromStringCalendar.getTime();
                        dates.add(CalendarDay.from(tempCalendar));
                        // Without an end date the event is single-day and is listed only when its
                        // start day equals the selected day exactly.
                        if (jsonContentArrayAll.getJSONObject(i).optString("event_date_end").equals("")) {
                            if (calendarDateInMs == dateInMsFromStringCalendar) {
                                listAdapter.addItem(jsonContentArrayAll.getJSONObject(i));
                                jsonContentArray.put(jsonContentArrayAll.getJSONObject(i));
                            }
                        } else {
                            Calendar tempCalendarEndDate = Calendar.getInstance(Locale.GERMAN);
                            tempCalendarEndDate.setTimeInMillis(Long.valueOf(jsonContentArrayAll.getJSONObject(i).optString("event_date_end") + "000"));
                            tempEndDate = DateFormat.format("dd-MM-yyyy", tempCalendarEndDate).toString();
                            Date dateFromStringCalendarEndDate = sdf.parse(tempEndDate);
                            long dateInMsFromStringCalendarEndDate = dateFromStringCalendarEndDate.getTime();

                            // Steps tempCalendar forward one day at a time, marking each day,
                            // until its formatted date equals the end date. With a start day D and
                            // an end on D+2 it marks D+1 and D+2, then stops. If the end is before
                            // the start, the first condition fails and only the start day is
                            // marked.
                            while (dateInMsFromStringCalendarEndDate >= dateInMsFromStringCalendar
                                    && !DateFormat.format("dd-MM-yyyy", tempCalendar).toString().equals(tempEndDate))
                            {
                                tempCalendar.add(Calendar.DATE, 1);
                                dates.add(CalendarDay.from(tempCalendar));
                            }
                            // Inclusive range: the event is listed on its start day, its end day
                            // and every day between.
                            if (calendarDateInMs >= dateInMsFromStringCalendar && calendarDateInMs <= dateInMsFromStringCalendarEndDate) {
                                listAdapter.addItem(jsonContentArrayAll.getJSONObject(i));
                                jsonContentArray.put(jsonContentArrayAll.getJSONObject(i));
                            }
                        }
                    }
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
        // Event dots use the CSS events colour, or gray when none was given.
        int color;
        if (!eventsColor.equals("")) {
            color = Color.parseColor(eventsColor);
        } else {
            color = Color.GRAY;
        }
        calendar.addDecorator(new EventDecorator(color, dates, false));
        dateListView.setAdapter(listAdapter);
        dateListView.setOnItemClickListener(this);
        // The shared progress bar is hidden only after the adapter is set.
        globalViewModel.getProgressBar().setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A date already selected is filtered again on return, picking up any data that arrived
        // while the fragment was away.
        if (calendar.getSelectedDate() != null) {
            filterListItems(calendar.getSelectedDate());
        } else {
            // With no selection yet, waits 1250 ms before selecting today, giving the asynchronous
            // request time to fill jsonContentArrayAll. If the response arrives later, the list
            // stays empty until another date is picked. Leaving the screen earlier cancels it.
            handler.postDelayed(new Runnable() {
                public void run() {
                    calendar.setDateSelected(CalendarDay.today(), true);
                    filterListItems(CalendarDay.today());
                }
            }, 1250);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending delayed selection so it cannot touch the calendar while the fragment
        // is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the rows in jsonContentArray, which getJSONContentArray exposes.
        globalMethods.onListItemClickGlobal(position);
    }

    /**
     * Has two modes: with today set, it paints an oval background on its days; otherwise it adds a
     * dot of radius 7 in the given colour.
     */
    private class EventDecorator implements DayViewDecorator {

        private final int color;
        private final HashSet<CalendarDay> dates;
        private final boolean today;

        private EventDecorator(int color, Collection<CalendarDay> dates, boolean today) {
            this.color = color;
            // Copies the given days into its own set, so later changes to the caller's collection
            // do not alter what is decorated.
            this.dates = new HashSet<>(dates);
            this.today = today;
        }

        @Override
        public boolean shouldDecorate(CalendarDay calendarDay) {
            return dates.contains(calendarDay);
        }

        @Override
        public void decorate(DayViewFacade facade) {
            if (today) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                // Uses the CSS today colour, or "#eeeeee" when the CSS gave none.
                gd.setColor(Color.parseColor(!todayColor.equals("") ? todayColor : "#eeeeee"));
                facade.setBackgroundDrawable(gd);
            } else {
                facade.addSpan(new DotSpan(7, color));
            }
        }
    }
}
