/*
 * Checks that ManifestService hands a published playlist only to a listener registered under the
 * same key, and stops doing so once that listener is unregistered.
 */
package com.lanteza.wms.manifest.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ManifestServiceTest {

	@Test
	void publishHandsTheManifestToListenersUntilTheyUnregister() {
		PlaylistKey key = new PlaylistKey("live", "_definst_", "manifestServiceTest", "m3u8");
		List<ManifestUpdate> updates = new ArrayList<>();
		// Held in a variable so the very same listener object is passed to both register and
		// unregister.
		Consumer<ManifestUpdate> listener = updates::add;
		MediaPlaylist playlist = new MediaPlaylist();

		ManifestService.registerManifestRequest(key, listener);
		// This key differs only in stream name, so the listener must not receive it.
		ManifestService.publishManifest(new PlaylistKey("live", "_definst_", "other", "m3u8"), new MediaPlaylist());
		ManifestService.publishManifest(key, playlist);
		ManifestService.unRegisterManifestRequest(key, listener);
		ManifestService.publishManifest(key, new MediaPlaylist());

		// Exactly one update is expected, so both the other-key publish and the publish after
		// unregistering must be ignored.
		assertEquals(1, updates.size());
		assertEquals(key, updates.get(0).getPlaylistKey());
		// assertSame requires the exact instance that was published, not an equal copy.
		assertSame(playlist, updates.get(0).getManifest());
	}
}
