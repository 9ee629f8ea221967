/*
 * Base for receivers that keep text in an app-private file named at construction. store appends
 * text, getResult reads the whole file back as one string, and clear deletes it. Subclasses decide
 * what text each received value becomes.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.content.Context;
import android.util.Log;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public abstract class StoringReceiver implements DataReceiver<String> {
    private final Context context;
    private final String filename;

    StoringReceiver(Context context, String filename) {
        this.context = context;
        this.filename = filename;
    }

    void store(String content) {
        Log.d("StoringReceiver", "store() called with: " + "content = [" + content.replace("\n", "") + "]");
        storeRaw(content);
    }

    /**
     * Each call opens the file in append mode, creating it if absent, then writes and closes it;
     * synchronized keeps concurrent writes on this instance from interleaving.
     */
    private synchronized void storeRaw(String content) {
        try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_APPEND);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                        outputStream)) {
            outputStreamWriter.write(content);
        } catch (IOException e) {
            // Write failures are only logged; the content is dropped and the caller is not told.
            Log.e("StoringReceiver", "storeRaw: ", e);
        }
    }

    @Override
    public void clear() {
        context.deleteFile(filename);
    }

    @Override
    public String getResult() {
        Log.d("StoringReceiver", "getStorage() called");

        String result = "";

        // A missing file, as before anything is stored or after clear, raises
        // FileNotFoundException, which the catch below turns into an empty result.
        try (FileInputStream inputStream = context.openFileInput(filename);
                InputStreamReader reader = new InputStreamReader(inputStream)) {
            StringBuilder stringBuilder = new StringBuilder();

            int c;
            while ((c = reader.read()) != -1) {
                stringBuilder.append((char) c);
            }

            result = stringBuilder.toString();
        } catch (IOException e) {
            Log.e("StoringReceiver", "getResult: ", e);
        }

        return result;
    }
}
