package com.mivorio.dev331365.app1001184;

/**
 * The type of Audio558659's playlistLoadTask field, which the page only clears; the playlist
 * managers do the loading.
 */
class PlaylistLoadTask {
}
