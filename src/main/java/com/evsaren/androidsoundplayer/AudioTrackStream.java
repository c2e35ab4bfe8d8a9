package com.evsaren.androidsoundplayer;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

//
// AudioTrackのStreamMode監視クラス
///
public class AudioTrackStream {
	private AudioTrack	audioTrackStream;	// AudioTrack本体

	private WavInfo		wavInfo;			// サンプルレート等の情報
	private byte[]		audioData;			// 再生中のサウンドデータ

	private Thread		streamPlay;			// ストリーム再生用スレッド
	private int         streamBufSize;      // ストリーミング再生用バッファサイズ
	private int			streamPos;			// ストリーミング再生位置
	private long		writtenSize;		// play以降に書き込んだバイト数
	private volatile boolean	isStreamPlay;	// 再生中か
	private boolean		isLoop;				// ループあり／なしモード


	/// インスタンス生成
	///
	public boolean create(int freqRate, int channel, int bitpersample) {
		// WAVEファイルの各種パラメータ解析
		//------------------------------------------------
		wavInfo = new WavInfo();
		if (wavInfo == null) return false;
		//------------------------------------------------

		// AudioTrackのStreamモード用のインスタンス作成
		streamBufSize = AudioTrack.getMinBufferSize(freqRate, channel, bitpersample);
		audioTrackStream = new AudioTrack(AudioManager.STREAM_MUSIC, freqRate, channel,
															bitpersample, streamBufSize,
															AudioTrack.MODE_STREAM);
		if (audioTrackStream == null) return false;

		final AudioTrackStream me = this;
		audioTrackStream.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onPeriodicNotification(AudioTrack track) {
				// 使わない処理
			}

			@Override
			public void onMarkerReached(AudioTrack track) {
				// The marker is acted on only while playing, so the marker cleared in stop does
				// not restart or stop playback.
				if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					if (isLoop) {
						// Looping rewinds the read position to the sample start; the writer thread
						// keeps running, and the lock keeps it from writing over the rewind.
						synchronized (me) {
							streamPos = wavInfo.getFrequencyDataOffset();
						}
					} else {
						me.stop();
					}
				}
			}
		});

		return true;
	}

	/// インスタンス削除
	///
	public void delete()
	{
		stop();

		if(audioTrackStream != null) {
			audioTrackStream.release();
			audioTrackStream = null;
		}
		if (audioData != null) audioData = null;
		if (wavInfo != null) wavInfo = null;
	}


	/// サウンドデータをロードする
	///
	public boolean loadSoundData(String path)
	{
		boolean res = false;
		if (wavInfo == null) return res;

		try {
			if (audioTrackStream != null) {
				File srcFile = new File(path);
				InputStream is = new FileInputStream(srcFile);

				if (audioData != null) audioData = null;
				audioData = new byte[(int) srcFile.length()];
				is.read(audioData);
				is.close();
				if (wavInfo.analyze(audioData)) res = true;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			res = false;

		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}

		return res;
	}

	/// 音声ストリーム再生を行う
	///
	public void play(boolean isLoop) {
		if (wavInfo == null) return;
		play(wavInfo.getFrequencyDataOffset(), isLoop);
	}

	public void play(int pos, final boolean isLoop) {
		if ((audioTrackStream == null) || (audioData == null)) return;

		// 再生中の場合は、再生を停止
		stop();

		// After a pause at the end nothing is left to write: a loop starts over, else it stays stopped.
		if (pos >= wavInfo.getFrequencyDataOffset() + wavInfo.getFrequencyDataSize()) {
			if (!isLoop) return;
			pos = wavInfo.getFrequencyDataOffset();
		}

		// ストリーム再生用
		streamPlay = new Thread() {
			public synchronized void run() {
				// The thread runs until stop clears isStreamPlay, and stop waits for it to end.
				while (isStreamPlay) {
					writeAudioData();
					Thread.yield();
				}
			}
		};

		audioTrackStream.play();
		streamPos = pos;
		writtenSize = 0;
		AudioTrackStream.this.isLoop = isLoop;
		// This must be true before start, or run sees false and exits at once.
		isStreamPlay = true;
		if (!streamPlay.isAlive()) streamPlay.start();
	}


	/// ストリーミング再生用の書き込み処理を行う
	///
	private synchronized void writeAudioData() {
		if (wavInfo == null) return;

		int writeSize;
		// end of stream の動作用更新
		if (wavInfo.getFrequencyDataOffset() + wavInfo.getFrequencyDataSize() - streamPos <= streamBufSize) {
			writeSize = wavInfo.getFrequencyDataOffset() + wavInfo.getFrequencyDataSize() - streamPos;
			// The marker counts frames since play, and is set once, with the last bytes of a pass.
			if (writeSize > 0) audioTrackStream.setNotificationMarkerPosition(
					(int) ((writtenSize + writeSize) / wavInfo.getBlockSize()));
		} else {
			writeSize = streamBufSize;
		}
		audioTrackStream.write(audioData, streamPos, writeSize);
		streamPos += writeSize;
		writtenSize += writeSize;
	}

	/// サウンド再生を停止する
	///
	public void stop()
	{
		isStreamPlay = false;
		if (audioTrackStream != null) {
			audioTrackStream.stop();
			audioTrackStream.setNotificationMarkerPosition(0);
		}
		if (streamPlay != null) {
			while (streamPlay.isAlive()) Thread.yield();
			streamPlay = null;
		}
	}

	/// サウンド再生を一時停止する
	///
	public void pause()
	{
		// Pause is a full stop that keeps streamPos and isLoop, so resume continues from there
		// in the same loop mode.
		stop();
	}

	/// サウンド再生を再開する
	///
	public void resume()
	{
		// This replays from the saved position with the loop mode that play was given.
		play(streamPos, isLoop);
	}


	/// サウンドボリュームを変更する
	///
	public void setVolume(float volume)
	{
		if(audioTrackStream == null) return;
		audioTrackStream.setStereoVolume(volume, volume);
	}
}
