package com.PrilaTo.TheBestOf.NFRealMusic;

final class Audio569829$18 implements Runnable {
	final /*synthetic*/ Audio569829 audio;
	final /*synthetic*/ AudioItem item;
	
	Audio569829$18(final Audio569829 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio569829.access$5300(audio);
		Audio569829.access$5500(audio);
		// Only title and description come from the item; every other field is blanked, as when no
		// details were found.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio569829.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
