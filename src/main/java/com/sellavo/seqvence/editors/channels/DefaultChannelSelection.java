/*
 * Selection policy with at most one activated channel and any number of selected ones. Both
 * gestures first move activation to the touched item. A long press then always toggles that item's
 * selection, while a tap toggles it only when at least one channel is already selected.
 */
package com.sellavo.seqvence.editors.channels;

import app.util.Preconditions;

public class DefaultChannelSelection implements ChannelSelectionRule {

    /**
     * With zero activated, the item becomes activated. With one activated, if that one is another
     * item, activation is cleared everywhere and moved here; if it is this item, nothing changes.
     * More than one breaks the one-activated rule and fails the precondition.
     */
    private void updateActivation(ViewChannelsNew channelsList, ChannelItem item) {
        int numActivated = channelsList.getNumActivated();
        if (numActivated == 0) {
            item.setChannelActivated(true);
        } else if (numActivated == 1) {
            if (item.isChannelActivated() == false) {
                channelsList.clearActivation();
                item.setChannelActivated(true);
            }
        } else if (numActivated > 1) {
            // Assume this should never happen
            Preconditions.check(false);
        }
    }

    @Override
    public void handleLongPress(ViewChannelsNew channelsList, ChannelItem item) {

        updateActivation(channelsList, item);

        int numSelected = channelsList.getNumSelected();

        // The single-selected and multiple-selected branches both deselect the item, so a long
        // press toggles in every valid case.
        if (item.isChannelSelected()) {
            if (numSelected == 0) {
                // This should never happen
                Preconditions.check(false);
            } else if (numSelected == 1) {
                item.setChannelSelected(false);
            } else {
                // allow toggle selection even if multiple selected
                item.setChannelSelected(false);
            }
        } else {
            // At this point item.isChannelSelected() == false
            item.setChannelSelected(true);
        }
    }

    @Override
    public void handleTap(ViewChannelsNew channelsList, ChannelItem item) {

        updateActivation(channelsList, item);

        int numSelected = channelsList.getNumSelected();
        if (numSelected == 0) {
            // Tap only changes selection while some channel is selected
            return;
        }

        if (item.isChannelSelected()) {
            item.setChannelSelected(false);
        } else {
            item.setChannelSelected(true);
        }
    }
}
