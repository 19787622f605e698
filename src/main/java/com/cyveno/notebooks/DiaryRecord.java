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
	
	public DiaryRecord(String d, int date, int dayOfWeek, int month, int year,
			int dayOfYear, String attachment) {
		mContent = d;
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
	public int compareTo(DiaryRecord arg0) {
		if (mYear != arg0.mYear) {
			return mYear > arg0.mYear ? -1 : 1;
		}
		if (mDayOfYear > arg0.mDayOfYear) {
			return -1;
		}
		else if (mDayOfYear < arg0.mDayOfYear) {
			return 1;
		}
		else {
			return 0;
		}
		
		
	}
}
