/*
 * Parses and prints a time span written as two "HHmm" times joined by a hyphen, where either side
 * may be blank, and shows each time as "HH:mm". A static helper fills a TextView with a total
 * duration in hours and minutes, bolding the numbers.
 */
package com.fenrolio.android.data;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fenrolio.android.R;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeSpanFieldParser
{
	private static final DateTimeFormatter TIME_FORMAT =
		DateTimeFormat.forPattern("HHmm");

	private static final DateTimeFormatter TIME_DISPLAY_FORMAT =
		DateTimeFormat.forPattern("HH:mm");

	public static TimeSpanFieldParser tryParse(String text)
	{
		if (!StringUtils.isBlank(text))
		{
			String[] split =
				text.split("-");
			// String.split drops trailing empty strings, so "0800-" yields one part and returns
			// null, while "-0900" yields two parts and a null start.
			if (split.length == 2)
			{
				String first = split[0].trim();
				String second = split[1].trim();

				// Any side that fails to parse as "HHmm" makes the whole call return null rather
				// than a partial span.
				try
				{
					LocalTime lStart = null;

					if (!StringUtils.isEmpty(first))
					{
						lStart =
							TIME_FORMAT.parseLocalTime(first);
					}

					LocalTime lEnd = null;

					if (!StringUtils.isEmpty(second))
					{
						lEnd =
							TIME_FORMAT.parseLocalTime(second);
					}

					return new TimeSpanFieldParser(lStart, lEnd);
				}
				catch (Exception ex)
				{
					// ignore the exception and return null
				}
			}
		}

		return null;
	}

	public static LocalTime parseComponent(String part)
	{
		try
		{
			// Any exception from parsing, including on null or malformed input, is swallowed and
			// gives null.
			return TIME_FORMAT.parseLocalTime(part);
		}
		catch (Exception ex)
		{
			// ignore the exception and return null
		}

		return null;
	}

	public static String printComponent(LocalTime time)
	{
		return TIME_FORMAT.print(time);
	}

	public static void populateTotalTime(
		TextView view,
		int howLong,
		int minutes)
	{
		SpannableStringBuilder lHours = new SpannableStringBuilder();
		lHours.append(view.getResources()
			.getString(R.string.Visits_TimeSpan_TotalTime_Label));
		lHours.append(' ');

		// The first bold span starts at index 0, so it also covers the label and its space:
		// howLong 2 and minutes 5 give the label, " 2h 5m", with everything up to "2" bold and
		// then "5" bold.
		int start = 0;
		if (howLong > 0)
		{
			lHours.append(Integer.toString(howLong));
			lHours.setSpan(
				new StyleSpan(Typeface.BOLD),
				start,
				lHours.length(),
				Spanned.SPAN_MARK_MARK);
			lHours.append("h ");
			start = lHours.length();
		}

		lHours.append(Integer.toString(minutes));
		lHours.setSpan(
			new StyleSpan(Typeface.BOLD),
			start,
			lHours.length(),
			Spanned.SPAN_MARK_MARK);
		lHours.append('m');

		view.setText(
			lHours,
			BufferType.SPANNABLE);
	}

	public TimeSpanFieldParser(LocalTime start, LocalTime end)
	{
		setStartTime(start);
		setEndTime(end);
	}

	public LocalTime getStartTime()
	{
		return start;
	}

	public String getStartTimeDisplayString()
	{
		return getStartTime() != null
			? TIME_DISPLAY_FORMAT.print(getStartTime())
			: "";
	}

	public void setStartTime(LocalTime time)
	{
		start = time;
	}

	public LocalTime getEndTime()
	{
		return end;
	}

	public String getEndTimeDisplayString()
	{
		return getEndTime() != null
			? TIME_DISPLAY_FORMAT.print(getEndTime())
			: "";
	}


	public void setEndTime(LocalTime time)
	{
		end = time;
	}

	public boolean isValid()
	{
		return getStartTime() != null
			&& getEndTime() != null;
	}

	public String print()
	{
		// A missing side prints as a space so tryParse still sees two parts: start 08:00 with no
		// end prints "0800- ", which parses back with a null end.
		String str = getStartTime() == null
			? " "
			: printComponent(getStartTime());
		str += "-";
		str += getEndTime() == null
			? " "
			: printComponent(getEndTime());
		return str;
	}

	private LocalTime start;
	private LocalTime end;
}
