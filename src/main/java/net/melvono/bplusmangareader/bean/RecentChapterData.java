/*
 * Adds a date to a chapter record, treats records with the same chapter url as equal, and uses a
 * parcel layout of the parent's fields followed by that date in milliseconds.
 */
package net.melvono.bplusmangareader.bean;

import android.os.Parcel;

import java.util.Date;

public class RecentChapterData extends ChapterInfoData
{
	private Date date;

	public RecentChapterData()
	{
	}

	public RecentChapterData(Parcel in)
	{
		super(in);
		// Runs after super(in), which has already read every parent field, so the next long is
		// this date.
		this.date = new Date(in.readLong());
	}

	public Date getDate()
	{
		return this.date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	@Override
	public boolean equals(Object o)
	{
		// Same rule as in LatestReleaseData: a null url is never equal, and other classes are
		// never equal.
		return getUrl() != null && o instanceof RecentChapterData ? getUrl().equals(((RecentChapterData) o).getUrl()) : false;
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals, and a null url hashes to 0.
		return getUrl() == null ? 0 : getUrl().hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeLong(this.date.getTime());
	}

	public static final Creator<RecentChapterData> CREATOR = new Creator<RecentChapterData>()
	{
		@Override
		public RecentChapterData createFromParcel(Parcel in)
		{
			return new RecentChapterData(in);
		}

		@Override
		public RecentChapterData[] newArray(int size)
		{
			return new RecentChapterData[size];
		}
	};
}
