/*
 * Lets the user pick a country or a US-style state from an alphabetical list, chosen by the
 * is_country intent extra, with a side strip of first letters for fast scrolling. onCreate sorts
 * the shared name arrays and copies them into lists, onResume refills the adapter and marks the
 * current value, and onWindowFocusChanged builds the letter strip once the layout has a real
 * height. Dragging the strip goes through a GestureDetector whose accumulated offset
 * scrollToSelection maps to a list row via the ranges from buildSideIndex. Item taps go to
 * StateSelectionListener, which reaches the lists and values through the static accessors.
 */
package com.brirato.brirato.activities.creditcard;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.creditcard.listeners.StateSelectionListener;
import app.creditcard.listeners.StateTouchListener;
import app.ui.list.SelectStateAdapter;
import app.ui.main.AppLogger;
import app.ui.main.MainActivity;

import com.brirato.brirato.R;

import java.util.ArrayList;
import java.util.Arrays;

public class AppSelectStateActivity extends MainActivity {

    /**
     * One {letter, first row, last row} entry per letter, rebuilt on each window focus change.
     */
    public ArrayList<Object[]> sections = null;
    public int sectionHeight;
    public int sectionCount;
    public LinearLayout sideListLayout;
    /**
     * Static, so the accumulated drag offset is shared by all instances and kept between visits to
     * this screen.
     */
    public static float scrollX, scrollY;
    public GestureDetector gestureDetector;
    public ListView listView;

    public ArrayList<String> countryNames, stateNames, countryCodes, stateCodes;
    /**
     * value is the entry passed in by the caller and shown as selected; selectedValue holds the
     * pick made here.
     */
    public String value, selectedValue;
    public boolean isCountry = false;

    public SelectStateAdapter stateAdapter;

    public AdapterView.OnItemClickListener itemClickListener = new StateSelectionListener(this);



    @Override
    public void onResume() {
        super.onResume();


        // Rebuilt on every resume from the lists prepared in onCreate, so the rows never pile up.
        stateAdapter.clear();

        if (isCountry) {
            for (String string : countryNames) {
                stateAdapter.add(string);
            }
        } else {
            for (String string : stateNames) {
                stateAdapter.add(string);
            }
        }

        // Lets the adapter mark the row that matches the value passed in.
        stateAdapter.selectedState = value;

        stateAdapter.notifyDataSetChanged();
    }

    public static String getSelectedValue(AppSelectStateActivity instance) {
        return instance.selectedValue;
    }

    public static String setValue(AppSelectStateActivity instance, String value) {
        instance.value = value;
        return value;
    }

    public static String getValue(AppSelectStateActivity instance) {
        return instance.value;
    }

    public static String setSelectedValue(AppSelectStateActivity instance, String selectedValue) {
        instance.selectedValue = selectedValue;
        return selectedValue;
    }

    public static ArrayList getCountryNames(AppSelectStateActivity instance) {
        return instance.countryNames;
    }

    public static ArrayList getStateNames(AppSelectStateActivity instance) {
        return instance.stateNames;
    }

    public static ArrayList getCountryCodes(AppSelectStateActivity instance) {
        return instance.countryCodes;
    }

    public static ArrayList getStateCodes(AppSelectStateActivity instance) {
        return instance.stateCodes;
    }

    public static SelectStateAdapter getStateAdapter(AppSelectStateActivity instance) {
        return instance.stateAdapter;
    }

    public static boolean isCountry(AppSelectStateActivity instance) {
        return instance.isCountry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_state_list_layout);

        isCountry = getIntent().getBooleanExtra("is_country", false);
        value = getIntent().getStringExtra("value");

        // Arrays.sort reorders the shared AppLogger arrays in place, so the list and the side
        // index both come out alphabetical.
        Arrays.sort(AppLogger.countryNames);
        Arrays.sort(AppLogger.stateNames);

        countryNames = new ArrayList<>(Arrays.asList(AppLogger.countryNames));
        stateNames = new ArrayList<>(Arrays.asList(AppLogger.stateNames));
        countryCodes = new ArrayList<>(Arrays.asList(AppLogger.countryCodes));
        stateCodes = new ArrayList<>(Arrays.asList(AppLogger.stateCodes));

        listView = (ListView) this.findViewById(R.id.id_list_view);
        sideListLayout = (LinearLayout) this.findViewById(R.id.id_side_list_layout);

        stateAdapter = new SelectStateAdapter(this, 0, new ArrayList<String>());
        listView.setAdapter(stateAdapter);

        listView.setOnItemClickListener(itemClickListener);

        // Drags are passed to this detector from onTouchEvent.
        gestureDetector = new GestureDetector(this, new ScrollGestureListener());

        titleView.setText(getString(isCountry ? R.string.select_country_text : R.string.select_state_text));
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Receives only touches that no view consumed and reports whether the detector handled
        // them.
        return gestureDetector.onTouchEvent(me) ? true : false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Uses the full strip height; scrollToSelection divides it by sectionCount to get each
        // letter's band.
        sectionHeight = sideListLayout.getHeight();

        // Focus changes can happen many times, so old labels are removed before new ones are
        // added.
        sideListLayout.removeAllViews();

        sections = isCountry ? buildSideIndex(AppLogger.countryNames) : buildSideIndex(AppLogger.stateNames);

        sectionCount = sections.size();
        // Allows about 20 pixels per label; the integer division already drops any fraction.
        int viewCount = (int) Math.floor(sideListLayout.getHeight() / 20);

        int skip = sectionCount;
        // Halves until the labels fit. Example: 26 letters in a 300 px strip gives viewCount 15,
        // skip goes 26 to 13, the step is 2, and letters 1, 3, 5 … 25 are shown; a 600 px strip
        // keeps all 26.
        while (skip > viewCount) {
            skip /= 2;
        }

        double sectionStart = sectionCount / skip;
        for (double i = 1; i <= sectionCount; i += sectionStart) {
            String text = sections.get((int) i - 1)[0].toString();
            TextView textView = new TextView(this);

            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            sideListLayout.addView(textView);
        }

        // Touches on the strip go to StateTouchListener, separate from the activity-level gesture
        // path.
        sideListLayout.setOnTouchListener(new StateTouchListener(this));
    }

    // Builds the side index: one {letter, first index, last index} entry per leading letter.
    public final ArrayList<Object[]> buildSideIndex(String[] items) {
        // Trace for Alabama, Alaska, Arizona, California: the first item adds a placeholder {"",
        // -1, -1}, California adds {A, 0, 2}, and the end adds {C, 3, 3}; the placeholder is then
        // removed, leaving inclusive row ranges per letter.
        ArrayList<Object[]> sideIndex = new ArrayList<>();

        String currentSection = "";
        int startIndex = 0;
        for (int i = 0; i < items.length; i++) {
            String nextItem = items[i];
            // Every item must be non-empty, because a one-character prefix is taken from each.
            String nextSection = nextItem.substring(0, 1);

            if (!nextSection.equals(currentSection)) {
                Object[] indexData = new Object[3];
                indexData[0] = (Object) currentSection;
                indexData[1] = (Object) (startIndex - 1);
                indexData[2] = (Object) (i - 1);

                sideIndex.add(indexData);
                // Holds one more than the first row of the new letter, which the minus one in the
                // next entry undoes.
                startIndex = i + 1;
                currentSection = nextSection;
            }
        }

        sideIndex.add(new Object[]{currentSection, startIndex - 1, items.length - 1});

        // Drops the placeholder made when the first item changes the letter from "". For an empty
        // array the only entry is that placeholder, so the result is empty.
        if (sideIndex.size() > 0) {
            sideIndex.remove(0);
        }

        return sideIndex;
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous point minus the current one, so subtracting
            // them adds up the total drag.
            scrollX -= distanceX;
            scrollY -= distanceY;
            // Drags that move the offset above or left of the start do not scroll the list.
            if (scrollX >= 0 && scrollY >= 0) {
                scrollToSelection();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    // Maps the scroll position on the side index to a list position.
    public void scrollToSelection() {
        // Finds the section under scrollY, then maps the offset within it linearly onto that
        // section's rows. A drag above or below the index stays on the first or last section.
        double sectionHeight = ((double) this.sectionHeight) / sectionCount;
        // Example: a 520 px strip with 26 letters gives 20 px bands, so scrollY 50 falls in
        // section 2.
        int section = Math.max(0, Math.min(sectionCount - 1, (int) (scrollY / sectionHeight)));
        Object[] currentSection = sections.get(section);
        int sectionStart = Integer.parseInt(currentSection[1].toString());
        int sectionEnd = Integer.parseInt(currentSection[2].toString());
        // Offset inside the band; in the example 50 minus 40 is 10.
        double position = scrollY - ((int) (sectionHeight * section));

        // The max with 1 keeps a one-row section from dividing by zero. If section 2 covers rows
        // 10 to 19, increment is 20 / 9, about 2.22, and 10 / 2.22 gives row 14.
        double increment = sectionHeight / Math.max(1, (sectionEnd - sectionStart));
        sectionStart = (int) (position / increment + sectionStart);

        // Sets the selection ten rows before the computed one; in the example row 14 becomes a
        // selection at row 4.
        listView.setSelection(sectionStart - 10);
    }
}
