/*
 * Carries a series name, its url and a timestamp, and copies them to and from an Android Parcel
 * through writeToParcel, the Parcel constructor and CREATOR.
 */
package net.melvono.bplusmangareader.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BrowseSerieInfoData implements Parcelable
{
	private long timestamp;
	private String serie;
	private String url;

	public BrowseSerieInfoData()
	{
	}

	/**
	 * Must read timestamp, serie and url in the same order writeToParcel writes them. Reordering
	 * either side would shift every later field.
	 */
	public BrowseSerieInfoData(Parcel in)
	{
		this.timestamp = in.readLong();
		this.serie = in.readString();
		this.url = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.timestamp);
		dest.writeString(this.serie);
		dest.writeString(this.url);
	}

	public static final Creator<BrowseSerieInfoData> CREATOR = new Creator<BrowseSerieInfoData>()
	{

		@Override
		public BrowseSerieInfoData createFromParcel(Parcel in)
		{
			return new BrowseSerieInfoData(in);
		}

		@Override
		public BrowseSerieInfoData[] newArray(int size)
		{
			return new BrowseSerieInfoData[size];
		}
	};
}
