/*
 * Holds one offer together with whether its row shows the image or the info panel, resolved
 * against a mode shared through TextViewModeProvider. The provider carries a global mode and the
 * time it was last set; each offer stores its own toggle choice per global mode and the time of
 * its last toggle. isInfoState lets a newer global change win, resetting the offer's choices, and
 * otherwise uses the choice kept for the current global mode, which is the only one
 * toggleInfoState changes.
 */
package com.brivovio.qandroidapp.adapter;

import com.brivovio.qandroidapp.searchobjects.QOffer;

public class QOfferWithState {
    public enum InfoViewMode {
        Image, Info;
        public InfoViewMode toggle() {
            return this == Image ? Info : Image;
        }
    }

    /**
     * Shared mode plus the time of its last update; changes go through updateMode so the timestamp
     * moves with them.
     */
    public static class TextViewModeProvider {
        private InfoViewMode mode;

        private long timeStamp;

        public TextViewModeProvider(InfoViewMode mode) {
            updateMode(mode);
        }

        public void updateMode(InfoViewMode mode) {
            this.mode = mode;
            this.timeStamp = System.currentTimeMillis();
        }

        public InfoViewMode getMode() {
            return mode;
        }

        public long getTimeStamp() {
            return timeStamp;
        }
    }

    private final TextViewModeProvider viewModeProvider;
    /**
     * 0 until the first toggle, so an untoggled offer follows the provider's mode.
     */
    private long timeStamp;
    public final QOffer offer;

    public InfoViewMode modeSelectionFromImageView;
    public InfoViewMode modeSelectionFromInfoView;

    public QOfferWithState(final TextViewModeProvider viewModeProvider, final QOffer offer) {
        this.viewModeProvider = viewModeProvider;
        this.offer = offer;
        initDefaultModeSelections();
    }

    private void initDefaultModeSelections() {
        this.modeSelectionFromImageView = InfoViewMode.Image;
        this.modeSelectionFromInfoView = InfoViewMode.Info;
    }

    public void toggleInfoState() {
        timeStamp = System.currentTimeMillis();
        if (viewModeProvider.mode == InfoViewMode.Image) {
            modeSelectionFromImageView = modeSelectionFromImageView.toggle();
        } else {
            modeSelectionFromInfoView = modeSelectionFromInfoView.toggle();
        }
    }

    public boolean isInfoState() {
        final boolean sourceIsInfoAndAlreadyInInfoMode = modeSelectionFromInfoView == InfoViewMode.Info;
        final boolean sourceIsImageAndInInfoMode = modeSelectionFromImageView == InfoViewMode.Info;
        final boolean textViewSourceIsPickedInTime = viewModeProvider.getTimeStamp() > timeStamp;
        final boolean result;
        if (textViewSourceIsPickedInTime) {
            initDefaultModeSelections();
            result = viewModeProvider.getMode() == InfoViewMode.Info;
        } else if (viewModeProvider.getMode() == InfoViewMode.Info) {
            result = sourceIsInfoAndAlreadyInInfoMode;
        }
        else if (viewModeProvider.getMode() == InfoViewMode.Image) {
            result = sourceIsImageAndInInfoMode;
        } else {
            throw new RuntimeException("Unexpcted state");
        }

        return result;
    }
}
