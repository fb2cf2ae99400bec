/*
 * Shows Radio65604's track-info dialog using only the item's title and description. It clears the
 * pending track-info fetch, blanks the artist, album, year and Shoutcast fields, resets the scroll
 * position and logs an analytics event.
 */
package com.mivorio.dev295341.app366048;

final class Radio65604TrackInfoFallback implements Runnable {
						final Radio65604 radio;
						final AudioItem item;

						Radio65604TrackInfoFallback(Radio65604 radio, AudioItem audioItem) {
							this.radio = radio;
							item = audioItem;
						}

						@Override
						public final void run()
						{ 
							radio.removeDialog(Radio65604.Key_Get_Track_Info);
							radio.trackInfoTask = null; radio.pendingTrackItem = null;
							// Removing the dialog before showing it makes Android build it again
							// from the fields set below, instead of reusing the one it built
							// earlier.
							radio.removeDialog(Radio65604.Key_Track_Info);
							radio.trackInfoTitle = item.title;
							radio.trackInfoArtist = "";
							radio.trackInfoAlbum = "";
							radio.trackInfoYear = "";
							radio.trackInfoShoutcast = "";
							radio.trackInfoDescription = item.description;
					   		radio.trackInfoScrollY = 0;
							radio.showingTrackInfo = true;
				    		radio.showDialog(Radio65604.Key_Track_Info);
				    		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
						}
					}
