/*
 * Fetches and caches a cover image for the series id passed in the intent, then sends a broadcast
 * whose action is the "sender" extra. When no "url" extra is given, it downloads a comic page for
 * the id and uses the src of the page's first img element as the image URL. The image bytes are
 * downloaded, decoded, shrunk to fit a 256-pixel box and written as JPEG to cover_<id> in the
 * cache directory. If that cover file already exists, the work ends early with no download and no
 * broadcast.
 */
package net.melvono.bplusmangareader.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.AppUtils;
import android.app.IntentService;
import org.jsoup.select.Elements;
import org.jsoup.Jsoup;

public class DownloadCoverSerieService extends IntentService {

    public DownloadCoverSerieService() {
        super(DownloadCoverSerieService.class.getSimpleName());
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		
        String id = intent.getStringExtra("id");
        String url = intent.getStringExtra("url");
        File cover = new File(getCacheDir(), "cover_" + id);
        
		if (cover.exists()) {
	        return;
		}
		
		String comicUrl = "https://bato.to/comic_pop?id="+id;
		
	    if (url == null || url.length() <= 0) {
	    	
	        StringBuilder body = new StringBuilder();
	        BufferedReader in = null;
	        HttpURLConnection urlConnection = null;
	        try {
	            URL urlComic = new URL(comicUrl);
	            urlConnection = (HttpURLConnection)AppUtils.getURLConnection(urlComic);
	            urlConnection.setRequestMethod("GET");
	            urlConnection.connect();
	            
	            urlConnection = AppUtils.getProtectedConnection(urlConnection); 

	            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

	                InputStream is = urlConnection.getInputStream();
	                in = new BufferedReader(new InputStreamReader(is));
	                String sline = in.readLine();
	                while (sline != null) {
	                    body.append(sline);
	                    sline = in.readLine();
	                }

	            }
	        } catch (Exception ex) {
	            // Any failure, including one partway through reading, empties the body so a
	            // partial page is never parsed and url becomes null below.
	            body.setLength(0);
	        } finally {
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (IOException ex) {

	                }
	            }
	        }

	        // With no page body or no img element, url ends up null, and nothing is downloaded or
	        // broadcast.
	        if (body.length() > 0) {
	            Elements images = Jsoup.parse(body.toString()).select("img[src]");

	            if (images != null && images.size() > 0) {
	                url = images.first().attr("src");
	            } else {
	                url = null;
	            }
	        } else {
	            url = null;
	        }
	    }
	    
	    if (url != null) {

	    	byte[] imageBytes = null;
	    	HttpURLConnection connURL = null;

	        try {
	        	// The download uses the URL returned by AppUtils.switchImageServer, not the raw
	        	// src or extra.
	        	URL urlImage = new URL(AppUtils.switchImageServer(this, url));

	            connURL = (HttpURLConnection)AppUtils.getURLConnection(urlImage);
	            connURL.connect();

	            // The status code and body are read from the connection returned here, not the one
	            // connected above.
	            connURL = AppUtils.getProtectedConnection(connURL); 
	            
	            if (connURL.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            	InputStream is = new BufferedInputStream(connURL.getInputStream());

	            	// Chunks of up to 4000 bytes are copied into a buffer that starts at 100 KB,
	            	// until read returns -1 at the end of the stream.
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream(100*1024);

	            	byte buf[] = new byte[4000];
	
	            	while (true) {
	            	    int readBytes = is.read(buf);
	            	    if (readBytes <= 0) {
	            	        break;
	            	    }
	            	    baos.write(buf, 0, readBytes);
	            	}
	
	            	imageBytes = baos.toByteArray();
	            }

	        } catch (MalformedURLException mfue) {
	        } catch (IOException ex) {
	        } catch (Exception ex)  {
	        } finally {
	            if (connURL != null) {
	                connURL.disconnect();
	            }
	        }
	        
	        if (imageBytes != null) {
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	        	// RGB_565 stores two bytes per pixel with no alpha, which is half the size of the
	        	// default ARGB_8888.
	        	options.inPreferredConfig = Bitmap.Config.RGB_565; 
	        	Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
	        	
	        	if (bitmap != null) {
	        		
	        	    // Scaling uses the smaller of the two ratios so both sides fit within 256
	        	    // while the aspect ratio is kept. For a 512x1024 image, ratioW is 0.5 and
	        	    // ratioH is 0.25, so the result is 128x256.
	        	    if (bitmap.getWidth() > 256 || bitmap.getHeight() > 256) {
	        		
		        		double ratioW = (double)256 / bitmap.getWidth();
		        		double ratioH = (double)256 / bitmap.getHeight();
		        		double factor;
		        		if (ratioW < ratioH) {
		        			factor = ratioW;
		        		} else {
		        			factor = ratioH;
		        		}
		        		
		        		int newHeight = (int)(bitmap.getHeight() * factor);
		        		int newWidth = (int)(bitmap.getWidth() * factor);
		        		
		        		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		        		// The full-size bitmap is recycled once the scaled copy exists, because
		        		// only the copy is written.
		        		bitmap.recycle();
		        		
		        		bitmap = scaledBitmap;
	        	    }
	        		
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cover);
						// Quality 100 is the highest JPEG setting. The written file is what the
						// exists check at the top finds on later calls for the same id.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						bitmap.recycle();
					} catch (FileNotFoundException e) {
						
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								
							}
						}
					}
					
					// The action comes from the sender extra, so each caller picks the action that
					// its own receiver listens for.
					Intent i = new Intent();
					i.setAction(intent.getStringExtra("sender"));
					getBaseContext().sendBroadcast(i);
	        		
	        	}
	        	
	        }
	        
	    }

	}

}
