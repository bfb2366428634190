package com.obvavik.raghebmustafa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The tracks of one screen, with the fields that the playlist managers copy, and the index of
 * the track that AudioService is on. A playlist is saved as a serialized object after the time it
 * was saved; its player state is not saved.
 */
public class Playlist implements Serializable {

	private static final long serialVersionUID = 1L;

	final String id;
	String title;
	String name;
	String source;
	String defaultTitle;
	String description;
	String imageUrl;
	String author;
	String link;
	String creator;
	String category;
	String coverImage;
	String albumName;
	/**
	 * The screen that made this playlist, by class name and by the name its screens contain.
	 */
	String ownerClassName;
	String ownerName;
	transient AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	Playlist(String id) {
		this.id = id;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Two playlists match when they have the same id, whatever their tracks.
	 */
	boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Reads a saved playlist and its saving time from the app's private file, or saves one there.
	 * Setting state to CANCELLED from another thread stops a load that is running.
	 */
	static class PlaylistLoader {

		enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile State state = State.IDLE;
		/**
		 * When the loaded playlist was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it cannot
		 * be read as a playlist.
		 */
		void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				long savedAt = in.readLong();
				if (isCancelled()) {
					return;
				}
				Playlist loaded = (Playlist) in.readObject();
				if (!isCancelled()) {
					timestamp = savedAt;
					playlist = loaded;
					state = State.DONE;
				}
			} catch (IOException e) {
				fail();
				throw e;
			} catch (ClassNotFoundException | ClassCastException e) {
				fail();
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		/**
		 * The loaded playlist, or the one to save; null once cancelled.
		 */
		Playlist getPlaylist(Context context) {
			return isCancelled() ? null : playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeLong(System.currentTimeMillis());
				out.writeObject(playlist);
			} catch (IOException e) {
				fail();
				throw e;
			}
			if (!isCancelled()) {
				state = State.DONE;
			}
		}

		private void fail() {
			if (!isCancelled()) {
				state = State.FAILED;
			}
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a playlist from the resource arrays of its tracks, keeping the fields copied into it.
	 * cancel() from another thread stops it; a cancelled expander assembles nothing.
	 */
	static class PlaylistExpander {

		private enum State { IDLE, EXPANDING, ASSEMBLING, DONE, CANCELLED }

		private volatile State state = State.IDLE;
		final String id;
		String title;
		String name;
		String source;
		String defaultTitle;
		String description;
		String imageUrl;
		String author;
		String link;
		String creator;
		String category;
		String coverImage;
		String albumName;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One track for each file; a missing title, description or track type is left empty.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (setState(State.EXPANDING)) {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
				}
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		Playlist assemble() {
			if (!setState(State.ASSEMBLING)) {
				return null;
			}
			Playlist playlist = new Playlist(id);
			playlist.title = title;
			playlist.name = name;
			playlist.source = source;
			playlist.defaultTitle = defaultTitle;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.creator = creator;
			playlist.category = category;
			playlist.coverImage = coverImage;
			playlist.albumName = albumName;
			playlist.items.addAll(items);
			return setState(State.DONE) ? playlist : null;
		}

		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		private synchronized boolean setState(State value) {
			if (state == State.CANCELLED) {
				return false;
			}
			state = value;
			return true;
		}

		/**
		 * A finished expander stays finished.
		 */
		synchronized void cancel() {
			if (state != State.DONE) {
				state = State.CANCELLED;
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isExpanding() {
			return state == State.EXPANDING;
		}

		boolean isAssembling() {
			return state == State.ASSEMBLING;
		}
	}
}
