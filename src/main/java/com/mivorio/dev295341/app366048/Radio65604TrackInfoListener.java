/*
 * Receives metadata read for an audio item, clears Radio65604's pending track-info fetch and fills
 * its track-info fields from that metadata. The title and description come from the item, and null
 * metadata blanks the artist, album and year. It then reopens the track-info dialog and logs an
 * analytics event.
 */
package com.mivorio.dev295341.app366048;

final class Radio65604TrackInfoListener implements TrackInfoListener {
						final Radio65604 radio;
						final AudioItem item;

						Radio65604TrackInfoListener(Radio65604 radio, AudioItem audioItem) {
							this.radio = radio;
							item = audioItem;
						}

						@Override
						public final void onTrackInfo(TrackMetadata trackMetadata) {
							radio.removeDialog(Radio65604.Key_Get_Track_Info);
							radio.trackInfoTask = null; radio.pendingTrackItem = null;
							radio.trackInfoTitle = item.title;
							if (trackMetadata != null) {
								radio.trackInfoArtist = trackMetadata.artist;
								radio.trackInfoAlbum = trackMetadata.album;
								radio.trackInfoYear = trackMetadata.year;
							} else {
								radio.trackInfoArtist = "";
								radio.trackInfoAlbum = "";
								radio.trackInfoYear = "";
							}
							radio.trackInfoShoutcast = "";
							radio.trackInfoDescription = item.description;
					   		radio.trackInfoScrollY = 0;
							radio.showingTrackInfo = true;
					   		// Removing the dialog first throws away any copy built earlier, so the
					   		// dialog shown next is created from the fields just set.
					   		radio.removeDialog(Radio65604.Key_Track_Info);
				    		radio.showDialog(Radio65604.Key_Track_Info);
				    		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
						}
					} // TrackInfoListener
