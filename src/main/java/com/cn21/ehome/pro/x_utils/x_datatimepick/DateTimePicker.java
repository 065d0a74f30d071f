/*
 * Shows a dialog of five scrolling wheels that all work on one Calendar. show parses the target's
 * text into it, each wheel's listener calls select to change one field, and refresh rebuilds every
 * wheel's items and selection from the Calendar. Only the positive button writes the Calendar back
 * to the TextView; cancelling leaves the text as it was.
 */
package com.cn21.ehome.pro.x_utils.x_datatimepick;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.x_utils.DensityUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 日期时间选择: a dialog of DatePickerView wheels (year, month, day and, with showTime, hour and minute) that
 * starts at the time in the target text and writes the chosen one back as "yyyy-MM-dd HH:mm".
 */
public class DateTimePicker {
    private static final String PATTERN = "yyyy-MM-dd HH:mm";

    private final Calendar selected = Calendar.getInstance();
    private final DatePickerView[] wheels = new DatePickerView[5];
    /**
     * Wheel i edits FIELDS[i], so this order must match the ranges built in refresh.
     */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};

    public static void show(Context context, TextView target, boolean showTime, boolean isLoop) {
        DateTimePicker picker = new DateTimePicker();
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.CHINA);
        try {
            picker.selected.setTime(format.parse(target.getText().toString().trim()));
        } catch (ParseException e) {
            // an empty or foreign text starts from now
        }
        LinearLayout row = new LinearLayout(context);
        int height = DensityUtils.dpToPx(context, 200);
        for (int i = 0; i < picker.wheels.length; i++) {
            DatePickerView wheel = new DatePickerView(context, null);
            wheel.setIsLoop(isLoop);
            wheel.setCanScroll(true);
            int field = FIELDS[i];
            // Items are strings such as "05", parsed back to ints; field is captured per wheel, so
            // each lambda edits its own field.
            wheel.setOnSelectListener(item -> picker.select(field, Integer.parseInt(item)));
            // The hour and minute wheels still exist when hidden, so refresh can fill all five
            // without checks.
            wheel.setVisibility(showTime || i < 3 ? View.VISIBLE : View.GONE);
            row.addView(wheel, new LinearLayout.LayoutParams(0, height, 1));
            picker.wheels[i] = wheel;
        }
        picker.refresh();
        new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> target.setText(format.format(picker.selected.getTime())))
                .show();
    }

    private void select(int field, int value) {
        if (field == Calendar.MONTH) {
            // The month wheel shows 1–12, while Calendar counts months from 0.
            value -= 1;
        }
        int day = selected.get(Calendar.DAY_OF_MONTH);
        // Dropping to day 1 before changing the year or month keeps the lenient Calendar from
        // rolling over. From 31 March, choosing February would otherwise land in March; here it
        // becomes 1 February, then min(31, 28) = 28 February in a non-leap year.
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(field, value);
        if (field != Calendar.DAY_OF_MONTH) {
            selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        refresh();
    }

    /** Fills each wheel with its range (the days of the chosen month) and selects the chosen value. */
    private void refresh() {
        // The year wheel spans from ten years before the current one up to it; the day wheel's
        // length follows the selected month.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int[][] ranges = {{year - 10, year}, {1, 12}, {1, selected.getActualMaximum(Calendar.DAY_OF_MONTH)}, {0, 23}, {0, 59}};
        for (int i = 0; i < wheels.length; i++) {
            List<String> items = new ArrayList<>();
            for (int value = ranges[i][0]; value <= ranges[i][1]; value++) {
                // Years are plain and other fields two-digit; setSelected uses the same format so
                // that its string matches an item.
                items.add(String.format(Locale.CHINA, i == 0 ? "%d" : "%02d", value));
            }
            wheels[i].setData(items);
            int value = selected.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            wheels[i].setSelected(String.format(Locale.CHINA, i == 0 ? "%d" : "%02d", value));
        }
    }
}
