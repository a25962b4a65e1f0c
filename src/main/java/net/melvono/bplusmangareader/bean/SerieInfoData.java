/*
 * Summarises a series as shown in a listing: rating, views, follows and last update are kept as
 * raw text, and flags mark completion, mature content, bookmarking and display. It is parcelled
 * field by field in one fixed order that the Parcel constructor mirrors, and CREATOR rebuilds
 * instances from that stream. showAllFields starts true and travels in the parcel like the other
 * flags.
 */
package net.melvono.bplusmangareader.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SerieInfoData implements Parcelable
{
	private String serie;
	private String volume;
	private String chapter;
	private String url;
	private String chapterTitle;
	private String batotoSerieId;
	/**
	 * Rating, view count, follows and last update are stored as the strings given. Nothing here
	 * parses or checks them.
	 */
	private String rating;
	private String viewsNumber;
	private boolean completedManga;
	private boolean matureManga;
	private String authorArtist;
	private String follows;
	private String lastUpdate;
	private boolean bookmarked;

	/**
	 * True for a newly built object. A parcelled copy keeps whatever value was written.
	 */
	private boolean showAllFields = true;

	public SerieInfoData()
	{
	}

	/**
	 * Reads fifteen values in the order writeToParcel writes them. Booleans are ints here, and any
	 * value above 0 reads as true.
	 */
	public SerieInfoData(Parcel in)
	{
		this.serie = in.readString();
		this.volume = in.readString();
		this.chapter = in.readString();
		this.url = in.readString();
		this.chapterTitle = in.readString();
		this.batotoSerieId = in.readString();
		this.rating = in.readString();
		this.viewsNumber = in.readString();
		this.completedManga = in.readInt() > 0;
		this.matureManga = in.readInt() > 0;
		this.authorArtist = in.readString();
		this.follows = in.readString();
		this.lastUpdate = in.readString();
		this.bookmarked = in.readInt() > 0;
		this.showAllFields = in.readInt() > 0;
	}

	public String getSerie()
	{
		return this.serie;
	}

	public void setSerie(String serie)
	{
		this.serie = serie;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getBatotoSerieId()
	{
		return this.batotoSerieId;
	}

	public void setBatotoSerieId(String batotoSerieId)
	{
		this.batotoSerieId = batotoSerieId;
	}

	public String getRating()
	{
		return this.rating;
	}

	public void setRating(String rating)
	{
		this.rating = rating;
	}

	public String getViewsNumber()
	{
		return this.viewsNumber;
	}

	public void setViewsNumber(String viewsNumber)
	{
		this.viewsNumber = viewsNumber;
	}

	public boolean isCompletedManga()
	{
		return this.completedManga;
	}

	public void setCompletedManga(boolean completedManga)
	{
		this.completedManga = completedManga;
	}

	public boolean isMatureManga()
	{
		return this.matureManga;
	}

	public void setMatureManga(boolean matureManga)
	{
		this.matureManga = matureManga;
	}

	public String getAuthorArtist()
	{
		return this.authorArtist;
	}

	public void setAuthorArtist(String authorArtist)
	{
		this.authorArtist = authorArtist;
	}

	public String getFollows()
	{
		return this.follows;
	}

	public void setFollows(String follows)
	{
		this.follows = follows;
	}

	public String getLastUpdate()
	{
		return this.lastUpdate;
	}

	public void setLastUpdate(String lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public boolean isBookmarked()
	{
		return this.bookmarked;
	}

	public void setBookmarked(boolean bookmarked)
	{
		this.bookmarked = bookmarked;
	}

	public boolean isShowAllFields()
	{
		return this.showAllFields;
	}

	public void setShowAllFields(boolean showAllFields)
	{
		this.showAllFields = showAllFields;
	}

	@Override
	public String toString()
	{
		return "ChapterInfoData [serie=" + this.serie + ", volume=" + this.volume + ", chapter=" + this.chapter + ", url=" + this.url + ", chapterTitle="
				+ this.chapterTitle + "]";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.serie);
		dest.writeString(this.volume);
		dest.writeString(this.chapter);
		dest.writeString(this.url);
		dest.writeString(this.chapterTitle);
		dest.writeString(this.batotoSerieId);
		dest.writeString(this.rating);
		dest.writeString(this.viewsNumber);
		// Flags are written as full ints, 1 or 0, to match readInt on the reading side. Switching
		// one side to bytes would misalign every field after it.
		dest.writeInt(this.completedManga ? 1 : 0);
		dest.writeInt(this.matureManga ? 1 : 0);
		dest.writeString(this.authorArtist);
		dest.writeString(this.follows);
		dest.writeString(this.lastUpdate);
		dest.writeInt(this.bookmarked ? 1 : 0);
		// Written last, so the reading side must also read it last to stay aligned.
		dest.writeInt(this.showAllFields ? 1 : 0);
	}

	public static final Creator<SerieInfoData> CREATOR = new Creator<SerieInfoData>()
	{
		@Override
		public SerieInfoData createFromParcel(Parcel in)
		{
			return new SerieInfoData(in);
		}

		@Override
		public SerieInfoData[] newArray(int size)
		{
			return new SerieInfoData[size];
		}
	};
}
