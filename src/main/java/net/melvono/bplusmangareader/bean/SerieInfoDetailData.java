/*
 * Holds the detail view of a series, with text fields, a thumbnail Bitmap and identifiers, and
 * passes it through an Android Parcel. The setters for the descriptive text replace null with an
 * empty string. The default constructor and the Parcel constructor assign fields directly, so
 * getters can still return null for a field that was never set. The thumbnail travels as a nested
 * Parcelable between synopsis and url.
 */
package net.melvono.bplusmangareader.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class SerieInfoDetailData implements Parcelable
{
	private String serie;
	private String names;
	private String authors;
	private String artists;
	private String genres;
	private String status;
	private String rating;
	private String synopsis;
	/**
	 * May be null. writeParcelable and readParcelable carry a null through as null.
	 */
	private Bitmap mThumbnail;
	private String url;
	private String batotoId;

	public SerieInfoDetailData()
	{
	}

	/**
	 * Reads the same eleven values in the same order as writeToParcel. Any reordering on one side
	 * breaks every later field.
	 */
	public SerieInfoDetailData(Parcel in)
	{
		this.serie = in.readString();
		this.names = in.readString();
		this.authors = in.readString();
		this.artists = in.readString();
		this.genres = in.readString();
		this.status = in.readString();
		this.rating = in.readString();
		this.synopsis = in.readString();
		// A null loader makes Android use its default class loader, which can load the framework
		// Bitmap class. This read must sit between synopsis and url to match writeToParcel.
		this.mThumbnail = in.readParcelable(null);
		this.url = in.readString();
		this.batotoId = in.readString();
	}

	public String getSerie()
	{
		return this.serie;
	}

	public void setSerie(String serie)
	{
		this.serie = serie;
	}

	public String getNames()
	{
		return this.names;
	}

	public void setNames(String names)
	{
		// Null becomes an empty string, so after this setter getNames does not return null. The
		// url and batotoId setters, by contrast, keep null as given.
		this.names = names == null ? "" : names;
	}

	public String getAuthors()
	{
		return this.authors;
	}

	public void setAuthors(String authors)
	{
		this.authors = authors == null ? "" : authors;
	}

	public String getArtists()
	{
		return this.artists;
	}

	public void setArtists(String artists)
	{
		this.artists = artists == null ? "" : artists;
	}

	public String getGenres()
	{
		return this.genres;
	}

	public void setGenres(String genres)
	{
		this.genres = genres == null ? "" : genres;
	}

	public String getStatus()
	{
		return this.status;
	}

	public void setStatus(String status)
	{
		this.status = status == null ? "" : status;
	}

	public String getRating()
	{
		return this.rating;
	}

	public void setRating(String rating)
	{
		this.rating = rating == null ? "" : rating;
	}

	public String getSynopsis()
	{
		return this.synopsis;
	}

	public void setSynopsis(String synopsis)
	{
		this.synopsis = synopsis == null ? "" : synopsis;
	}

	public Bitmap getThumbnail()
	{
		return this.mThumbnail;
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		this.mThumbnail = thumbnail;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getBatotoId()
	{
		return this.batotoId;
	}

	public void setBatotoId(String batotoId)
	{
		this.batotoId = batotoId;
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
		dest.writeString(this.names);
		dest.writeString(this.authors);
		dest.writeString(this.artists);
		dest.writeString(this.genres);
		dest.writeString(this.status);
		dest.writeString(this.rating);
		dest.writeString(this.synopsis);
		// Flags 0 writes the bitmap with no special write options, and it is read back by
		// readParcelable in the constructor.
		dest.writeParcelable(this.mThumbnail, 0);
		dest.writeString(this.url);
		dest.writeString(this.batotoId);
	}

	public static final Creator<SerieInfoDetailData> CREATOR = new Creator<SerieInfoDetailData>()
	{
		@Override
		public SerieInfoDetailData createFromParcel(Parcel in)
		{
			return new SerieInfoDetailData(in);
		}

		@Override
		public SerieInfoDetailData[] newArray(int size)
		{
			return new SerieInfoDetailData[size];
		}
	};
}
