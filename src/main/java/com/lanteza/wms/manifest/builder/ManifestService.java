/*
 * Static registry shared by every caller. publishManifest stores a playlist's latest manifest and
 * calls that playlist's listeners synchronously on the publishing thread. Register and unregister
 * manage those listeners, and getManifestModel looks a manifest up from request properties. Both
 * maps last as long as the class, so entries left by one user remain for the next.
 */
package com.lanteza.wms.manifest.builder;

import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoStreamingConstantsStrings;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.manifest.model.ManifestModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Keeps the latest manifest of each playlist and hands each one published to the listeners of its playlist.
 */
public class ManifestService {
	private static final Map<PlaylistKey, ManifestModel> manifests = new ConcurrentHashMap<>();
	/**
	 * CopyOnWriteArrayList lets a listener unregister itself while publishManifest is iterating,
	 * since forEach walks a snapshot.
	 */
	private static final Map<PlaylistKey, List<Consumer<ManifestUpdate>>> listeners = new ConcurrentHashMap<>();

	public static void publishManifest(PlaylistKey playlistKey, ManifestModel manifest) {
		// Stored before notifying, so a listener that reads the manifest back gets this one.
		manifests.put(playlistKey, manifest);
		ManifestUpdate update = new ManifestUpdate(playlistKey, manifest);
		// A key with no listeners iterates an empty list and notifies nobody.
		listeners.getOrDefault(playlistKey, List.of()).forEach(listener -> listener.accept(update));
	}

	public static void registerManifestRequest(PlaylistKey playlistKey, Consumer<ManifestUpdate> listener) {
		// Registering the same listener twice adds it twice, and each publish then calls it twice.
		listeners.computeIfAbsent(playlistKey, key -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void unRegisterManifestRequest(PlaylistKey playlistKey, Consumer<ManifestUpdate> listener) {
		List<Consumer<ManifestUpdate>> keyListeners = listeners.get(playlistKey);
		if (keyListeners != null) {
			keyListeners.remove(listener);
		}
	}

	/**
	 * the latest manifest of the playlist that the properties name, or null
	 */
	public static ManifestModel getManifestModel(Map<String, String> properties, IHTTPStreamerSession httpSession, RequestInfo requestInfo) {
		// An absent property gives a null part, and the lookup then misses unless a key with the
		// same null part was published.
		PlaylistKey playlistKey = new PlaylistKey(properties.get(CupertinoStreamingConstantsStrings.replace("", 10)),
				properties.get(CupertinoStreamingConstantsStrings.replace("", 2583)),
				properties.get(CupertinoStreamingConstantsStrings.replace("", 6)),
				properties.get(CupertinoStreamingConstantsStrings.replace("", 125)));
		return manifests.get(playlistKey);
	}
}
