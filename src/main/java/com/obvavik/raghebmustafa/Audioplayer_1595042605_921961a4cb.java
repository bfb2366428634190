package com.obvavik.raghebmustafa;

/**
 * STUB (to be written).
 */
public class Audioplayer_1595042605_921961a4cb extends AndromoActivity {

	String trackLoadError;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
	boolean showingTrackInfo;

	void handleTrackResult(AudioItem item, TrackResult result) { }
	void stopTrackInfoLoading() { }
	void updateTrackInfo() { }
	void refreshViews() { }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audioplayer_main);
	}
}
