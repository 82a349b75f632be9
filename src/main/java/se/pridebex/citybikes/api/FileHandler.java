/*
 * Downloads one PDF station map per city into the app's external files directory and reports which
 * cities there are and where each map file is kept. URL_PATHS maps a city name to a URL prefix,
 * and the current year plus ".pdf" completes the URL. The local file name holds only the city, not
 * the year, so a file saved once is never downloaded again, even in a later year. getFile and
 * offLineMapExist build the same path that DownloadFromUrl writes to.
 */
package se.pridebex.citybikes.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public abstract class FileHandler {

    /**
     * Public, mutable and filled in the static block; its keys are the city names used both in
     * file names and in getCities.
     */
    public static Map<String, String> URL_PATHS;

    /**
     * %s receives the city, so "Stockholm" becomes CB_karta_cykelstationer_Stockholm.pdf.
     */
    public static final String FILE_NAME = "CB_karta_cykelstationer_%s.pdf";

    /**
     * The "cyclemap.uploads" system property can override the base; the literal is used when it is
     * unset.
     */
    private static final String UPLOADS_URL =
            System.getProperty("cyclemap.uploads", "http://www.cyclemap.example/Uploads");

    static {
        URL_PATHS = new HashMap<String, String>();
        URL_PATHS.put("Stockholm", UPLOADS_URL + "/CB_STHLM_karta_cykelstationer_");
        URL_PATHS.put("Uppsala", UPLOADS_URL + "/CB_UPPSALA_karta_cykelstationer_");
    }

	/**
	 * Does blocking network and file I/O on the calling thread and can take as long as every
	 * missing map takes to download.
	 */
	public static void DownloadFromUrl(Context context) {
        for(Map.Entry<String, String> entry : URL_PATHS.entrySet()) {
            try {
                String path = context.getExternalFilesDir(null).getPath() + String.format("/"+FILE_NAME, entry.getKey());
                int year = Calendar.getInstance().get(Calendar.YEAR);
                // For a given year Y, the URL is the city's prefix followed by Y and ".pdf".
                URL url = new URL(entry.getValue() + year + ".pdf");

                File file = new File(path);
                // Any existing file counts as done, whatever year it was downloaded in.
                if (!file.exists()) {
                    long startTime = System.currentTimeMillis();
				    /* Open a connection to that URL. */
                    URLConnection ucon = url.openConnection();

				    /*
                     * Define InputStreams to read from the URLConnection.
	     			 */
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

				    /*
	     			 * Read bytes to the Buffer until there is nothing more to
		    		 * read(-1).
	     			 */
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    int current;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                    bis.close();

				    /* Write the bytes read to the file. */
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.close();
                    Log.d("ImageManager", "download ready in"
                            + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
                }
            } catch (IOException e) {
                Log.d("ImageManager", "Error: " + e);
            }
        }

    }

    /**
     * Returns the city names in HashMap iteration order, which is not guaranteed to be stable or
     * alphabetical.
     */
    public static CharSequence[] getCities() {
        List<CharSequence> list = new ArrayList<CharSequence>();
        for(Map.Entry<String, String> entry : URL_PATHS.entrySet()) {
            String city = entry.getKey();
            list.add(city);
        }

        CharSequence[] cs = new CharSequence[list.size()];
        return list.toArray(cs);
    }

    /**
     * Builds the path whether or not the file exists; check offLineMapExist before opening it.
     */
    public static File getFile(Context context, String city) {
        String path = context.getExternalFilesDir(null).getPath()
                + "/"
                + String.format(FILE_NAME, city);
        File file = new File(path);
        return file;
    }

    public static boolean offLineMapExist(Context context, String city) {
        String path = context.getExternalFilesDir(null).getPath()
                + "/"
                + String.format(FILE_NAME, city);
        File file = new File(path);
        return file.exists();
    }
}
