/*
 * Parses a RIFF/WAVE header from a byte array and keeps its fields, turning channel count and bit
 * depth into the AudioFormat constants that AudioTrack takes. analyze reads the fmt fields at
 * fixed offsets and reads extra parameters for non-PCM codes. It then jumps past the fmt chunk by
 * its declared size and skips chunks until it reaches "data", recording the sample bytes' offset
 * and length and copying them into frequencyData. Each variable-length read is bounds-checked with
 * hasBytes first, and any mismatch returns false, leaving fields from the partial parse.
 * Multi-byte fields are little-endian, assembled by byteToInt.
 */
package com.evsaren.androidsoundplayer;

import android.media.AudioFormat;

///
/// WAVEファイル情報管理クラス
///
public class WavInfo {
	private int			fileSize;			// ファイルサイズ
	private String		riffID;				// RiffChunkBlockID
	private int			dataSize;			// dataChunk size
	private String		waveID;				// WAVE ID
	private String		fmtID;				// fmt区画
	private int			formatDataSize;		// FormatDataSize

	private int			formatCode;			// フォーマットコード
	private int			channelNum;			// チャンネル数
	private int			samplingRate;		// サンプリング周波数
	private int			bytePerSec;			// データ速度（１秒あたりのバイト数）
	private int			blockSize;			// ブロックサイズ
	private int			bitPerSample;		// サンプルあたりのビット数 

	private int			exParamSize;		// 拡張部分のサイズ
	private byte[]		exParam;			// 拡張部分のパラメータ
	private String		dataID;				// 波形データ区画
	private int			frequencyDataSize;	// data Chunkから波形データ終端までの容量
	private byte[]		frequencyData;		// 波形データ
	private int			frequencyDataOffset;// 波形データが格納されたオフセット

	/// プロパティ
	public int getFileSize() { return fileSize; }
	public String getRiffID() { return riffID; }
	public int getDataSize() { return dataSize; }
	public String getWaveID() { return waveID; }
	public String getFmtID() { return fmtID; }
	public int getFormatSize() { return formatDataSize; }
	public int getFormatCode() { return formatCode; }
	public int getChannelNum() { return channelNum; }
	public int getSamplingRate() { return samplingRate; }
	public int getBytePerSec() { return bytePerSec; }
	public int getBlockSize() { return blockSize; }
	public int getBitPerSample() { return bitPerSample; }
	public int getExParamSize() { return exParamSize; }
	public byte[] getExParam() { return exParam; }
	public String getDataID() { return dataID; }
	public int getFrequencyDataSize() { return frequencyDataSize; }
	public byte[] getFrequencyData() { return frequencyData; }
	public int getFrequencyDataOffset() { return frequencyDataOffset; }

	/// 各値の取得
	///
	public boolean analyze(byte[] dat) {
		int pos = 0;

		// 36 bytes cover the 12-byte RIFF header plus an 8-byte fmt header and its 16-byte PCM
		// body, so every fixed read up to offset 36 stays in bounds.
		if (dat == null || !hasBytes(dat, pos, 36)) return false;
		// This is the array length, not the RIFF size field, which goes into dataSize.
		fileSize = dat.length;
		riffID = asciiToString(dat, pos, 4);
		if (!riffID.equals("RIFF")) return false;
		pos += 4;

		dataSize = byteToInt(dat, pos, 4);
		pos += 4;

		waveID = asciiToString(dat, pos, 4);
		if (!waveID.equals("WAVE")) return false;

		pos += 4;
		fmtID = asciiToString(dat, pos, 4);
		if (!fmtID.equals("fmt ")) return false;

		pos += 4;
		formatDataSize = byteToInt(dat, pos, 4);

		pos += 4;
		formatCode = byteToInt(dat, pos, 2);

		pos += 2;
		channelNum = byteToInt(dat, pos, 2);
		// Any count other than 1 becomes stereo, so the field holds a channel mask rather than a
		// count from here on.
		if (channelNum == 1) channelNum = AudioFormat.CHANNEL_OUT_MONO;
		else channelNum = AudioFormat.CHANNEL_OUT_STEREO;

		pos += 2;
		samplingRate = byteToInt(dat, pos, 4);

		pos += 4;
		bytePerSec = byteToInt(dat, pos, 4);

		pos += 4;
		blockSize = byteToInt(dat, pos, 2);

		pos += 2;
		bitPerSample = byteToInt(dat, pos, 2);
		// 8 bits becomes 8-bit PCM and every other depth becomes 16-bit, so the field holds an
		// encoding constant rather than a bit count.
		if (bitPerSample == 8) bitPerSample = AudioFormat.ENCODING_PCM_8BIT;
		else bitPerSample = AudioFormat.ENCODING_PCM_16BIT;

		pos += 2;
		// フォーマットコードがPCM以外の場合、拡張部分のパラメータ処理
		if (formatCode != 1) {
			if (!hasBytes(dat, pos, 2)) return false;
			// For non-PCM codes the two bytes at offset 36 give the length of the extra parameters
			// that follow.
			exParamSize = byteToInt(dat, pos, 2);
			pos += 2;
			if (!hasBytes(dat, pos, exParamSize)) return false;

			// パラメータが存在する場合のみコピーを行う
			exParam = null;
			exParam = new byte[exParamSize];
			int i;
			for (i = 0; i < exParamSize; i++) {
				exParam[i] = dat[pos + i];
			}
			pos += exParamSize;
		}

		// The next chunk starts after the fmt chunk's declared size, which may exceed the fields read
		// above (an 18-byte PCM fmt chunk, say); its body starts at 20.
		pos = 20 + formatDataSize;
		// The fmt body starts at 20, so a 16-byte PCM fmt chunk puts the next chunk header at 36.
		if (!hasBytes(dat, pos, 8)) return false;
		dataID = asciiToString(dat, pos, 4);
		// Chunks before data, such as LIST, are skipped by their size and pad byte; a size past the
		// end fails.
		while (!dataID.equals("data")) {
			// A size with its top bit set reads as negative, which hasBytes rejects.
			int chunkSize = byteToInt(dat, pos + 4, 4);
			if (!hasBytes(dat, pos + 8, chunkSize)) return false;
			// A 25-byte chunk advances pos by 8 + 25 + 1 = 34, because odd-sized chunks are
			// followed by one pad byte.
			pos += 8 + chunkSize + (chunkSize & 1);
			if (!hasBytes(dat, pos, 8)) return false;
			dataID = asciiToString(dat, pos, 4);
		}

		pos += 4;
		frequencyDataSize = byteToInt(dat, pos, 4);

		// 波形データを切る
		pos += 4;
		if (!hasBytes(dat, pos, frequencyDataSize)) return false;
		// The offset is into the whole input array; callers write samples from that array starting
		// here.
		frequencyDataOffset = pos;

		// 再確保前に解放
		frequencyData = null;
		frequencyData = new byte[frequencyDataSize];
		int i;
		for (i = 0; i < frequencyDataSize; i++) {
			frequencyData[i] = dat[pos + i];
		}
		pos += frequencyDataSize;

		return true;
	}


	/// 指定位置から指定サイズのデータが存在するかを確認する
	///
	private static boolean hasBytes(byte[] dat, int offset, int size) {
		// Comparing size with dat.length - offset avoids the int overflow of offset + size; offset
		// 10 with size Integer.MAX_VALUE would otherwise wrap negative and pass.
		return offset >= 0 && size >= 0 && offset <= dat.length && size <= dat.length - offset;
	}

	/// ASCIIコードを文字列に変換する
	///
	private static String asciiToString(byte[] dat, int offset, int size) {
		String tmpStr = "";
		int i;
		byte[] tmpDat = new byte[size];

		if (dat != null) {
			for (i = 0; i < size; i++) {
				// No bounds check here; analyze calls hasBytes first.
				tmpDat[i] = dat[offset + i];				
			}

			try {
				// If the charset lookup throws, the exception is printed and the empty string is
				// returned, which then fails every ID comparison.
				tmpStr = new String(tmpDat, "US-ASCII");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return tmpStr;
	}

	/// バイトデータを整数値に変換する
	///
	private int byteToInt(byte[] dat, int offset, int size) {
		int tmpValue = 0;
		int i;
		int tmp;
		
		for (i = 0; i < size; i++) {
			tmp = dat[offset + i];
			// The mask undoes sign extension, so the byte 0xAC, read as -84, becomes 172.
			tmp &= 0xff;
			// Byte i goes to bits 8*i, so 0x44 0xAC 0x00 0x00 gives 0xAC44, that is 44100; a
			// 4-byte value whose top byte is 0x80 or more comes out negative.
			tmpValue |= (tmp << (8 * i));
		}		
		return tmpValue;
	}
}

//
// Audio Channel Configuration
//   AudioFormat.CHANNEL_OUT_MONO; 4
//   AudioFormat.CHANNEL_OUT_STEREO; 12
//   AudioFormat.CHANNEL_OUT_FRONT_LEFT; 4
//   AudioFormat.CHANNEL_OUT_FRONT_RIGHT; 8
//   AudioFormat.CHANNEL_IN_X; In系は、再生には無縁なので未設定

// Audio Format
//   AudioFormat.ENCODING_PCM_16BIT; 2
//   AudioFormat.ENCODING_PCM_8BIT; 3
