/*
 * Extends a chapter record with the series page url and cover image url, and treats records with
 * the same chapter url as equal so that duplicates collapse in hash-based collections. Its parcel
 * layout is the parent's fields followed by serieUrl and serieImageUrl.
 */
package net.melvono.bplusmangareader.bean;

import android.os.Parcel;

public class LatestReleaseData extends ChapterInfoData
{
	private String serieUrl;
	private String serieImageUrl;

	public LatestReleaseData()
	{
	}

	public LatestReleaseData(Parcel in)
	{
		// super(in) reads all of the parent's fields first, which leaves the parcel positioned at
		// serieUrl.
		super(in);
		this.serieUrl = in.readString();
		this.serieImageUrl = in.readString();
	}

	public String getSerieUrl()
	{
		return this.serieUrl;
	}

	public void setSerieUrl(String serieUrl)
	{
		this.serieUrl = serieUrl;
	}

	public String getSerieImageUrl()
	{
		return this.serieImageUrl;
	}

	public void setSerieImageUrl(String serieImageUrl)
	{
		this.serieImageUrl = serieImageUrl;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two releases are equal only when both are LatestReleaseData and their urls match. A null
		// url on this side makes the object unequal even to itself, and a plain ChapterInfoData
		// with the same url is never equal.
		return getUrl() != null && o instanceof LatestReleaseData ? getUrl().equals(((LatestReleaseData) o).getUrl()) : false;
	}

	@Override
	public int hashCode()
	{
		// Matches equals: equal urls give equal hashes, and a null url hashes to 0.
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
		// Parent fields are written first, mirroring the constructor's super(in) call.
		super.writeToParcel(dest, flags);
		dest.writeString(this.serieUrl);
		dest.writeString(this.serieImageUrl);
	}

	public static final Creator<LatestReleaseData> CREATOR = new Creator<LatestReleaseData>()
	{
		@Override
		public LatestReleaseData createFromParcel(Parcel in)
		{
			return new LatestReleaseData(in);
		}

		@Override
		public LatestReleaseData[] newArray(int size)
		{
			return new LatestReleaseData[size];
		}
	};
}
