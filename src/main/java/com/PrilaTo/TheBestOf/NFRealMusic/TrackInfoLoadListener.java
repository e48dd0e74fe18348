/*
 * A load listener that passes the item and the fetched metadata to the activity's showTrackInfo on
 * success; on an error it stores the html in lastBadHtml only for codes -3 and -1.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

final class TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
    final Audio569815 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio569815 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
