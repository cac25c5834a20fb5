/*
 * Plays one background music track from the assets through a single shared MediaPlayer and ties
 * playback to Android audio focus. load stores the AudioManager and calls resume, which solos the
 * music stream and requests focus. Focus changes then pause or restart the track. playMusic reuses
 * the player for each new track, and pause and resume turn the stream solo off and on around the
 * music.
 */
package com.privelio.playcoreandroid.audio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.privelio.playcoreandroid.filesystem.FileSystem;

import java.io.IOException;

public class AudioSystem
{
	private static MediaPlayer mediaPlayer;
	private static AudioManager audioManager = null;
	private static boolean hasAudioFocus = false;
	
	public static void load( AudioManager audMan )
	{
		// Drops any earlier player reference, so the next playMusic creates a new one.
		mediaPlayer = null;
		audioManager = audMan;
		resume();
	}
	
	// Handles changes in audio focus.
	protected static void onAudioFocusChange( int focusChange )
	{
		// Every kind of loss, including the duckable one, pauses the track rather than lowering
		// its volume.
		switch ( focusChange )
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				hasAudioFocus = true;
				resumeMusic();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				hasAudioFocus = false;
				pauseMusic();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				hasAudioFocus = false;
				pauseMusic();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				hasAudioFocus = false;
				pauseMusic();
				break;
			default:
				break;
		}
	}
	
	// Play Music
	public static void playMusic( String fileName, Boolean isLooping, float volume, float pan )
	{
		// Only the second dot segment is checked for .caf, so "theme.caf" becomes "theme.m4a"
		// while "a.b.caf" stays unchanged.
		String[] fileNameCheckAgainstiOS = fileName.split("\\.");
		if( fileNameCheckAgainstiOS.length >= 2 )
		{
			if( fileNameCheckAgainstiOS[1].compareTo("caf") == 0 )
				fileName = fileNameCheckAgainstiOS[0] + ".m4a";
		}

		if( mediaPlayer != null )
		{
			mediaPlayer.reset();
		}
		else if( mediaPlayer == null )
		{
			mediaPlayer = new MediaPlayer();
		}
		AssetFileDescriptor afd = FileSystem.getAFDForFile( fileName );
		try {
			mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
			afd.close();
			// Without focus the source is set but is neither prepared nor started.
			if( hasAudioFocus == true )
			{
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs even when loading threw, and applies looping and volume to whatever the player now
		// holds.
		updateMusic( isLooping, volume, pan );
	}
	
	public static void updateMusic( Boolean isLooping, float volume, float pan )
	{
		if( mediaPlayer != null )
		{
			mediaPlayer.setLooping(isLooping);
			// The same volume goes to both the left and right channels.
			mediaPlayer.setVolume( volume, volume );
		}
	}
	
	public static void pauseMusic()
	{
		if( mediaPlayer != null )
		{
			mediaPlayer.pause();
		}
	}
	
	public static void resumeMusic()
	{
		if( mediaPlayer != null && !mediaPlayer.isPlaying() )
		{
			mediaPlayer.start();
		}
	}
	
	public static void stopMusic()
	{
		if( mediaPlayer != null )
			mediaPlayer.stop();
	}

	// Pause music and release the music stream solo
	public static void pause()
	{
		if( audioManager != null )
		{
			pauseMusic();
			audioManager.setStreamSolo( AudioManager.STREAM_MUSIC, false );
		}
	}
	
	public static void resume()
	{
		if( audioManager != null )
		{
			audioManager.setStreamSolo( AudioManager.STREAM_MUSIC, true );
			if( hasAudioFocus == false )
			{
				// The flag is set before the request, so a repeated resume doesn't ask again. A
				// later loss event clears it.
				hasAudioFocus = true;
				audioManager.requestAudioFocus(
						new AudioManager.OnAudioFocusChangeListener()
						{
							@Override
							public void onAudioFocusChange(int focusChange)
							{
								AudioSystem.onAudioFocusChange( focusChange );
							}
						} ,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
			}
			
			resumeMusic();
		}
	}
}
