/*
 * Wraps one SoundPool for short sounds and tracks which sample ids have finished loading. create
 * builds the pool with a voice limit and registers a listener that marks ids as loaded, growing
 * the flag array when an id exceeds it. loadSoundData returns the pool's sample id, which play,
 * isLoadComplete and unloadSoundData take as their index. play refuses ids not yet marked loaded
 * and returns the pool's stream id, which stop, pause, resume and setVolume expect.
 */
package com.evsaren.androidsoundplayer;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Arrays;

/// SoundPoolの再生を監視するクラス
///
public class SoundPoolPlayer {
	private SoundPool	soundPool;			// SePlayer用変数
	private boolean[]	loadComplete;		// サウンドデータがロード済みかどうかのフラグ


	/// インスタンスの生成
	///
	public boolean create(int maxNum) {
		// 同時発音数は1～256の値までしか設定できないので
		if (maxNum < 1 || maxNum > 256) return false;

		// The third argument is the sample-rate conversion quality, 0 here.
		soundPool = new SoundPool(maxNum, AudioManager.STREAM_MUSIC, 0);
		if (soundPool == null) return false;

		// サウンドロード完了フラグの初期化
		loadComplete = new boolean[maxNum + 1];
		// The flags are indexed directly by sample id; the array starts at maxNum + 1 entries and
		// the listener extends it as needed.
		for (int i = 0; i < loadComplete.length; i++) {
			loadComplete[i] = false;
		}

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// 0ならロード成功、それ以外は失敗
				if (status == 0 && sampleId >= 0) {
					// Sample ids keep counting up past the voice count, also after unloads, so the flags grow.
					if (sampleId >= loadComplete.length) loadComplete = Arrays.copyOf(loadComplete, sampleId + 1);
					// Failed loads leave their flag false, so play rejects those ids.
					loadComplete[sampleId] = true;
				}
			}
		});

		return true;
	}

	/// インスタンスの破棄
	///
	public void delete()
	{
		if ( soundPool != null ) {
			soundPool.release();
			soundPool = null;
		}
	}

	/// サウンドデータのロードを行う
	///
	public int  loadSoundData(String path, int priority)
	{
		// The voice count limits how many samples sound at once, not how many are loaded.
		if(soundPool == null || path.isEmpty()) return -1;
		// Loading finishes asynchronously: the id comes back at once, and isLoadComplete turns
		// true only after the listener fires.
		return soundPool.load(path, priority);
	}

	/// サウンドデータのアンロードを行う
	///
	public void unloadSoundData(int index)
	{
		if(soundPool == null) return;

		// Ids outside the flag array are ignored rather than passed to unload.
		if((index >= 0) && (index < loadComplete.length)) {
			soundPool.unload(index);
			loadComplete[index] = false;
		}
	}

	/// サウンドデータがロード完了しているかをチェックする
	///
	public boolean isLoadComplete(int index)
	{
		if((index >= 0) && (index < loadComplete.length)) {
			return loadComplete[index];
		}
		return false;
	}

	/// サウンド再生を行う
	///
	public int play(int index, float volume, int priority,  int loopNum)
	{
		// Any rejected call returns -1, which the caller can tell apart from a stream id.
		if( soundPool == null || index < 0 || index >= loadComplete.length || !loadComplete[index]) return -1;
		// The rate is 1.0, normal speed; loopNum follows SoundPool, where 0 plays once and -1
		// loops until stopped.
		return soundPool.play(index, volume, volume, priority, loopNum, 1.0F);
	}

	/// サウンド再生を停止する
	///
	public void stop(int streamId)
	{
		if(soundPool == null) return;
		soundPool.stop(streamId);
	}

	/// サウンド再生を一時停止する
	///
	public void pause(int streamId)
	{
		if(soundPool == null) return;
		soundPool.pause(streamId);
	}

	/// サウンド再生を再開する
	///
	public void resume(int streamId)
	{
		if (soundPool == null) return;
		soundPool.resume(streamId);
	}

	/// サウンドボリュームを変更する
	///
	public void setVolume(int streamId, float volume)
	{
		if (soundPool == null) return;
		soundPool.setVolume(streamId, volume, volume);
	}
}
