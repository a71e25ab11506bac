/*
 * Background task that copies the whole content behind a URI into memory, wraps the bytes in an
 * InflatingStream and hands it to the PianoRollFragment's onLoaded on the UI thread. Any IO
 * failure is printed and yields null, so onLoaded must cope with a null stream.
 */
package app.editor.base;

import android.net.Uri;
import android.os.AsyncTask;

import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import midi.InflatingStream;

class LoadUriTask extends AsyncTask<Uri, Void, InflatingStream> {
    final PianoRollFragment fragment;

    LoadUriTask(PianoRollFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected InflatingStream doInBackground(Uri... uris) {
        InflatingStream result = null;
        try {
            // Only the first URI is read, and the fragment must still be attached to an activity
            // while this runs in the background.
            InputStream is = fragment.getActivity().getContentResolver().openInputStream(uris[0]);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            try {
                FileUtils.copyStream(is, bos);
            } finally {
                is.close();
            }
            byte[] data = bos.toByteArray();
            bos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            result = new InflatingStream(bais);
            bais.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(InflatingStream inflatingStream) {
        fragment.onLoaded(inflatingStream);
    }
}
