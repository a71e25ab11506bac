/*
 * Adds saving, loading, new and delete of preset files to BrowserFragment. Subclasses supply
 * serializeItem to turn the current item into bytes, applyItem to apply loaded bytes, and
 * resetItem to clear the item. Saving runs through two dialogs: a name prompt answered in
 * onTextConfirmed, then, if a file of that name exists, an overwrite confirmation answered in
 * onPositive. Each dialog bundle carries a "what" key naming the step, the callbacks branch on it,
 * and reloadList then refreshes the engine, which calls onListChanged.
 */
package app.browser.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.TextInputDialogFragment;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.browser.BrowserSelection;
import com.sellavo.seqvence.editors.browser.FileUtils;

import java.io.File;

public abstract class PresetBrowserFragment extends BrowserFragment {

    protected abstract byte[] serializeItem();

    /**
     * The second argument receives the file extension from onClick, such as "kit" or "sfz", not
     * the item name.
     */
    protected abstract void applyItem(byte[] bytes, String name);

    protected abstract void resetItem();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_presets_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {

            case R.id.action_save:
                promptSaveName();
                break;
            default:
                // Returns false for anything but save, so the menu item is passed on to other
                // handlers.
                processed = false;
                break;
        }

        return processed;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    protected void createNewItem() {
        // Called from the "confirmNew" answer in onPositive, which closes the activity right
        // after.
        resetItem();
        Toast.makeText(getActivity(), "New " + this.itemName + " created.", Toast.LENGTH_SHORT)
                .show();

    }

    protected void promptSaveName() {

        Bundle state = new Bundle();
        state.putString("what", "saveItem");
        TextInputDialogFragment dialog = TextInputDialogFragment.newInstance(
                "Enter " + this.itemName + " name", getTag(), "", state);
        dialog.show(getFragmentManager(), "dialogEnterName");

    }

    @Override
    public void onTextConfirmed(String text, Bundle state) {
        if (state.getString("what").equals("renameItem")) {
            String oldFileName = state.getString("oldName");
            // The new name gains the item extension, so "Groove" with "mid" becomes "Groove.mid"
            // in rootDir.
            renameFile(oldFileName, addExtension(text));

            reloadList();
        } else if (state.getString("what").equals("saveItem")) {
            String saveName = text;
            String path = this.getRootDir() + File.separator + addExtension(text);
            File file = new File(path);
            if (file.exists()) {

                Bundle result = new Bundle();
                result.putString("what", "confirmOverwriteItem");
                // Stores the bare name, because saveItem adds the extension again when the
                // overwrite is confirmed.
                result.putString("name", saveName);
                String name = capitalize(this.itemName);

                ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                        null, getTag(), name + " with this name already exists.",
                        "Overwrite", "Cancel", result);
                dialog.show(getFragmentManager(), "dialogConfirm");
            } else {
                saveItem(saveName);

                reloadList();
            }
        }
    }

    /**
     * saveAs must be the bare name, since the extension is added here; the bytes are written as
     * serializeItem returns them.
     */
    protected void saveItem(String saveAs) {

        byte[] data = serializeItem();
        String path = this.getRootDir() + File.separator + addExtension(saveAs);

        // The user folder does not exist until the first item is saved into it.
        new File(this.getRootDir()).mkdirs();
        FileUtils.writeBytes(path, data);
    }

    @Override
    public void onClick(View btn) {
        // The parent handles home and up; this override adds load presses.
        super.onClick(btn);

        if (btn.getId() == R.id.btnLoad) {
            int position = this.listView.getPositionForView(btn);
            if (position == -1) {
                return;
            }

            if (this.adapter == null) {
                return;
            }

            BrowserSelection info = buildItemInfo(position);

            byte[] data = readItemBytes(info);

            String filePath = info.path;
            String extension = FileUtils.getExtension(filePath);

            // Null from readItemBytes, meaning nothing selected or a read failure, skips both the
            // apply and the toast.
            if (data != null) {

                applyItem(data, extension);

                String name = FileUtils.stripExtension(info.title);
                Toast toast = Toast.makeText(getActivity(), name + " loaded.",
                        Toast.LENGTH_SHORT);
                toast.show();
            }

        }

    }

    @Override
    public void onPositive(Bundle state) {

        if (state.getString("what").equals("confirmOverwriteItem")) {

            String saveName = state.getString("name");
            saveItem(saveName);

            reloadList();
        } else if (state.getString("what").equals("confirmDeleteItem")) {
            // The name is the entry's file name, extension included.
            String filePath = state.getString("name");
            deleteFile(filePath);

            reloadList();
        } else if (state.getString("what").equals("confirmNew")) {
            createNewItem();
            // Closes the host activity once the item is reset.
            getActivity().finish();
        }

    }

    @Override
    public void onNeutral(Bundle state) {

    }

}
