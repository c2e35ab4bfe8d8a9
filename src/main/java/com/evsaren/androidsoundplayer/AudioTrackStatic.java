/*
 * Loads a whole WAV file into memory, parses its header with WavInfo and plays the samples through
 * one AudioTrack in static mode. create(String) reads the file into a byte array and hands it to
 * create(byte[]). That method builds a track sized to the data chunk and copies the samples into
 * it on a background thread, which sets loadComplete once every byte was accepted. play acts only
 * after that flag is set. stop, pause, resume and setVolume pass straight to the track while it
 * exists, and delete stops and releases it.
 */
package com.evsaren.androidsoundplayer;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// AudioTrackのStaticMode監視クラス
///
public class AudioTrackStatic {
	private AudioTrack	audioTrackStatic;	// AudioTrack本体

	private byte[]		audioData;			// 再生中のサウンドデータ
	private WavInfo		wavInfo;			// サンプルレート等の情報


	private boolean		firstPlay;			// 最初の再生か
	private volatile boolean	loadComplete;	// 読み込み完了しているか


	/// インスタンス生成
	///
	public boolean create(String path) {
		// An empty path fails before the file system is touched.
		if (path.isEmpty()) return false;

		byte[] tmpDat;
		try {
			File srcFile = new File(path);
			InputStream is = new FileInputStream(srcFile);

			// The buffer holds the whole file, header included, because analyze parses from offset
			// 0 and the track later copies from the data chunk's offset within this same array.
			tmpDat = new byte[(int) srcFile.length()];
			is.read(tmpDat);
			is.close();

		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// byteにデータを読み込めたので、共通メソッドに処理を移譲
		return create(tmpDat);
	}

	public boolean create(byte[] data) {
		if (data == null) return false;

		// WAVEファイルの各種パラメータ解析
		//------------------------------------------------
		wavInfo = new WavInfo();
		if (wavInfo == null) return false;
		// The first play skips reloadStaticData, since the data was just written; later plays
		// reload it to rewind to the start.
		firstPlay = true;
		// Stays false until the writer thread finishes; it is volatile so play, on the caller's
		// thread, sees the update.
		loadComplete = false;

		audioData = data;
		// Sample rate, channel mask, encoding and buffer size all come from the parsed header, so
		// analyze must succeed before the track is built.
		if (!wavInfo.analyze(data)) return false;
		//------------------------------------------------

		// AudioTrackのStaticモード用のインスタンス作成
		audioTrackStatic = new AudioTrack(AudioManager.STREAM_MUSIC, wavInfo.getSamplingRate(),
														wavInfo.getChannelNum(), wavInfo.getBitPerSample(),
														wavInfo.getFrequencyDataSize(),
														AudioTrack.MODE_STATIC);
		if (audioTrackStatic == null) return false;

		// サウンド読み込み用
		Thread staticPlay = new Thread() {
			public synchronized void run() {
				int writed = audioTrackStatic.write(audioData,
						wavInfo.getFrequencyDataOffset(),
						wavInfo.getFrequencyDataSize());

				// Only a full transfer sets the flag; after a short write it stays false and play
				// does nothing.
				if (writed == wavInfo.getFrequencyDataSize())
					loadComplete = true;
			}
		};

		// データ転送のみ排他処理
		staticPlay.start();

		// Returns before the copy finishes, so success here does not mean the sound can play yet.
		return true;
	}

	/// インスタンス削除
	///
	public void delete()
	{
		// The track is stopped before release, and the fields are nulled so later calls return
		// early.
		if (audioTrackStatic != null) {
			audioTrackStatic.stop();
			audioTrackStatic.release();
			audioTrackStatic = null;
		}
		if (wavInfo != null) wavInfo = null;
		if (audioData != null) audioData = null;
	}


	/// ロードしたサウンドデータを再生する
	///
	public void play() {
		if((audioTrackStatic == null) || (audioData == null)) return;

		// 再生中の場合は、再生を停止してから、サウンドデータを読みこみ
		if(loadComplete) {
			// A stopped static track accepts reloadStaticData, which resets playback to the start
			// of the written data.
			audioTrackStatic.stop();
			if (firstPlay) firstPlay = false;
			else audioTrackStatic.reloadStaticData();

			// 再生開始
			audioTrackStatic.play();
		}
	}

	/// サウンド再生を停止する
	///
	public void stop()
	{
		if (audioTrackStatic == null) return;
		audioTrackStatic.stop();
	}

	/// サウンド再生を一時停止する
	///
	public void pause()
	{
		if (audioTrackStatic == null) return;
		audioTrackStatic.pause();
	}

	/// サウンド再生を再開する
	///
	public void resume()
	{
		// play without a reload continues from where pause left the playhead.
		if (audioTrackStatic == null) return;
		audioTrackStatic.play();
	}

	/// サウンドボリュームを変更する
	///
	public void setVolume(float volume)
	{
		if(audioTrackStatic == null) return;
		// The same volume is set on both channels.
		audioTrackStatic.setStereoVolume(volume, volume);
	}
}
