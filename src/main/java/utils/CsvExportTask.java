package utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a CSV file of customers to a document the user picked: the header (EXPECTED_HEADER, the
 * columns the import reads) and the rows given; mode 10 writes the empty template. The listener
 * hears of the file once it is written.
 */
public class CsvExportTask extends AsyncTask<Void, Void, Boolean> {
    public static final String EXPECTED_HEADER =
            "Name,Id,GSTIN,PAN,Tax,Phone,Phone 2,Landline,E-mail,Address line 1,Address line 2";

    public interface ImportListener {
        /** The file was written (isCreateFile: it was made from nothing); null when it could not be. */
        void onFilePicked(boolean isCreateFile, Uri fileUri);
    }

    private final Context context;
    private final ImportListener listener;
    private final int mode;
    private final Uri fileUri;
    private final List<String[]> rows;

    public CsvExportTask(Context context, ImportListener listener, int mode, Uri fileUri, List<String[]> rows) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.mode = mode;
        this.fileUri = fileUri;
        this.rows = rows;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        StringBuilder text = new StringBuilder(EXPECTED_HEADER).append('\n');
        for (int i = 0; mode != 10 && rows != null && i < rows.size(); i++) {
            String[] row = rows.get(i);
            for (int j = 0; j < row.length; j++) {
                if (j > 0) {
                    text.append(',');
                }
                text.append(csvField(row[j]));
            }
            text.append('\n');
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(fileUri, "wt")) {
            if (out == null) {
                return false;
            }
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | SecurityException e) {
            Log.e("CsvExportTask", "Cannot write " + fileUri, e);
            return false;
        }
    }

    private static String csvField(String s) {
        if (s == null || (s.indexOf(',') < 0 && s.indexOf('"') < 0
                && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)) {
            return String.valueOf(s);
        }
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    @Override
    protected void onPostExecute(Boolean written) {
        listener.onFilePicked(true, written ? fileUri : null);
    }
}
