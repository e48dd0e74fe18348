package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Listens for the stream metadata load of one item. Success calls the activity's showTrackInfo
 * with the item captured at construction, whatever item is current when loading ends.
 */
final class Audio569829_StreamMetadataListener implements StreamMetadataTask.LoadListener {
	final Audio569829 audio;
	final AudioItem item;
	
	Audio569829_StreamMetadataListener(final Audio569829 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the activity; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
