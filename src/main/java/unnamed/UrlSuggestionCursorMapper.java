/*
 * Maps each row of a URL suggestion cursor to a UrlSuggestion, reading id, keyword, url and an
 * integer type that SuggestionAdapter.SuggestionType.ofValue converts.
 */
package unnamed;

import android.database.Cursor;

import com.fenvoro.appTV.model.UrlSuggestion;

public final class UrlSuggestionCursorMapper extends CursorMapper {

    private static int idColumn;
    private static int keywordColumn;
    private static int urlColumn;
    private static int typeColumn;

    @Override
    protected final void bindColumns() {
        // Fixed positions: the cursor must return id, keyword, url and type as columns 0 to 3, in
        // that order.
        idColumn = 0;
        keywordColumn = 1;
        urlColumn = 2;
        typeColumn = 3;
    }

    @Override
    protected final Object mapRow(Cursor row) {
        // The column indexes are static and stay zero until bindColumns runs, so rows are read
        // correctly only after it has been called.
        int id = row.getInt(idColumn);
        String keyword = row.getString(keywordColumn);
        String url = row.getString(urlColumn);
        int type = row.getInt(typeColumn);

        UrlSuggestion.Builder builder = new UrlSuggestion.Builder();
        builder.id = id;
        builder.keyword = keyword;
        builder.url = url;
        builder.suggestType = SuggestionAdapter.SuggestionType.ofValue(type);
        return builder.build();
    }

}
