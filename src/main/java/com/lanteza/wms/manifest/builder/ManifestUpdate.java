package com.lanteza.wms.manifest.builder;

import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.manifest.model.ManifestModel;

/**
 * A manifest published for a playlist, as handed to the listeners of that playlist.
 */
public class ManifestUpdate {
	private final PlaylistKey playlistKey;
	private final ManifestModel manifest;

	/**
	 * Holds both as given; the manifest is the same object that was published.
	 */
	public ManifestUpdate(PlaylistKey playlistKey, ManifestModel manifest) {
		this.playlistKey = playlistKey;
		this.manifest = manifest;
	}

	public PlaylistKey getPlaylistKey() {
		return playlistKey;
	}

	public ManifestModel getManifest() {
		return manifest;
	}
}
