/*
 * Value record for one diary day whose natural order runs newest first, so sorting a list puts the
 * latest entry at the front.
 */
package com.cyveno.notebooks;

public class DiaryRecord implements Comparable<DiaryRecord> {
	
	String mContent = null;
	int mDate = 0;
	String mAttachment = null;
	String mMonthStr;
	String mDayOfWeekStr;
	int mDayOfWeek;
	int mMonth;
	int mYear;
	int mDayOfYear;
	
	public DiaryRecord(String content, int date, int dayOfWeek, int month, int year,
			int dayOfYear, String attachment) {
		mContent = content;
		mDate = date;
		mDayOfWeek = dayOfWeek;
		mMonth = month;
		mYear = year;
		mDayOfYear = dayOfYear;
		mAttachment = attachment;
	}
	
	
	/**
	 * Orders later days first: later years, then later days of the year. Equal days compare as 0.
	 */
	@Override
	public int compareTo(DiaryRecord another) {
		// The year decides first because day-of-year numbers repeat every year: day 10 of 2021
		// sorts ahead of day 300 of 2020.
		if (mYear != another.mYear) {
			return mYear > another.mYear ? -1 : 1;
		}
		if (mDayOfYear > another.mDayOfYear) {
			return -1;
		}
		else if (mDayOfYear < another.mDayOfYear) {
			return 1;
		}
		else {
			return 0;
		}
		
		
	}
}
