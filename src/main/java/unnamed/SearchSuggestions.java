/*
 * Fetches search suggestions for a keyword and returns them as a cursor with _id, suggest_keyword
 * and suggest_url columns. querySuggestions appends the URL-encoded keyword to a URL from
 * resources and downloads the reply with fetchUrl. It then reads the data attribute of each
 * suggestion element in the XML. Network and parse errors are swallowed, so the caller gets an
 * empty or partial cursor instead of an exception.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.Xml;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.URLFetcher;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

public class SearchSuggestions {

    private static final String LOGTAG = SearchSuggestions.class.getCanonicalName();

    private static String fetchUrl(String urlString) throws IOException {
        try {
            URLFetcher fetcher = new URLFetcher(urlString);
            fetcher.setTimeoutNativeCallback(3000);
            fetcher.setConnectTimeoutNativeCallback(5000);
            Response response = fetcher.execute();
            if (!response.isSuccessful()) {
                String status = response.toString();
                // Closing the body before throwing releases the failed response's connection.
                response.body().close();
                throw new IOException("SearchEngine returns error: " + status);
            }
            // string() reads the whole body and closes it.
            return response.body().string();
        } catch (IOException e) {
            throw e;
        }
    }

    public static Cursor querySuggestions(String keyword) {

        Context context = LemonUtilities.getApplicationContext();
        String urlString = context.getString(R.string.search_suggestion_url);
        try {
            // URLEncoder turns spaces into plus signs, so "cat videos" is appended as cat+videos.
            urlString += URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // UTF-8 is always supported in Java, so this raw append is not expected to run.
            urlString += keyword;
        }

        List<String> suggestions = new ArrayList<>();
        // Stays null when the fetch fails, which leaves the parser nothing to read.
        String response = null;
        try {
            response = fetchUrl(urlString);
        } catch (Exception ignored) {

        }
        // A parse error ends the loop but keeps the suggestions added so far.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("suggestion")) {
                        // A suggestion tag without a data attribute adds null.
                        suggestions.add(parser.getAttributeValue(null, "data"));
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
        }

        MatrixCursor matrixCursor =
                new MatrixCursor(
                        new String[]{
                                BaseColumns._ID,
                                "suggest_keyword",
                                "suggest_url"
                        });

        for (String suggestion : suggestions) {
            // Every row gets _id 0 and an empty suggest_url, so only the keyword differs between
            // rows.
            matrixCursor.addRow(new Object[]{0, suggestion, ""});
        }

        return matrixCursor;
    }
}
